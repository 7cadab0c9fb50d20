/*
 * Registers the app's own native modules with React Native and no view managers. MainApplication
 * adds it to the host's package list; each createNativeModules call builds a new list of eight
 * fresh module instances, all bound to the context it receives.
 */
package com.vallalor.TableauPhoenix;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.vallalor.auth.reactnative.RNTableauAuthModule;
import com.vallalor.mobile.analytics.RNMobileAnalyticsModule;
import com.vallalor.mobile.dnsresolver.RNDnsResolverModule;
import com.vallalor.mobile.logemitter.RNLogEmitter;
import com.vallalor.mobile.logemitter.RNLogLevelModule;
import com.vallalor.mobile.nativeconfig.RNNativeConfigModule;
import com.vallalor.mobile.securitysdk.RNSecuritySDKEncryption;
import com.vallalor.mobile.webview.RNAndroidWebStorageModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TableauReactPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Collections.emptyList() is immutable, unlike the mutable ArrayList returned for modules
        // below.
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each module is constructed on every call, so a recreated React context, such as one
        // rebuilt after a locale change, gets new instances instead of earlier ones.
        List<NativeModule> modules = new ArrayList<>();

        modules.add(new RNLogEmitter(reactContext));
        modules.add(new RNLogLevelModule(reactContext));
        modules.add(new RNMobileAnalyticsModule(reactContext));
        modules.add(new RNNativeConfigModule(reactContext));
        modules.add(new RNSecuritySDKEncryption(reactContext));
        modules.add(new RNAndroidWebStorageModule(reactContext));
        modules.add(new RNDnsResolverModule(reactContext));
        modules.add(new RNTableauAuthModule(reactContext));

        return modules;
    }
}
