/*
 * Checks that the web storage module's deleteAll clears the WebView's web storage exactly once. A
 * shadow WebStorage counts deleteAllData calls in a static field, and the test reads that field
 * after the call.
 */
package com.vallalor.mobile.webview;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.webkit.WebStorage;

import com.facebook.react.bridge.jvm.JvmCatalystInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebStorage;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = RNAndroidWebStorageModuleTest.CountingWebStorage.class)
public class RNAndroidWebStorageModuleTest {

    /** Robolectric's WebStorage keeps nothing: this one counts what clears it. */
    @Implements(WebStorage.class)
    public static class CountingWebStorage extends ShadowWebStorage {
        /**
         * The field is static so the test can read the count without reaching the shadow instance
         * the module used.
         */
        static int deleteAllCalls;

        @Implementation
        protected void deleteAllData() {
            deleteAllCalls++;
        }
    }

    @Test
    public void deleteAllClearsWebStorage() {
        // Reset first, because a static count keeps its value from any earlier use.
        CountingWebStorage.deleteAllCalls = 0;
        new RNAndroidWebStorageModule(JvmCatalystInstance.createReactContext(RuntimeEnvironment.getApplication()))
                .deleteAll();

        assertEquals(1, CountingWebStorage.deleteAllCalls);
    }
}
