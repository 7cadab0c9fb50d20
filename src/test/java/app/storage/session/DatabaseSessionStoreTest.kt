/*
 * Exercises the per-session result store: saving, listing, reading one result by name, reading the
 * scan time and clearing. Each test first sets up the security layer and clears the current
 * session's results. Both tests work on one fixed, failed screenshot result at Warn.
 */
package app.storage.session

import android.app.Application
import app.security.model.CacheTimeSource
import com.salesforce.security.core.app.SecuritySDKManager
import com.vallalor.mobile.securitysdk.RNSecuritySDKEncryption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class DatabaseSessionStoreTest {

    private val screenshot = PolicyResult(
        "mobile.security.screenshot", "Screenshots", "No screenshots", "Turn them off",
        false, "false", "true", LogLevel.Warn
    )

    @Before
    fun start() {
        RNSecuritySDKEncryption.initSecuritySDK(RuntimeEnvironment.getApplication())
        DatabaseSessionStore.clearSession(SecuritySDKManager.session)
    }

    @Test
    fun savesLoadsReadsOneAndClearsASession() {
        val session = SecuritySDKManager.session
        DatabaseSessionStore.saveResult(session, screenshot)

        assertEquals(listOf(screenshot), DatabaseSessionStore.loadResults(session))
        assertEquals(screenshot, DatabaseSessionStore.getResult(session, "mobile.security.screenshot"))
        // Saving results does not set the scan time, which still reads 0 for the Expires source.
        assertEquals(0L, DatabaseSessionStore.getScanTime(session, CacheTimeSource.Expires).scanTime)

        DatabaseSessionStore.clearSession(session)
        assertEquals(emptyList<PolicyResult>(), DatabaseSessionStore.loadResults(session))
        assertNull(DatabaseSessionStore.getResult(session, "mobile.security.screenshot"))
    }

    @Test
    fun savingAPolicyAgainUpdatesOnlyItsActualAndPassed() {
        val session = SecuritySDKManager.session
        DatabaseSessionStore.saveResult(session, screenshot)
        // The second save keeps the name and changes the display name, passed, actual and level;
        // the load below shows that only passed and actual were taken and that there is still a
        // single row.
        DatabaseSessionStore.saveResult(
            session, screenshot.copy(name = "Other", passed = true, actual = "true", action = LogLevel.Critical)
        )

        assertEquals(
            listOf(screenshot.copy(passed = true, actual = "true")),
            DatabaseSessionStore.loadResults(session)
        )
    }
}
