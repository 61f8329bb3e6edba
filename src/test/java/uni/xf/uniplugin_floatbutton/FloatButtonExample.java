/*
 * Drives FloatButtonModule the way the uni-app runtime would and prints each answer, so the run is
 * read from standard output rather than asserted. The steps run in a fixed order. The permission
 * is checked, the settings screen is opened, and granting is faked before the result comes back.
 * Only then is the button opened with options from a system property, its image awaited and its
 * service started by hand. A tap and closeButton end the run.
 */
package uni.xf.uniplugin_floatbutton;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.List;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the uni-app runtime's part: one page calls the module as its script would. Run with
 * mvn -q test -Dtest=FloatButtonExample [-Doptions='{"btnPic":"/path/to.png","urlScheme":"myapp"}']
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloatButtonExample {
    /**
     * Every answer goes through this one callback, printed as JSON.
     */
    private final UniJSCallback print = data -> System.out.println("  answer: " + JSON.toJSONString(data));

    @Test
    public void run() throws Exception {
        // setup() resumes the Activity; the module later adds its button to this page's
        // application-context window manager, which is where the views are read back from.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        FloatButtonModule module = new FloatButtonModule();
        module.setSDKInstance(new UniSDKInstance(page));

        System.out.println("canDrawOverlays");
        // No overlay permission is granted in ShadowSettings yet, so this prints status false.
        module.canDrawOverlays(print);

        System.out.println("manageOverlayPermission");
        module.manageOverlayPermission(print);
        // peek leaves the intent queued, so the get call below still consumes the same one and
        // reads its request code.
        Intent settings = shadowOf(page).peekNextStartedActivityForResult().intent;
        System.out.println("  opened: " + settings.getAction() + " " + settings.getData());
        ShadowSettings.setCanDrawOverlays(true); // the person allows it on that screen
        // The result code is not what decides the answer: the module reads the permission again
        // after a delay, which the looper advance below lets run.
        module.onActivityResult(shadowOf(page).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        // A -Doptions value replaces this default JSON whole rather than merging with it, so
        // leaving out isMove there turns dragging off.
        String options = System.getProperty("options", "{\"urlScheme\":\"hbuilder\",\"isMove\":true}");
        System.out.println("openButton " + options);
        module.openButton(JSON.parseObject(options), print);
        // The button is taken as the most recently added view in that window manager.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(page.getApplicationContext().getSystemService(Context.WINDOW_SERVICE))).getViews();
        ImageView button = (ImageView) views.get(views.size() - 1);
        // The image arrives from another thread and is posted to the main looper. The loop polls
        // up to 100 times, 20 ms apart (about 2 s). If no image comes, the getDrawable() call
        // below throws NullPointerException.
        for (int i = 0; i < 100 && button.getDrawable() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        System.out.println("  image: " + button.getDrawable().getClass().getSimpleName() + " "
                + button.getDrawable().getIntrinsicWidth() + "x" + button.getDrawable().getIntrinsicHeight());

        // The module only records a start request; building the service from that intent runs its
        // onCreate, which posts the foreground notification read next.
        Intent started = shadowOf(page.getApplication()).getNextStartedService();
        Service service = Robolectric.buildService(FloatWebViewService.class, started).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("  service notification: " + notification.extras.getString(Notification.EXTRA_TITLE));

        System.out.println("tap");
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, dispatched back to back, stay under the tap limits the
        // module test checks (500 ms, 20 px).
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // The tap starts an ACTION_VIEW intent whose data is the scheme followed by "://".
        System.out.println("  opened: " + shadowOf(page).getNextStartedActivity().getData());

        System.out.println("closeButton");
        module.closeButton(print);
    }
}
