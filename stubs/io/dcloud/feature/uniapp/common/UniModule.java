// Stand-in for the uni-app runtime's module base class, which no registry serves: the host sets
// mUniSDKInstance before it calls a module's methods.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
