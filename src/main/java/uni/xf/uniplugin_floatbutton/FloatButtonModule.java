/*
 * Exposes floating-button controls to the script side: an overlay-permission check, a jump to the
 * system permission screen whose outcome is reported after the user returns, and calls that show,
 * restyle or remove one FloatCustomView. Each entry point answers through its callback with a JSON
 * object whose "status" field carries the result. The module holds the current view in customView,
 * the scheme to launch in urlScheme and the pending permission callback. It registers itself as
 * the view's listener, so a tap ends in onFloatClick, which opens "<urlScheme>://".
 */
package uni.xf.uniplugin_floatbutton;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class FloatButtonModule extends UniModule implements FloatCustomView.FloatExitListener {
    /**
     * Reports overlay permission as {"status": true|false}; below API 23 there is no runtime
     * check, so the answer is true.
     */
    @UniJSMethod(uiThread = true)
    public void canDrawOverlays(UniJSCallback callback) {
        //仅安卓23以上接口支持
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(mUniSDKInstance.getContext())) {
                JSONObject data = new JSONObject();
                data.put("status", false);
                callback.invoke(data);
            } else {
                JSONObject data = new JSONObject();
                data.put("status", true);
                callback.invoke(data);
            }
        } else {
            JSONObject data = new JSONObject();
            data.put("status", true);
            callback.invoke(data);
        }
    }

    //开启系统授予悬浮权限界面
    private UniJSCallback permissionCallback;

    /**
     * Saves the callback first, then opens the system overlay settings for this package with
     * request code 0, and the answer comes later through onActivityResult. Without an Activity
     * context nothing is launched and the callback is not invoked.
     */
    @UniJSMethod(uiThread = true)
    public void manageOverlayPermission(UniJSCallback callback) {
        permissionCallback = callback;
        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mUniSDKInstance.getContext().getPackageName()));
        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 0);
    }

    private Handler uiHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode,data);
        // Request codes 0 and 1 both count as a return from the permission screen; after 500 ms
        // the permission is read again on the main thread and sent to the saved callback, if any.
        if(requestCode == 0 || requestCode == 1){
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean status = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(mUniSDKInstance.getContext())) {
                            status = false;
                        }
                    }
                    //检索回调
                    if (permissionCallback != null) {
                        JSONObject jsonData = new JSONObject();
                        jsonData.put("status", status);
                        permissionCallback.invoke(jsonData);
                    }
                }
            }, 500);
        }
    }

    private FloatCustomView customView;

    //打开悬浮框
    @UniJSMethod(uiThread = false)
    public void openButton(JSONObject options, JSCallback callback) {
        //悬浮窗权限
        //仅安卓23以上接口支持
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(mUniSDKInstance.getContext())) {
                JSONObject data = new JSONObject();
                data.put("status", false);
                data.put("msg", "没有悬浮权限");
                callback.invoke(data);
                return;
            }
        }

        // btnPic may be absent; a null or empty path makes FloatCustomView show its bundled icon.
        String btnPic = null;
        if (options.containsKey("btnPic")) {
            btnPic = options.getString("btnPic");
        }
        // The field is only overwritten when urlScheme is given, so a call without it keeps the
        // value from an earlier call, starting at "hbuilder".
        String urlScheme ="hbuilder";
        if (options.containsKey("urlScheme")) {
            urlScheme = options.getString("urlScheme");
            this.urlScheme=urlScheme;
        }

        // isMove takes effect only when the view is first built; later calls go through
        // updateStyle, which changes just the image.
        boolean isMove = false;
        if (options.containsKey("isMove")) {
            isMove = options.getBoolean("isMove");
        }

        if (customView == null && mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            customView = new FloatCustomView((Activity) mUniSDKInstance.getContext(), btnPic, isMove, this);
            JSONObject data = new JSONObject();
            data.put("status", customView.status);
            callback.invoke(data);
        } else if (customView != null) {
            customView.updateStyle(btnPic);
            JSONObject data = new JSONObject();
            data.put("status", customView.status);
            callback.invoke(data);
        } else {
            // No page Activity to show the button over.
            JSONObject data = new JSONObject();
            data.put("status", false);
            callback.invoke(data);
        }
    }

    //悬浮窗回调
    @Override
    public void onFloatClick() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme + "://"));
        try {
            mUniSDKInstance.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app handles the scheme, so the tap opens nothing.
        }
    }

    private String urlScheme = "hbuilder";

    //关闭悬浮框
    @UniJSMethod(uiThread = false)
    public void closeButton(JSCallback callback) {
        if (customView == null) {
            JSONObject data = new JSONObject();
            data.put("status", false);
            data.put("msg", "openButton interface not executed");
            callback.invoke(data);
            return;
        }
        customView.remove();
        // Clearing the reference lets the next openButton build a new view, which also picks up a
        // new isMove value.
        customView = null;
        JSONObject data = new JSONObject();
        data.put("status", true);
        callback.invoke(data);
    }

}
