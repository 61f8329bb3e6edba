/*
 * Tests FloatButtonModule under Robolectric at density 3, with a fresh resumed Activity as the
 * page in each test. Callback answers collect in one list and are compared as JSON strings.
 * Helpers grant the overlay permission and open the button, pick the floating ImageViewPlus views
 * out of the application window manager, and advance the main looper. They also wait for the
 * loader thread to post an image and build touch events with separate screen and view coordinates.
 * Each test ends with closeButton.
 */
package uni.xf.uniplugin_floatbutton;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;
import pl.droidsonroids.gif.GifDrawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The module as the uni-app runtime calls it, one page Activity holding it; density 3, so the
 * 60 dp button is 180 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloatButtonModuleTest {
    private Activity page;
    private FloatButtonModule module;
    /**
     * Answers are kept in arrival order; an answer that is not a JSONObject fails the test at the
     * cast.
     */
    private final List<JSONObject> answers = new ArrayList<>();
    private final UniJSCallback answer = data -> answers.add((JSONObject) data);

    @Before
    public void setUp() {
        page = Robolectric.buildActivity(Activity.class).setup().get();
        module = new FloatButtonModule();
        module.setSDKInstance(new UniSDKInstance(page));
    }

    @After
    public void closeLeftOpen() {
        // Runs after every test, including those that opened nothing, where the answer is
        // discarded.
        module.closeButton(data -> { });
    }

    // 1. canDrawOverlays
    @Test
    public void canDrawOverlaysAnswersThePermission() {
        // The first call runs before any permission is granted, the second after, giving false
        // then true.
        module.canDrawOverlays(answer);
        ShadowSettings.setCanDrawOverlays(true);
        module.canDrawOverlays(answer);
        assertEquals("[{\"status\":false},{\"status\":true}]", JSON.toJSONString(answers));
    }

    // 2. manageOverlayPermission
    @Test
    public void manageOverlayPermissionOpensSettingsAndAnswersAfterTheResult() {
        module.manageOverlayPermission(answer);
        ShadowActivity.IntentForResult opened = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.intent.getAction());
        assertEquals("package:uni.xf.uniplugin_floatbutton", opened.intent.getDataString());
        // The settings screen is started for result with request code 0, and data naming this test
        // package.
        assertEquals(0, opened.requestCode);

        ShadowSettings.setCanDrawOverlays(true);
        // A cancelled result still gives status true once the delayed read sees the granted
        // setting.
        module.onActivityResult(0, Activity.RESULT_CANCELED, null);
        assertEquals("[{\"status\":true}]", JSON.toJSONString(idleAndTake(500)));
    }

    @Test
    public void permissionAnswerComesOnlyForCodes0And1AndReadsThePermission500msLater() {
        module.manageOverlayPermission(answer);
        // Request code 2 gives no answer even after a full second.
        module.onActivityResult(2, Activity.RESULT_OK, null);
        assertTrue(idleAndTake(1000).isEmpty());

        module.onActivityResult(1, Activity.RESULT_OK, null);
        // For code 1 nothing arrives at 499 ms. The permission is granted only after
        // onActivityResult, yet the answer at 500 ms is true. So the setting is read when the
        // delayed task runs, not when the result comes in.
        assertTrue(idleAndTake(499).isEmpty());
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("[{\"status\":true}]", JSON.toJSONString(idleAndTake(1)));
    }

    // 3. openButton
    @Test
    public void openButtonAddsTheRoundButtonAtTheLeftEdgeAndStartsTheService() throws Exception {
        View button = open("{}");
        assertEquals("[{\"status\":true}]", JSON.toJSONString(answers));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        DisplayMetrics real = new DisplayMetrics();
        page.getWindowManager().getDefaultDisplay().getRealMetrics(real);
        assertEquals(0, params.x);
        // The button is 60 dp × 3 = 180 px, centred on the real screen height including system
        // bars: for 1920 px, (1920 − 180) / 2 = 870.
        assertEquals((real.heightPixels - 180) / 2, params.y);
        assertEquals(180, params.width);
        assertEquals(180, params.height);
        assertTrue(((ImageViewPlus) button).isRound);
        // Without btnPic the default icon is shown, also posted asynchronously, so shown() waits
        // for it.
        assertDefaultIcon(shown(button, null));
        Intent service = shadowOf(page.getApplication()).getNextStartedService();
        assertEquals(FloatWebViewService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void openButtonWithoutPermissionOrAPageAnswersFalseAndAddsNoView() {
        // Without permission the answer carries a message. With an application context instead of
        // an Activity it is a bare status false, and neither call adds a view.
        module.openButton(new JSONObject(), answer);
        ShadowSettings.setCanDrawOverlays(true);
        module.setSDKInstance(new UniSDKInstance(page.getApplication()));
        module.openButton(new JSONObject(), answer);
        assertEquals("[{\"msg\":\"没有悬浮权限\",\"status\":false},{\"status\":false}]", JSON.toJSONString(answers));
        assertTrue(views().isEmpty());
    }

    @Test
    public void imagesLoadFromFilesGifsAndUrlsAndSwapInTheSameView() throws Exception {
        // An empty file cannot be decoded, so the default icon stands in.
        File broken = File.createTempFile("broken", ".png");
        View button = open("{\"btnPic\":\"" + broken + "\"}");
        Drawable image = shown(button, null);
        assertDefaultIcon(image);

        // A second openButton while the button is open swaps the drawable in the existing view.
        // shown() is passed the previous drawable so it waits for a different one.
        module.openButton(JSON.parseObject("{\"btnPic\":\"" + imageFile("gif", 40, 30) + "\"}"), answer);
        image = shown(button, image);
        assertTrue(image instanceof GifDrawable);
        assertEquals(40, image.getIntrinsicWidth());

        // Port 0 picks a free port. The server stays up until the image shows, because the loader
        // fetches while shown() polls.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] png = imageBytes("png", 24, 12);
        server.createContext("/pic.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            module.openButton(JSON.parseObject("{\"btnPic\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png\"}"), answer);
            image = shown(button, image);
        } finally {
            server.stop(0);
        }
        assertTrue(image instanceof BitmapDrawable);
        assertEquals(24, ((BitmapDrawable) image).getBitmap().getWidth());
        // Three openButton calls still leave exactly the first view.
        assertEquals(1, views().size());
        assertSame(button, views().get(0));
    }

    // 4. tap; urlScheme
    @Test
    public void tapOpensTheUrlScheme() throws Exception {
        View button = open("{}");
        tap(button, 0, 0);
        assertEquals("hbuilder://", shadowOf(page).getNextStartedActivity().getDataString());
        // From here startActivity throws when nothing resolves the intent. The second tap must not
        // let that escape dispatchTouchEvent, or the test fails.
        shadowOf(page.getApplication()).checkActivities(true); // no app handles hbuilder://
        tap(button, 0, 0);
    }

    @Test
    public void urlSchemeStaysFromAnEarlierOpenButton() throws Exception {
        View button = open("{\"urlScheme\":\"myapp\"}");
        // Empty options keep the myapp scheme set by the earlier call.
        module.openButton(new JSONObject(), answer);
        tap(button, 0, 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(page).peekNextStartedActivity().getAction());
        assertEquals("myapp://", shadowOf(page).getNextStartedActivity().getDataString());
    }

    @Test
    public void aTapIsUnder500msAndUnder20px() throws Exception {
        View button = open("{}");
        // 19 px of movement still counts as a tap. A 500 ms hold or a 20 px move does not, so a
        // tap is under 500 ms and under 20 px.
        tap(button, 0, 19);
        assertNotNull(shadowOf(page).getNextStartedActivity());
        tap(button, 500, 0);
        tap(button, 0, 20);
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    // 5. drag
    @Test
    public void dragFollowsTheFingerByTheGrabOffsetStopsAt0AndIsNoTap() {
        View button = open("{\"isMove\":true}");
        // The finger lands at screen (300, 900) holding the view at (30, 40), then moves to (500,
        // 1000). The window goes to 500 − 30 = 470, 1000 − 40 = 960. Moving to (10, 20) would give
        // −20, −10, which is held at 0, 0.
        touch(button, MotionEvent.ACTION_DOWN, 300, 900, 30, 40);
        touch(button, MotionEvent.ACTION_MOVE, 500, 1000, 30, 40);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        assertEquals(470, params.x);
        assertEquals(960, params.y);
        touch(button, MotionEvent.ACTION_MOVE, 10, 20, 30, 40);
        touch(button, MotionEvent.ACTION_UP, 10, 20, 30, 40);
        params = (WindowManager.LayoutParams) button.getLayoutParams();
        assertEquals(0, params.x);
        assertEquals(0, params.y);
        // An ACTION_UP after a drag starts no activity.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void withoutIsMoveTheButtonStays() {
        View button = open("{}");
        int y = ((WindowManager.LayoutParams) button.getLayoutParams()).y;
        touch(button, MotionEvent.ACTION_DOWN, 300, 900, 30, 40);
        // Without isMove the same gesture leaves x at 0 and y at its centred value.
        touch(button, MotionEvent.ACTION_MOVE, 500, 1000, 30, 40);
        assertEquals(0, ((WindowManager.LayoutParams) button.getLayoutParams()).x);
        assertEquals(y, ((WindowManager.LayoutParams) button.getLayoutParams()).y);
    }

    // 6. closeButton
    @Test
    public void closeButtonRemovesTheButtonStopsTheServiceAndOnlyOnce() {
        View first = open("{}");
        // The first close answers true and stops the service; the second finds nothing open and
        // answers with a message.
        module.closeButton(answer);
        assertTrue(views().isEmpty());
        Intent stopped = shadowOf(page.getApplication()).getNextStoppedService();
        assertEquals(FloatWebViewService.class.getName(), stopped.getComponent().getClassName());
        module.closeButton(answer);
        assertEquals("[{\"status\":true},{\"status\":true},{\"msg\":\"openButton interface not executed\",\"status\":false}]",
                JSON.toJSONString(answers));

        // Opening again after a close adds a new view rather than reusing the removed one.
        assertNotSame(first, open("{}"));
        assertEquals(1, views().size());
    }

    @Test
    public void closeButtonAfterARefusedWindowAnswersTrue() {
        page = Robolectric.buildActivity(RefusingPage.class).setup().get();
        module.setSDKInstance(new UniSDKInstance(page));
        ShadowSettings.setCanDrawOverlays(true);
        // Here addView throws BadTokenException; openButton's answer is ignored, and closeButton
        // must still answer true.
        module.openButton(new JSONObject(), data -> { });
        module.closeButton(answer);
        assertEquals("[{\"status\":true}]", JSON.toJSONString(answers));
    }

    /** A page whose window manager refuses the floating window, as the system does for a bad token. */
    public static class RefusingPage extends Activity {
        @Override
        public Context getApplicationContext() {
            Context application = super.getApplicationContext();
            Object real = application.getSystemService(WINDOW_SERVICE);
            // The proxy implements just the WindowManager interface. addView throws, and every
            // other call is forwarded to the real manager by reflection.
            Object refusing = Proxy.newProxyInstance(getClassLoader(), new Class<?>[]{WindowManager.class}, (proxy, method, args) -> {
                if (method.getName().equals("addView")) {
                    throw new WindowManager.BadTokenException();
                }
                return method.invoke(real, args);
            });
            return new ContextWrapper(application) {
                @Override
                public Object getSystemService(String name) {
                    return WINDOW_SERVICE.equals(name) ? refusing : super.getSystemService(name);
                }
            };
        }
    }

    // 7. FloatWebViewService
    @Test
    public void serviceRunsInTheForegroundAndItsNotificationOpensTheLauncher() {
        // A MAIN/LAUNCHER activity is registered so the notification's content intent has a
        // launcher component to resolve to.
        ComponentName launcher = new ComponentName(page, "uni.xf.uniplugin_floatbutton.Launcher");
        shadowOf(page.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(page.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        open("{}");

        Intent started = shadowOf(page.getApplication()).getNextStartedService();
        // Building from the recorded start intent runs onCreate, which creates the channel and
        // enters the foreground.
        Service service = Robolectric.buildService(FloatWebViewService.class, started).create().get();
        NotificationManager manager = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("FloatWebViewService"));
        assertEquals(4097, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.float_words_favicon, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals("悬浮窗", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("开启通知栏以确保悬浮窗在内存不足时不被系统关闭", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(launcher, shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    }

    // 8. ImageViewPlus
    @Test
    public void bitmapsAreDrawnInACircleAndGifsUnclipped() throws Exception {
        View button = open("{\"btnPic\":\"" + imageFile("png", 20, 20) + "\"}");
        Drawable image = shown(button, null);
        // A 20×20 red PNG is scaled into the 180 px round view. The centre (90, 90) is red. Corner
        // point (5, 5) lies about 120 px from the centre, beyond the 90 px radius, so it is
        // transparent.
        Bitmap drawn = draw(button);
        assertEquals(Color.RED, drawn.getPixel(90, 90));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(5, 5));

        module.openButton(JSON.parseObject("{\"btnPic\":\"" + imageFile("gif", 20, 20) + "\"}"), answer);
        shown(button, image);
        // A GifDrawable is not a BitmapDrawable and is drawn unclipped, so the same corner point
        // is red.
        assertEquals(Color.RED, draw(button).getPixel(5, 5));
    }

    /**
     * Grants the permission first, then returns the newest floating view.
     */
    private View open(String options) {
        ShadowSettings.setCanDrawOverlays(true);
        module.openButton(JSON.parseObject(options), answer);
        List<View> views = views();
        return views.get(views.size() - 1);
    }

    /** The floating buttons among the windows, the page's own left aside. */
    private List<View> views() {
        // This is the same window manager the module adds to. Keeping only ImageViewPlus views
        // skips the page's own window.
        Object windowManager = page.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        List<View> buttons = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view instanceof ImageViewPlus) {
                buttons.add(view);
            }
        }
        return buttons;
    }

    private List<JSONObject> idleAndTake(long millis) {
        // Runs every main-looper task due within that much fake time, then drains the answers so
        // later checks see only new ones.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        List<JSONObject> taken = new ArrayList<>(answers);
        answers.clear();
        return taken;
    }

    /** Waits for the loader thread to post an image other than the one before. */
    private Drawable shown(View button, Drawable before) throws InterruptedException {
        // Polls up to 250 times, 20 ms apart (about 5 s). Identity comparison with the previous
        // drawable detects a swap in the same view.
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            Drawable now = ((ImageViewPlus) button).getDrawable();
            if (now != null && now != before) {
                return now;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no image shown");
    }

    private void assertDefaultIcon(Drawable image) {
        Bitmap icon = ((BitmapDrawable) page.getDrawable(R.drawable.float_words_btn_icon)).getBitmap();
        // Compares pixels with sameAs, since the module's icon is its own decoded bitmap.
        assertTrue(((BitmapDrawable) image).getBitmap().sameAs(icon));
    }

    private void tap(View button, long millis, float distance) throws InterruptedException {
        touch(button, MotionEvent.ACTION_DOWN, 50, 900, 50, 90);
        Thread.sleep(millis); // the button times taps by the wall clock
        // Only the horizontal position changes between down and up, by distance in both screen and
        // view coordinates.
        touch(button, MotionEvent.ACTION_UP, 50 + distance, 900, 50 + distance, 90);
    }

    private void touch(View button, int action, float rawX, float rawY, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, rawX, rawY, 0);
        // obtain puts both screen and view coordinates at rawX, rawY. offsetLocation then moves
        // only the view coordinates to x, y.
        event.offsetLocation(x - rawX, y - rawY);
        button.dispatchTouchEvent(event);
    }

    private Bitmap draw(View button) {
        // The test window manager does not lay the view out, so it is measured and placed at
        // exactly 180 px before drawing into a bitmap whose pixels can be read.
        button.measure(View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY));
        button.layout(0, 0, 180, 180);
        Bitmap bitmap = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static byte[] imageBytes(String format, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Every pixel is solid red, so any drawn pixel the image reaches reads as
                // Color.RED.
                image.setRGB(x, y, 0xFF0000);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static File imageFile(String format, int width, int height) throws IOException {
        // The file extension follows the format, e.g. pic….gif.
        File file = File.createTempFile("pic", "." + format);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(imageBytes(format, width, height));
        }
        return file;
    }
}
