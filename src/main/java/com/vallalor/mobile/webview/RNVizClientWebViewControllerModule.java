package com.vallalor.mobile.webview;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

public class RNVizClientWebViewControllerModule extends BaseJavaModule {
  public RNVizClientWebViewControllerModule(ReactApplicationContext reactContext) { }

  @ReactMethod
  public void discardCache(Promise promise) {
    // This clears the shared cached WebView and its loaded state, so the next cached view is
    // created and loaded again.
    PhoenixCachedWebViewManager.discardCache();
    promise.resolve(null);
  }

  @Override
  public String getName() {
    // The name of the Native Module.
    // We can call it using NativeModules in included JavaScript.
    return "RNVizClientWebViewController";
  }
}
