/*
 * Tests result loading and the logout check of SecuritySDKManager, and the biometric results that
 * PolicyRegistry gives. Every test sets up the security layer and clears the current session
 * first. failed builds a failed result that differs only in name and level.
 */
package com.salesforce.security.core.app

import android.app.Application
import app.storage.session.DatabaseSessionStore
import app.validation.policy.PolicyRegistry
import com.vallalor.mobile.securitysdk.RNSecuritySDKEncryption
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SecuritySDKManagerTest {

    private fun failed(devName: String, action: LogLevel) =
        PolicyResult(devName, "n", "d", "m", false, "false", "true", action)

    @Before
    fun start() {
        RNSecuritySDKEncryption.initSecuritySDK(RuntimeEnvironment.getApplication())
        DatabaseSessionStore.clearSession(SecuritySDKManager.session)
    }

    @Test
    fun loadResultsHandsBackTheSessionResults() {
        val stored = failed("mobile.security.root", LogLevel.Error)
        DatabaseSessionStore.saveResult(SecuritySDKManager.session, stored)
        // loadResults answers through a callback, so the latch makes the test wait up to 10
        // seconds for it before checking what was handed back.
        val done = CountDownLatch(1)
        var handed: List<PolicyResult>? = null

        SecuritySDKManager.loadResults { handed = it; done.countDown() }

        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals(listOf(stored), handed)
    }

    @Test
    fun logoutCheckRestartsTheSessionOnlyWhenResultsGroupAsCritical() = runBlocking {
        val session = SecuritySDKManager.session
        DatabaseSessionStore.saveResult(session, failed("mobile.security.root", LogLevel.Error))
        // A failure at Error alone does not trigger the logout, so the stored result stays.
        SecuritySDKManager.manager.runLogoutCheck()
        assertEquals(1, DatabaseSessionStore.loadResults(session).size)

        DatabaseSessionStore.saveResult(session, failed("mobile.security.jailbreak", LogLevel.Critical))
        // Adding a Critical failure makes the check clear the session's results, and isSameSession
        // still holds afterwards.
        SecuritySDKManager.manager.runLogoutCheck()
        assertEquals(emptyList<PolicyResult>(), DatabaseSessionStore.loadResults(session))
        assertTrue(SecuritySDKManager.isSameSession())
    }

    @Test
    fun registryGivesThePassedAndFailedBiometricResults() {
        val passed = PolicyRegistry.passedPolicy
        val failed = PolicyRegistry.failedPolicy
        assertEquals("mobile.security.check_biometric", passed.devName)
        assertTrue(passed.passed)
        assertEquals(passed.devName, failed.devName)
        assertFalse(failed.passed)
        // The failed biometric result uses Error, not Critical, yet SessionPoliciesTest shows it
        // counting as the single critical failure.
        assertEquals(LogLevel.Error, failed.action)
    }
}
