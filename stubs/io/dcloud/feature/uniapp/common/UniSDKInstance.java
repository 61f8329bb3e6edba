// Stand-in for the uni-app runtime's page instance; no registry serves the runtime.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

/**
 * One page of the app; its context is the page's Activity.
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
