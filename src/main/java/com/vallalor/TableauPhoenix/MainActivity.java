/*
 * Hosts the React Native component registered as "Phoenix" in a gesture-handler-enabled root view,
 * and rebuilds the React context when the device's primary locale changes. The static lastLocale
 * outlives activity instances, so a recreated activity compares the system locale with the one
 * seen before and rebuilds only on a change. Analytics starts on each resume and flushes on each
 * pause.
 */
package com.vallalor.TableauPhoenix;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.core.os.ConfigurationCompat;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;
import com.vallalor.mobile.analytics.AnalyticsManager;

public class MainActivity extends ReactActivity {

    /**
     * Static, so one value is shared by every instance in the process; it stays null until the
     * first onCreate records a locale.
     */
    private static String lastLocale = null;

    private void applyLocale(Configuration newConfig) {
        // Only act when the primary locale differs from the one last recorded.
        String newLocale = ConfigurationCompat.getLocales(newConfig).get(0).toString();
        if (!newLocale.equals(lastLocale)) {
            lastLocale = newLocale;
            // If getReactInstanceManager() returns null, the new locale is still recorded and
            // nothing else happens.
            ReactInstanceManager reactInstanceManager = getReactInstanceManager();
            if (reactInstanceManager != null) {
                reactInstanceManager.recreateReactContextInBackground();
            }
        }
    }

    @Override
    protected String getMainComponentName() {
        return "Phoenix";
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            protected ReactRootView createRootView() {
                return new RNGestureHandlerEnabledRootView(MainActivity.this);
            }
        };
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        applyLocale(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the system-wide configuration, not the activity's own; the first creation in the
        // process only records it, while later ones compare, e.g. stored "en_US" against system
        // "fr_FR" records "fr_FR" and recreates the React context.
        Configuration newConfig = Resources.getSystem().getConfiguration();
        if (lastLocale == null) {
            lastLocale = ConfigurationCompat.getLocales(newConfig).get(0).toString();
        }
        else {
            applyLocale(newConfig);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        AnalyticsManager.getInstance().flush();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsManager.getInstance().start();
    }
}
