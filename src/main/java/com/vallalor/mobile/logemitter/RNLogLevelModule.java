/*
 * Lets JavaScript set AuthLogger's level by enum constant name.
 */
package com.vallalor.mobile.logemitter;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Exposes ability to configure the auth log level to RN
 *
 */

public class RNLogLevelModule extends ReactContextBaseJavaModule {
    public RNLogLevelModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void setAuthLogLevel(String logLevelName, Promise promise) {
        try {
            AuthLogger.getInstance().setLevel(logLevelName);
            // Resolves with an empty string; an unknown name instead reaches the catch and rejects
            // the promise with that exception.
            promise.resolve("");
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @Override
    public String getName() {
        return "RNLogLevel";
    }
}
