// Stand-in for the uni-app runtime's callback type; no registry serves the runtime.
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

/**
 * The uni-app name of the page script's callback.
 */
public interface UniJSCallback extends JSCallback {
}
