/*
 * Lets JavaScript wipe everything the WebView JavaScript storage APIs hold, for every origin,
 * through deleteAll.
 */
package com.vallalor.mobile.webview;

import android.webkit.WebStorage;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

public class RNAndroidWebStorageModule extends BaseJavaModule {

    /**
     * The context is not needed because WebStorage is reached through its process-wide instance.
     */
    public RNAndroidWebStorageModule(ReactApplicationContext reactContext) { }

    @ReactMethod
    public void deleteAll() {
        WebStorage.getInstance().deleteAllData();
    }

    @Override
    public String getName() {
        return "RNAndroidWebStorage";
    }
}
