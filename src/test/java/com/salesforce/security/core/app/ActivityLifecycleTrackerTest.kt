package com.salesforce.security.core.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import app.storage.session.DatabaseSessionStore
import app.validation.policy.PolicyRegistry
import com.salesforce.security.core.ui.BiometricActivity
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

    private fun nextStarted(waitMillis: Long): Intent? {
        val end = System.currentTimeMillis() + waitMillis
        while (true) {
            shadowOf(app).nextStartedActivity?.let { return it }
            if (System.currentTimeMillis() > end) return null
            Thread.sleep(20)
        }
    }

    @Test
    fun aResumedActivityWithABlockingResultOpensThePolicyScreen() {
        Robolectric.buildActivity(Activity::class.java).setup()
        assertNull(nextStarted(0))

        DatabaseSessionStore.saveResult(
            SecuritySDKManager.session,
            PolicyResult("mobile.security.root", "n", "d", "m", false, "false", "true", LogLevel.Error)
        )
        Robolectric.buildActivity(Activity::class.java).setup()

        assertEquals(PolicyActivity::class.java.name, nextStarted(0)?.component?.className)
    }

    @Test
    fun theManagerAnswersTheProcessResumingWithTheBiometricScreen() {
        DatabaseSessionStore.saveResult(SecuritySDKManager.session, PolicyRegistry.passedPolicy)
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)

        assertEquals(BiometricActivity::class.java.name, nextStarted(10_000)?.component?.className)
        process.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }
}
