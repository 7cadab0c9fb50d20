/*
 * Lets a test act as the user on one real sign-in screen. Construction calls the sign-in, waits
 * for the intent that the call starts from the root activity, and builds the web screen from that
 * intent. page, signInPage and result all wait through await, which runs the main looper until a
 * value shows up or fifteen seconds pass.
 */
package com.vallalor.tableauauth.webauth

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import com.vallalor.auth.AuthResult
import com.vallalor.auth.ViewIds
import kotlinx.coroutines.Deferred
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import standin.StandInWebView

/**
 * One sign-in from its TableauAuth call: the web screen it starts runs for real (its WebView is
 * [StandInWebView]); the test plays the user on it and reads the result the caller gets.
 */
class WebAuthRun(start: (Context, (AuthResult) -> Unit) -> Deferred<Unit>) {
    val root: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The done callback may run on a thread other than the test's, and await reads the field from
     * the test thread.
     */
    @Volatile private var result: AuthResult? = null
    /**
     * The order of properties matters: root must exist before start gets it, and start must run
     * before screen waits for the intent it causes.
     */
    val deferred = start(root) { result = it }
    /**
     * The web screen is built from the intent the root activity tried to start, so it gets the
     * same extras the sign-in call put there.
     */
    val screen = Robolectric.buildActivity(WebAuthActivity::class.java, await { shadowOf(root).nextStartedActivity }).setup()
    val activity: WebAuthActivity get() = screen.get()

    /** Waits for the screen's WebView to show a page that [shown] accepts. */
    fun page(shown: (StandInWebView) -> Boolean): StandInWebView = await {
        // Gives null until the view exists and its page passes shown, which keeps await looping.
        activity.findViewById<WebView?>(ViewIds.webview)?.let { Shadow.extract<StandInWebView>(it) }?.takeIf(shown)
    }

    /** Waits for the page with the sign-in form. */
    fun signInPage(): StandInWebView = page { it.html.contains("action=\"/auth/login\"") }

    fun result(): AuthResult = await { result }

    companion object {
        /** Runs the main looper until [value] gives something (the flows run on other threads too). */
        fun <T> await(value: () -> T?): T {
            val deadline = System.currentTimeMillis() + 15_000
            while (true) {
                // Each pass runs the queued main-thread work first, so callbacks posted from other
                // threads can land.
                shadowOf(Looper.getMainLooper()).idle()
                value()?.let { return it }
                // After fifteen seconds without a value, check throws IllegalStateException with
                // "timed out".
                check(System.currentTimeMillis() < deadline) { "timed out" }
                Thread.sleep(10)
            }
        }
    }
}
