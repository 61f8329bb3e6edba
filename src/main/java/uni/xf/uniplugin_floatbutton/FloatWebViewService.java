/*
 * Runs as a started foreground service whose only work is an ongoing notification, so the app's
 * process stays in the foreground while the floating button is shown. FloatCustomView starts it
 * after adding the button and stops it in remove. Binding is not supported. onCreate creates the
 * notification channel on API 26+, builds the notification with a content intent that relaunches
 * the app, and calls startForeground with a fixed id.
 */
package uni.xf.uniplugin_floatbutton;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * 顶层webView 悬浮窗 不被后台回收的service
 */
public class FloatWebViewService extends Service {
    /**
     * 消息通知通道id
     */
    private static final String NOTIFICATION_CHANNEL_ID = "FloatWebViewService";
    /**
     * 通知id
     */
    public static final int MANAGER_NOTIFICATION_ID = 4097;
    /**
     * Returning null means clients cannot bind; the service is only started and stopped.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        //增加后台通知 防止内存不足自动关闭
        addForegroundNotification();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int orientation = newConfig.orientation;
        //判断方向
    }
    /**
     * 增加常驻通知消息
     */
    private void addForegroundNotification() {
        //准备消息通道
        createNotificationChannel();
        //准备消息小图标
        // The cast requires float_words_favicon to be a bitmap resource; a vector or XML drawable
        // fails here.
        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.float_words_favicon)).getBitmap();


        //准备消息标题
        String notificationTitle = "悬浮窗";

        String notificationText = "开启通知栏以确保悬浮窗在内存不足时不被系统关闭";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.float_words_favicon)
                .setLargeIcon(bitmap)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(false);
        // The launcher intent for this package, so tapping the notification brings the app back.
        Intent notificationIntent = getStartAppIntent(getApplicationContext());
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        // The notification always uses MANAGER_NOTIFICATION_ID, so a repeat post replaces it and
        // never adds a second one.
        startForeground(MANAGER_NOTIFICATION_ID, notification);
    }/**
     * 准备消息通道
     */
    private void createNotificationChannel() {
        //仅适配8.0及以上版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String name = "悬浮窗服务";
            String description = "悬浮窗前台服务程序通道";
            // On API 26+ the channel's importance governs how the notification behaves; the
            // builder's low priority only applies on older versions.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mChannel.setShowBadge(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // getSystemService can return null, in which case no channel is registered.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
    }
    private Intent getStartAppIntent(Context context) {
        // getLaunchIntentForPackage returns null for a package without a launcher activity, so the
        // flags are only added when an intent exists. NEW_TASK is needed because the intent is
        // started from outside an Activity.
        Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (appIntent != null) {
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }
        return appIntent;
    }

}
