/*
 * Shows that a fetch that throws reaches the caller of validate and leaves the runner able to run
 * again at once. The source throws on its first call and returns null on every call after that.
 */
package app.validation.runner

import android.app.Application
import com.vallalor.mobile.securitysdk.RNSecuritySDKEncryption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import policy.result.PolicyResult
import policy.source.PolicySource
import security.scope.IoCoroutineScope

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ValidationRunnerTest {

    private class FailingOnce : PolicySource {
        /**
         * Counted before the check, so the first call sees 0 and throws, and later calls return
         * null.
         */
        var calls = 0
        override val id = "failing-once"
        override val scope: CoroutineScope = IoCoroutineScope
        override suspend fun fetchResults(): List<PolicyResult>? {
            if (calls++ == 0) throw IllegalStateException("fetch failed")
            return null
        }
    }

    @Test
    fun aRunAfterAFailedFetchDoesNotWait() = runBlocking {
        RNSecuritySDKEncryption.initSecuritySDK(RuntimeEnvironment.getApplication())
        val runner = ValidationRunner()
        val source = FailingOnce()
        try {
            runner.validate(source)
            fail("the fetch failure should reach the caller")
        } catch (e: IllegalStateException) {
        }
        // The timeout turns a second run that waits on the failed first run into a test failure; a
        // fetch that returns null ends as an empty list.
        assertEquals(emptyList<PolicyResult>(), withTimeout(2000) { runner.validate(source) })
        assertEquals(2, source.calls)
    }
}
