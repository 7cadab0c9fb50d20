/*
 * Starts MainActivity under Robolectric and checks that the first child of its content view is an
 * RNGestureHandlerEnabledRootView. It then feeds the activity configuration changes and counts
 * React context recreations by the log line each one leaves. Counts are compared with the value
 * taken after setup, since setup itself may log some.
 */
package com.vallalor.TableauPhoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.util.Log;
import android.view.ViewGroup;

import com.facebook.common.logging.FLog;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Counts every captured log line naming recreateReactContextInBackgroundInner since the test
     * began, so callers compare differences rather than absolute counts.
     */
    private static long reloads() {
        return ShadowLog.getLogs().stream()
                .filter(log -> log.msg.contains("recreateReactContextInBackgroundInner")).count();
    }

    @Test
    public void mainScreenRunsPhoenixAndReloadsOnlyWhenTheFirstLocaleChanges() {
        // Lowers FLog's threshold so React's messages at every level are logged and reach
        // ShadowLog to be counted.
        FLog.setMinimumLoggingLevel(Log.VERBOSE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof RNGestureHandlerEnabledRootView);
        long started = reloads();

        // A copy of the current configuration, so the change alters nothing and no reload may
        // follow.
        Configuration same = new Configuration(activity.getResources().getConfiguration());
        controller.configurationChange(same);
        assertEquals(started, reloads());

        Configuration french = new Configuration(same);
        // Only the locale differs from the previous configuration, which must give exactly one
        // more reload.
        french.setLocale(Locale.FRANCE);
        controller.configurationChange(french);
        assertEquals(started + 1, reloads());

        // Pausing and resuming after the reload must still run without throwing.
        controller.pause().resume();
    }
}
