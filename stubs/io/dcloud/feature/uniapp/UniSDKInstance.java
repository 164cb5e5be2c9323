// Stand-in for the uni-app runtime's SDK instance, which no registry serves: it hands a module
// the Context of the page that loaded it.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
