/*
 * Checks that SessionPolicies answers from the results stored for the current session at the
 * moment it is asked, not from values taken when it was built. The object is made once in the
 * set-up, and the tests then save results and ask again. Each test starts on a cleared session
 * after the security layer is set up. save builds a result that differs only in name, passed flag,
 * actual value and level.
 */
package app.session.policy

import android.app.Application
import app.storage.session.DatabaseSessionStore
import app.validation.policy.PolicyRegistry
import com.salesforce.security.core.app.SecuritySDKManager
import com.vallalor.mobile.securitysdk.RNSecuritySDKEncryption
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import policy.result.PolicyResult
import security.model.LogLevel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionPoliciesTest {

    private lateinit var policies: SessionPolicies

    private fun save(devName: String, passed: Boolean, actual: String, action: LogLevel) =
        DatabaseSessionStore.saveResult(
            SecuritySDKManager.session, PolicyResult(devName, "n", "d", "m", passed, actual, "true", action)
        )

    @Before
    fun start() {
        RNSecuritySDKEncryption.initSecuritySDK(RuntimeEnvironment.getApplication())
        DatabaseSessionStore.clearSession(SecuritySDKManager.session)
        policies = SessionPolicies.forSession(SecuritySDKManager.session)
    }

    @Test
    fun answersFromTheStoredResults() {
        assertFalse(policies.isBlockedByPolicy())
        assertFalse(policies.isScreenshotBlocked())

        // A failed check at Warn is enough to block screenshots and count as a warning, but Warn
        // alone does not block.
        save("mobile.security.screenshot", false, "TRUE", LogLevel.Warn)
        assertTrue(policies.isScreenshotBlocked())
        assertTrue(policies.hasWarningOrWorse())
        assertFalse(policies.isBlockedByPolicy())

        // A passed check at Critical must not block, so blocking depends on failure and not on
        // level alone.
        save("mobile.security.root", true, "false", LogLevel.Critical)
        assertFalse(policies.isBlockedByPolicy())
    }

    @Test
    fun aSingleCriticalFailureIsTheBiometricOneAlone() {
        // The registry's failed biometric result has level Error (see SecuritySDKManagerTest), yet
        // here it counts as the single critical failure.
        DatabaseSessionStore.saveResult(SecuritySDKManager.session, PolicyRegistry.failedPolicy)
        assertTrue(policies.hasBiometricFailure())
        assertTrue(policies.hasSingleCriticalFailure())
        assertTrue(policies.isBlockedByPolicy())

        // A second, non-biometric Critical failure means the biometric failure is no longer the
        // only one.
        save("mobile.security.root", false, "false", LogLevel.Critical)
        assertFalse(policies.hasSingleCriticalFailure())

        // Saving the passed result under the same name replaces the stored failure, so the check
        // now reads as done and no longer failed.
        DatabaseSessionStore.saveResult(SecuritySDKManager.session, PolicyRegistry.passedPolicy)
        assertFalse(policies.hasBiometricFailure())
        assertTrue(policies.isBiometricChecked())

        // A biometric failure stored at Warn beside one other Critical failure.
        DatabaseSessionStore.clearSession(SecuritySDKManager.session)
        save("mobile.security.check_biometric", false, "false", LogLevel.Warn)
        save("mobile.security.root", false, "false", LogLevel.Critical)
        // Two failures, one of them Critical, still do not count as a single critical failure when
        // the biometric one is stored at Warn.
        assertFalse(policies.hasSingleCriticalFailure())
    }
}
