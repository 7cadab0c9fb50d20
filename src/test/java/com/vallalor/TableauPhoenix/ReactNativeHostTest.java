/*
 * Checks the ReactNativeHost's package list from two sides. Every expected native module and view
 * manager name must be found through it. JsBridge must be able to call modules along the same
 * path, with both a resolving and a rejecting call.
 */
package com.vallalor.TableauPhoenix;

import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.jvm.JvmCatalystInstance;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ReactNativeHostTest {

    @Test
    public void everyModuleAndViewManagerIsReachableThroughTheHostsPackages() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ReactApplicationContext context = JvmCatalystInstance.createReactContext(app);
        Set<String> names = new HashSet<>();
        for (ReactPackage reactPackage : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
            // Turbo packages list their module names through the info provider without creating
            // the modules.
            if (reactPackage instanceof TurboReactPackage) {
                names.addAll(((TurboReactPackage) reactPackage).getReactModuleInfoProvider().getReactModuleInfos().keySet());
            } else {
                // Classic packages must create their modules to give their names.
                for (NativeModule module : reactPackage.createNativeModules(context)) names.add(module.getName());
            }
            // View managers are collected from every package, turbo or not, into the same name
            // set.
            for (ViewManager manager : reactPackage.createViewManagers(context)) names.add(manager.getName());
        }
        // The set's text is the failure message, so a missing name shows what was found instead.
        assertTrue(names.toString(), names.containsAll(Arrays.asList(
                "RNTableauAuth", "RNDnsResolver", "RNMobileAnalytics", "RNNativeConfig", "RNSecuritySDKEncryption",
                "RNAndroidWebStorage", "RNLogEmitter", "RNLogLevel", "RNImageFileUtils", "RNMdmAppConfig",
                "RNBackgroundTransfer", "RNVizClientWebViewController", "RCTPhoenixWebView", "RCTPhoenixCachedWebView",
                "RNCWebView", "RNGestureHandlerModule", "DeviceInfo")));
    }

    @Test
    public void jsCallsAModuleThroughTheExamplesPath() throws Exception {
        String answer = JsBridge.call("RNDnsResolver", "resolveToAddresses", "[\"localhost\"]");
        assertTrue(answer, answer.startsWith("resolve: [[\"127.0.0.1\""));
        // An unknown level name must reject the promise.
        answer = JsBridge.call("RNLogLevel", "setAuthLogLevel", "[\"LOUD\"]");
        assertTrue(answer, answer.startsWith("reject: "));
    }
}
