/*
 * Builds the lists React Native reads when it sets up its registry: two WebView view managers and
 * one native module made with the app's React context. Each call creates fresh instances, so
 * nothing is shared between two calls. The context passed to createViewManagers is not used.
 */
package com.vallalor.mobile.webview;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands React Native the app's WebView view managers and the controller of the cached WebView.
 * RNAndroidWebStorageModule is registered by TableauReactPackage.
 */
public class RNWebViewPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        List<ViewManager> managers = new ArrayList<>();

        managers.add(new PhoenixWebViewManager());
        managers.add(new PhoenixCachedWebViewManager());

        return managers;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();

        modules.add(new RNVizClientWebViewControllerModule(reactContext));

        return modules;
    }
}
