/*
 * Shared set-up and steps for the screen tests. start sets up the security layer, starts a session
 * and drains the start intents already queued, so later checks see only new ones. store and failed
 * build and write results. waitUntil, nextStarted and open let tests wait for work that runs later
 * and build the activity an intent names.
 */
package com.salesforce.security.core.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import app.storage.session.DatabaseSessionStore
import com.salesforce.security.core.app.SecuritySDKManager
import com.vallalor.mobile.securitysdk.RNSecuritySDKEncryption
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import policy.result.PolicyResult
import security.model.LogLevel

/** Starts the security part on a fresh session and runs the screens the way the app does. */
object ScreenRun {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun start() {
        RNSecuritySDKEncryption.initSecuritySDK(app)
        SecuritySDKManager.startSession()
        // nextStartedActivity removes the intent it returns, so the loop runs until the queue is
        // empty.
        while (shadowOf(app).nextStartedActivity != null) Unit
    }

    fun store(vararg results: PolicyResult) =
        results.forEach { DatabaseSessionStore.saveResult(SecuritySDKManager.session, it) }

    fun failed(devName: String, action: LogLevel) =
        PolicyResult(devName, "n", "d", "m", false, "false", "true", action)

    /** Runs the main looper until the condition holds; coroutines also run on the IO threads. */
    fun waitUntil(condition: () -> Boolean) {
        // Ten-second limit; each pass idles the main looper, then sleeps 10 ms so that IO-thread
        // work can post back.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("condition not met in 10 s")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun nextStarted(): Intent {
        var intent: Intent? = null
        // The intent is kept inside the condition because a second read of nextStartedActivity
        // would find it already removed.
        waitUntil { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    /** Any app screen coming to the front, which the activity tracker checks. */
    fun resumeAnAppScreen() {
        Robolectric.buildActivity(Activity::class.java).setup()
    }

    /** Builds the activity the intent names, checking that it is the expected screen. */
    fun <T : Activity> open(screen: Class<T>, intent: Intent): T {
        assertEquals(screen.name, intent.component?.className)
        // setup runs create, start and resume on the activity built from the intent.
        return Robolectric.buildActivity(screen, intent).setup().get()
    }
}
