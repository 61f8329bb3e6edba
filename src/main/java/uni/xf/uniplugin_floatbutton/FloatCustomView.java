/*
 * Shows a round image button in its own system overlay window, loads its picture off the main
 * thread and reports taps, and optionally drags, through listeners. The constructor does all
 * setup: it places a 60dp square at the left edge, vertically centred, starts the image load,
 * wires the listeners, adds the view to the WindowManager and, on success, starts
 * FloatWebViewService. status records whether the view is currently added, and remove undoes only
 * what the constructor achieved. The static openService flag is shared by all instances, so the
 * service is started only while no instance has it flagged as running.
 */
package uni.xf.uniplugin_floatbutton;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import pl.droidsonroids.gif.GifDrawable;

public class FloatCustomView {

    /**
     * Implemented by the owner to receive taps on the button.
     */
    public interface FloatExitListener {
        //点击悬浮窗按钮
        void onFloatClick();
    }


    /**
     * Process-wide flag: set when this class starts FloatWebViewService, cleared when remove stops
     * it.
     */
    public static boolean openService;

    public Activity mActivity;

    /**
     * True only between a successful addView and the next remove.
     */
    public boolean status = false;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    public DisplayMetrics displayMetrics = new DisplayMetrics();

    public WindowManager.LayoutParams imageParams = new WindowManager.LayoutParams();

    public FloatCustomView _this = this;
    private ImageViewPlus mImageView;

    public FloatCustomView(Activity activity, String img, boolean isMove, final FloatExitListener floatExitListener) {
        mActivity = activity;

        mImageView = new ImageViewPlus(mActivity);

        windowManager = (WindowManager) mActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        //获取屏幕宽高
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        layoutParams = getLayoutParams();


        // A full-width square centred vertically: on a 1080x1920 screen y = (1920 - 1080) / 2 =
        // 420.
        layoutParams.y = (displayMetrics.heightPixels - displayMetrics.widthPixels) / 2;
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = displayMetrics.widthPixels;

        imageParams = getLayoutParams();

        // The button's placement uses the real display height, system bars included, where API 17+
        // provides it.
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        } else {
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        imageParams.x = 0;
        // Centres the square vertically at the left edge: if dipToPix returns 180 and the real
        // height is 2340, y = (2340 - 180) / 2 = 1080.
        imageParams.y = (metrics.heightPixels - UZUtility.dipToPix(mActivity, 60)) / 2;
        imageParams.width = UZUtility.dipToPix(mActivity, 60);
        imageParams.height = UZUtility.dipToPix(mActivity, 60);
        mImageView.setRound(true);
        // loadImageView reports on a worker thread, so both outcomes post to the view's UI thread;
        // a failed load shows the bundled icon.
        loadImageView(img, new OnShowImageListener() {
            @Override
            public void onDrawable(final Drawable draw) {
                mImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        mImageView.setImageDrawable(draw);
                    }
                });
            }

            @Override
            public void onError() {
                mImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        mImageView.setImageResource(R.drawable.float_words_btn_icon);
                    }
                });
            }
        });
        mImageView.setVisibility(View.VISIBLE);
        //悬浮window 全局触摸监听 start
        mImageView.setOnTapListener(new ImageViewPlus.OnTapListener() {
            @Override
            public void onTap() {
                floatExitListener.onFloatClick();
            }

        });

        //悬浮按钮可移动
        if (isMove) {
            mImageView.setOnMoveListener(new ImageViewPlus.OnMoveListener() {
                @Override
                public void updateViewPosition(float x, float y, float moveX, float moveY) {
                    // x, y are raw screen coordinates and moveX, moveY the touch point inside the
                    // view at ACTION_DOWN, so the window's corner follows the finger: grabbing
                    // 40px into the button and dragging to raw (300, 500) puts it at (260, 460).
                    // Only negative values are clamped, to 0.
                    int imgX = (int) (x - moveX);
                    int imgY = (int) (y - moveY);
                    if (imgX < 0) {
                        imgX = 0;
                    }

                    if (imgY < 0) {
                        imgY = 0;
                    }

                    imageParams.x = imgX;
                    imageParams.y = imgY;
                    // This works because gravity is LEFT|TOP, which makes x and y offsets from the
                    // screen's top-left corner.
                    windowManager.updateViewLayout(mImageView, imageParams);
                }
            });
        }
        //悬浮window 全局触摸监听 end
        try {
            // addView throws when the overlay cannot be shown, for example without overlay
            // permission; the catch turns that into status = false, which the module passes back
            // to the script.
            windowManager.addView(mImageView, imageParams);
            status = true;


            // The service is started only after the window is up and only if no instance has
            // already flagged it as running.
            if (!openService && mActivity instanceof Activity) {
                Intent intent = new Intent(mActivity, FloatWebViewService.class);
                mActivity.startService(intent);
                openService = true;
            }

        } catch (Exception e) {
            status = false;
        }


    }

    /**
     * Reloads the picture on the existing view with the same fallback icon; position, size and
     * listeners are left as they are.
     */
    public void updateStyle(final String img) {
        loadImageView(img, new OnShowImageListener() {
            @Override
            public void onDrawable(final Drawable draw) {
                mImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        mImageView.setImageDrawable(draw);
                    }
                });
            }

            @Override
            public void onError() {
                mImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        mImageView.setImageResource(R.drawable.float_words_btn_icon);
                    }
                });
            }
        });
    }

    /**
     * Builds fresh overlay params. The window type depends on the API level: 26+ uses
     * APPLICATION_OVERLAY, 19 to 22 use TOAST, and all others use PHONE, which covers below 19 and
     * 23 to 25. From API 28 the window may extend into short-edge cutouts. The flags keep the
     * window unfocusable and let touches outside it reach the windows beneath. Callers set
     * position and size afterwards.
     */
    public WindowManager.LayoutParams getLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        params.packageName = mActivity.getPackageName();
        params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        //Start with top-left alignment
        params.gravity = Gravity.LEFT | Gravity.TOP;
        // A transparent format lets the corners outside the drawn circle show whatever lies
        // beneath.
        params.format = PixelFormat.TRANSPARENT;
        return params;
    }

    /**
     * Calling this twice does no harm, because both the removal and the service stop depend on
     * flags that this method clears.
     */
    public FloatCustomView remove() {
        // Only a view that addView took is removed; removeView throws for one that was never added.
        if (status) {
            windowManager.removeView(mImageView);
        }
        status = false;
        if (openService && mActivity instanceof Activity) {
            Intent intent = new Intent(mActivity, FloatWebViewService.class);
            mActivity.stopService(intent);
            openService = false;
        }

        return _this;
    }

    private int getStatusHeight(Context context) {
        int statusHeight = -1;
        try {
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object object = clazz.newInstance();
            int height = Integer.parseInt(clazz.getField("status_bar_height")
                    .get(object).toString());
            statusHeight = context.getResources().getDimensionPixelSize(height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusHeight;
    }

    /**
     * Resolves path to a Drawable. A null or empty path fails at once on the caller's thread.
     * Otherwise a new thread loads it: a ".gif" suffix gives a GifDrawable and anything else a
     * decoded BitmapDrawable. A path starting with "http", which also matches https, is read over
     * the network; any other path is read as a file. Every exception ends in onError.
     */
    private void loadImageView(final String path, final OnShowImageListener image) {
        if (TextUtils.isEmpty(path)) {
            image.onError();
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (path.endsWith(".gif")) {
                        if (path.startsWith("http")) {
                            URL url = new URL(path);
                            BufferedInputStream bis = new BufferedInputStream(url.openStream(), 1024 * 1024);
                            GifDrawable gifDrawable = new GifDrawable(bis);
                            image.onDrawable(gifDrawable);
                        } else {
                            File file = new File(path);
                            FileInputStream fileInputStream = new FileInputStream(file);
                            BufferedInputStream bis = new BufferedInputStream(fileInputStream, 1024 * 1024);
                            GifDrawable gifDrawable;
                            try {
                                gifDrawable = new GifDrawable(bis);
                            } finally {
                                fileInputStream.close();
                            }
                            image.onDrawable(gifDrawable);
                        }
                    } else {
                        if (path.startsWith("http")) {
                            URL url = new URL(path);
                            InputStream inputStream = url.openStream();
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();
                            // decodeStream and decodeFile return null rather than throw for data
                            // they cannot decode; the throw routes that case to onError as well.
                            if (bitmap == null) {
                                throw new IOException("not an image: " + path);
                            }
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(mActivity.getResources(), bitmap);
                            image.onDrawable(bitmapDrawable);
                        } else {
                            Bitmap bitmap = BitmapFactory.decodeFile(path);
                            if (bitmap == null) {
                                throw new IOException("not an image: " + path);
                            }
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(mActivity.getResources(), bitmap);
                            image.onDrawable(bitmapDrawable);
                        }
                    }
                } catch (Exception e) {
                    image.onError();
                }
            }

        }).start();
    }

    /**
     * Both methods are called on the loading thread, not the UI thread.
     */
    public interface OnShowImageListener {

        void onDrawable(Drawable d);

        void onError();
    }

}
