package com.vallalor.TableauPhoenix;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.vallalor.mobile.analytics.AnalyticsManager;

import d.c.n.m;
import d.c.n.n;
import d.c.n.r;
import d.c.n.y;

public class MainActivity extends m {

    /**
     * Static, so it outlives any one activity instance and keeps its value across recreations in
     * the same process. It is null only until the first onCreate.
     */
    private static String lastLocale = null;

    /**
     * Runs from onConfigurationChanged and from every onCreate after the first. Only the first
     * locale in the list is compared, so a change further down the list is ignored.
     */
    private void applyLocale(Configuration newConfig) {
        // Only act when the primary locale differs from the one last recorded.
        String newLocale = b.h.k.c_2.a(newConfig).a(0).toString();
        if (!newLocale.equals(lastLocale)) {
            lastLocale = newLocale;
            // If e() returns null, the new locale is still recorded and nothing else happens.
            r actionBar = e();
            if (actionBar != null) {
                actionBar.i();
            }
        }
    }

    @Override
    protected String d() {
        return "Phoenix";
    }

    @Override
    protected n c() {
        return new n(this, d()) {
            @Override
            protected y a() {
                return new com.swmansion.gesturehandler.react.a_2(MainActivity.this);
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

        Resources appResources = getResources();
        // Reads the system configuration, not this activity's resources.
        Configuration newConfig = Resources.getSystem().getConfiguration();
        // The first onCreate in the process only records the locale, so no refresh happens at
        // startup.
        if (lastLocale == null) {
            lastLocale = b.h.k.c_2.a(newConfig).a(0).toString();
        }
        else {
            applyLocale(newConfig);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs after super.onPause and pairs with start() in onResume.
        AnalyticsManager.getInstance().flush();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsManager.getInstance().start();
    }
}
