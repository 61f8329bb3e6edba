// Stand-in for the uni-app runtime's module base class; no registry serves the runtime.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

/**
 * Base of a native module. The runtime hands in the page instance and passes on the page's activity
 * results.
 */
public class UniModule {
    protected UniSDKInstance mUniSDKInstance;

    public void setSDKInstance(UniSDKInstance instance) {
        mUniSDKInstance = instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
