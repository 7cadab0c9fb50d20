/*
 * Checks that bringing an activity to the front makes the tracker start the policy screen only
 * when the session holds a failing result. The first plain activity, on an empty session, starts
 * nothing. After a failed check at Error is saved, the next activity starts PolicyActivity.
 */
package com.salesforce.security.core.app

import android.app.Activity
import android.app.Application
import app.storage.session.DatabaseSessionStore
import com.salesforce.security.core.ui.PolicyActivity
import com.vallalor.mobile.securitysdk.RNSecuritySDKEncryption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import policy.result.PolicyResult
import security.model.LogLevel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ActivityLifecycleTrackerTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        RNSecuritySDKEncryption.initSecuritySDK(app)
        DatabaseSessionStore.clearSession(SecuritySDKManager.session)
    }

    @Test
    fun aResumedActivityWithABlockingResultOpensThePolicyScreen() {
        // setup runs create, start and resume, and resume is what the tracker reacts to.
        Robolectric.buildActivity(Activity::class.java).setup()
        assertNull(shadowOf(app).nextStartedActivity)

        // The tracker reads the store again on each resume, so a result saved after the first
        // activity still counts.
        DatabaseSessionStore.saveResult(
            SecuritySDKManager.session,
            PolicyResult("mobile.security.root", "n", "d", "m", false, "false", "true", LogLevel.Error)
        )
        Robolectric.buildActivity(Activity::class.java).setup()

        assertEquals(PolicyActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }
}
