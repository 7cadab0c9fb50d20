/*
 * Drives BiometricActivity from an app resume through the platform biometric prompt, then checks
 * what each answer stores and where the app goes next. Each test begins with ScreenRun.start.
 * openOnAppResume waits until the prompt exists before the test answers it.
 */
package com.salesforce.security.core.ui

import android.app.Application
import android.hardware.biometrics.BiometricPrompt
import app.storage.session.DatabaseSessionStore
import app.validation.policy.PolicyRegistry
import com.salesforce.security.core.app.ActivityLifecycleTracker
import com.salesforce.security.core.app.SecuritySDKManager
import com.salesforce.security.core.ui.ScreenRun.waitUntil
import com.salesforce.security.core.ui.auth.BiometricRecencyTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * The device's biometric hardware is Robolectric's stand-in for the framework prompt: the test
 * answers the prompt the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BiometricActivityTest {

    @Before
    fun start() = ScreenRun.start()

    /** The app coming back to the front with the biometric check on opens the screen and its prompt. */
    private fun openOnAppResume(): BiometricActivity {
        // An app screen must be in front and the biometric result stored before onAppResumed,
        // which then starts the biometric screen.
        ScreenRun.resumeAnAppScreen()
        ScreenRun.store(PolicyRegistry.passedPolicy)
        SecuritySDKManager.manager.onAppResumed()
        val activity = ScreenRun.open(BiometricActivity::class.java, ScreenRun.nextStarted())
        // The prompt appears after the screen starts, so an answer given before it exists would
        // have no session to act on.
        waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        return activity
    }

    private fun biometricResult() =
        DatabaseSessionStore.getResult(SecuritySDKManager.session, PolicyRegistry.passedPolicy.devName)

    @Test
    fun aRecognisedUserGoesOn() {
        var wentOn = false
        // The callback records that the tracker let the user go on after the check.
        ActivityLifecycleTracker.setCallback { wentOn = true }
        val activity = openOnAppResume()

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()

        // The screen finishing and the callback firing are awaited together, since either may come
        // after the other.
        waitUntil { activity.isFinishing && wentOn }
        assertTrue(biometricResult()!!.passed)
        assertTrue(BiometricRecencyTracker.isRecentlySuccessful())
    }

    @Test
    fun aPromptErrorStoresTheFailureAndOpensThePolicyScreen() {
        val activity = openOnAppResume()

        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
            BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked out"
        )

        waitUntil { activity.isFinishing }
        // A prompt error leaves the stored biometric result failed, and the next screen started is
        // the policy screen.
        assertFalse(biometricResult()!!.passed)
        assertEquals(PolicyActivity::class.java.name, ScreenRun.nextStarted().component?.className)
    }
}
