/*
 * Supplies the React packages the host loads: getPackages returns the core package, the WebView
 * package and the gesture-handler package, in that order, in a new list on each call.
 */
package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The autolinked packages, as React Native's build generates this class from the npm packages that
 * carry Android code: the core package, react-native-webview and react-native-gesture-handler.
 */
public class PackageList {
  private final ReactNativeHost reactNativeHost;

  public PackageList(ReactNativeHost reactNativeHost) {
    this.reactNativeHost = reactNativeHost;
  }

  public ArrayList<ReactPackage> getPackages() {
    // Copying into an ArrayList makes the list resizable; Arrays.asList alone is fixed-size.
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage(null),
      new RNCWebViewPackage(),
      new RNGestureHandlerPackage()
    ));
  }
}
