// Stand-in for the uni-app runtime's callback type; no registry serves the runtime.
package com.taobao.weex.bridge;

/**
 * Hands a method's answer back to the page script.
 */
public interface JSCallback {
    void invoke(Object data);
}
