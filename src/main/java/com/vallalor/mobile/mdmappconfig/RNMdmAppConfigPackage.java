/*
 * Plugs RNMdmAppConfigModule into React Native: every call to createNativeModules makes a new
 * module instance for the passed context, alone in a new ArrayList.
 */
package com.vallalor.mobile.mdmappconfig;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hands RNMdmAppConfigModule to React Native; supplies no views.
 */
public class RNMdmAppConfigPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The empty list comes from Collections.emptyList, which throws
        // UnsupportedOperationException on add.
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();

        modules.add(new RNMdmAppConfigModule(reactContext));

        return modules;
    }
}
