/*
 * Walks the process to the foreground and back and checks what the security SDK does at each step.
 * The lifecycle provider is created by hand, and a stored policy result asks for a biometric
 * check. Bringing an activity up must then start BiometricActivity. A failed jailbreak result is
 * stored next, the activity goes to the background, and the test waits until the session's stored
 * results are emptied.
 */
package com.vallalor.TableauPhoenix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import app.storage.session.DatabaseSessionStore;

import com.salesforce.security.core.app.SecuritySDKManager;
import com.salesforce.security.core.ui.BiometricActivity;
import com.salesforce.security.core.ui.ScreenRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import policy.result.PolicyResult;
import policy.source.PolicySource;
import security.model.LogLevel;

/** A class of its own: the app's singletons start once per process (a JVM per test class). */
@RunWith(RobolectricTestRunner.class)
public class ProcessLifecycleTest {

    @Test
    public void theAppComingToTheFrontOrGoingToTheBackReachesTheSecurityPart() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Android creates the providers the manifest declares at the app's start; Robolectric leaves it to the test.
        ProviderInfo declared = app.getPackageManager().getProviderInfo(new ComponentName(app, ProcessLifecycleOwnerInitializer.class), 0);
        // Without this provider ProcessLifecycleOwner sends no process events, and neither step
        // below would reach the security code; its authority is read from the manifest's
        // declaration.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, declared.authority);
        PolicySource session = SecuritySDKManager.SdkInstanceProvider.getSession();
        // Stores a result for the check_biometric policy in the session, which the foreground step
        // acts on.
        DatabaseSessionStore.INSTANCE.saveResult(session,
                new PolicyResult("mobile.security.check_biometric", "n", "d", "", true, "true", "true", LogLevel.Error));

        // Setting up any activity brings the process to the front, and the next activity started
        // must be BiometricActivity.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(BiometricActivity.class.getName(), ScreenRun.INSTANCE.nextStarted().getComponent().getClassName());

        DatabaseSessionStore.INSTANCE.saveResult(session, ScreenRun.INSTANCE.failed("mobile.security.jailbreak", LogLevel.Critical));
        // Stopping the only activity sends the process to the back. ProcessLifecycleOwner reports
        // that after a short delay, so the main looper is advanced by a second.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The clearing may finish after idleFor returns, so the test waits for it instead of
        // asserting at once.
        ScreenRun.INSTANCE.waitUntil(() -> DatabaseSessionStore.INSTANCE.loadResults(session).isEmpty());
    }
}
