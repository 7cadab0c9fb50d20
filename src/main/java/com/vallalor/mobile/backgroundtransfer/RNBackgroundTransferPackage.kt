/*
 * Registers the background transfer native module with React Native and supplies no view managers.
 * Each call to createNativeModules builds a new RNBackgroundTransferModule, which injects its
 * dependencies and starts its own consumer of the completion channel.
 */
package com.vallalor.mobile.backgroundtransfer

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.Collections

class RNBackgroundTransferPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        mutableListOf(RNBackgroundTransferModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        Collections.emptyList<ViewManager<*, *>>()
}
