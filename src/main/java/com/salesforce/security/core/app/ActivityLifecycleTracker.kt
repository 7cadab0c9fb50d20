package com.salesforce.security.core.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.WindowManager
import com.salesforce.security.core.ui.BiometricActivity
import com.salesforce.security.core.ui.NetworkErrorActivity
import com.salesforce.security.core.ui.PolicyActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import security.logging.SecurityLogger
import security.scope.UnconfinedCoroutineScope
import app.security.ui.SecurityScreens
import app.session.policy.SessionPolicies

/**
 * `Application.ActivityLifecycleCallbacks` that tracks the name of the current activity.
 *
 * - Logs every lifecycle event with the activity's simple name.
 * - `onActivityStarted` sets `FLAG_SECURE` when screenshots are blocked by the session policy.
 * - `onActivityResumed` opens the policy screen when the session policy requires it.
 * - `onActivityPaused` cancels the unconfined coroutine scope.
 * - `onActivityDestroyed` runs the SDK manager check on the IO dispatcher.
 */
class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {

    companion object CallbackRegistry {
        private var currentActivityName: String? = null

        fun getCurrentActivityName(): String? = currentActivityName

        private var callback: () -> Unit = {}

        fun getCallback(): () -> Unit = callback
        fun setCallback(callback: () -> Unit) {
            this.callback = callback
        }

        fun isBiometricActivity() =
            BiometricActivity::class.java.name == getCurrentActivityName()

        fun isPolicyOrNetworkError() =
            PolicyActivity::class.java.name == getCurrentActivityName() || NetworkErrorActivity::class.java.name == getCurrentActivityName()

        /**
         * Runs the stored callback once on the main thread, then swaps in a no-op, so a second
         * call does nothing until a new callback is set.
         */
        suspend fun runCallbackOnMain() {
            withContext(Dispatchers.Main) {
                getCallback().invoke()
                setCallback {}
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        SecurityLogger.logInfo(activity::class.java.simpleName)
    }

    override fun onActivityDestroyed(activity: Activity) {
        SecurityLogger.logInfo(activity::class.java.simpleName)
        // A fresh scope not tied to the activity, so the check keeps running after the activity is
        // gone.
        CoroutineScope(Dispatchers.IO).launch {
            SecuritySDKManager.manager.runLogoutCheck()
        }
    }

    override fun onActivityPaused(activity: Activity) {
        SecurityLogger.logInfo(activity::class.java.simpleName)
        // Any activity pausing cancels all work in the unconfined scope.
        UnconfinedCoroutineScope.cancelAll()
    }

    override fun onActivityResumed(activity: Activity) {
        SecurityLogger.logInfo(activity::class.java.simpleName)

        // Set before the policy check so the check sees the activity being resumed; otherwise a
        // resumed policy or biometric screen would launch the policy screen over itself.
        currentActivityName = activity::class.java.name

        // Skip when a policy, network error or biometric screen is already showing.
        if (SessionPolicies.forSession(SecuritySDKManager.session).isBlockedByPolicy() && !isPolicyOrNetworkError() && !isBiometricActivity()) {
            SecurityScreens.launchPolicyScreen()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        SecurityLogger.logInfo(activity::class.java.simpleName)
    }

    override fun onActivityStarted(activity: Activity) {
        // Also set on start, so the name checks already reflect this activity before it resumes.
        currentActivityName = activity::class.java.name

        // The flag is only ever set here, never cleared, so a window keeps it even if the policy
        // later allows screenshots.
        if (CriticalReporter.isScreenshotBlocked()) activity.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        SecurityLogger.logInfo(activity::class.java.simpleName)
    }

    override fun onActivityStopped(activity: Activity) {
        SecurityLogger.logInfo(activity::class.java.simpleName)
    }
}
