/*
 * Checks, with MainApplication started by Robolectric, that its start wired the parts together.
 * The app must have a non-empty device id and be set as the security SDK's context. Analytics
 * errors must reach Bugsnag, logger lines must reach JS as device events, and Intercom must have
 * been set up.
 */
package com.vallalor.TableauPhoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bugsnag.android.Bugsnag;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.jvm.JvmCatalystInstance;
import com.salesforce.security.core.app.SecuritySDKManager;
import com.vallalor.analytics.Analytics;
import com.vallalor.analytics.Severity;
import com.vallalor.auth.logging.LogCategory;
import com.vallalor.auth.logging.Logger;
import com.vallalor.mobile.logemitter.RNLogEmitter;
import com.vallalor.mobile.nativeconfig.UniqueIdentifiers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void theStartJoinsEveryPart() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

        // The unique device id must already exist right after the app's start.
        assertTrue(UniqueIdentifiers.getUniqueDeviceId().length() > 0);
        assertSame(app, SecuritySDKManager.appContext);

        // The sign-in library reports through the app's analytics (Bugsnag sees its errors) ...
        List<String> errors = new ArrayList<>();
        // Returning false keeps Bugsnag from sending the report, so the test only collects each
        // error's message.
        Bugsnag.beforeNotify(error -> {
            errors.add(error.getExceptionMessage());
            return false;
        });
        // Bugsnag records the exception's message, not the event name, and exactly one report may
        // arrive.
        Analytics.INSTANCE.trackError(Severity.ERROR, "SignInFailed", new IllegalStateException("bad server"),
                Collections.emptyMap());
        assertEquals(Collections.singletonList("bad server"), errors);

        // ... and logs through the app's logger, which hands the lines to JS.
        ReactApplicationContext context = JvmCatalystInstance.createReactContext(app);
        // The emitter is made for the same context the assertion below reads its device events
        // from.
        new RNLogEmitter(context);
        Logger.INSTANCE.error(LogCategory.NETWORK, () -> "no route");
        // The event's second argument holds the message map, and the expected text ends with a
        // space.
        assertEquals("Auth Logger: [NETWORK] no route ",
                JvmCatalystInstance.of(context).getDeviceEvents("nativeLogEmitEvent").get(0).args.getMap(1).getString("message"));

        // The first line logged under the Intercom tag must contain the app id text it was given.
        assertTrue(ShadowLog.getLogsForTag("Intercom").get(0).msg.contains("YOUR_INTERCOM_APP_ID"));
    }
}
