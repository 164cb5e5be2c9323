// Stand-in for the uni-app runtime's callback, which no registry serves: invoke hands a result
// back to the JS caller.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
