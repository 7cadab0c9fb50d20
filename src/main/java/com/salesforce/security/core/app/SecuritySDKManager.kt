/*
 * Ties app lifecycle events to policy checks on the current session. On pause, the stored results
 * for the session are grouped, and the session is restarted if the group is Critical. On resume,
 * results are validated off the main thread and the biometric screen may be launched. Shared state
 * lives in the companion object, and the lateinit appContext and sessionProvider must be assigned
 * before any member reads them.
 */
package com.salesforce.security.core.app

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.salesforce.security.core.jni.Tools
import com.salesforce.security.core.ui.auth.BiometricRecencyTracker
import com.salesforce.security.core.ui.auth.RecentPolicyCheck
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import security.logging.SecurityLogger
import security.model.LogLevel
import policy.ordering.PolicyGrouper
import policy.result.Identifiable
import policy.result.PolicyResult
import security.scope.IoCoroutineScope
import policy.source.PolicyHost
import policy.source.PolicySource
import app.security.ui.SecurityScreens
import app.validation.runner.ValidationRunner
import app.session.policy.SessionPolicies
import app.storage.session.DatabaseSessionStore

class SecuritySDKManager private constructor() : LifecycleObserver {

    /**
     * Runs once, on the first read of manager, because the constructor is private and the single
     * instance is created lazily.
     */
    init {
        Tools()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onAppPaused() {
        SecurityLogger.logInfo("App paused")
        // Each pause creates a new IO scope, so the check is not bound to any lifecycle owner's
        // scope.
        CoroutineScope(Dispatchers.IO).launch {
            runLogoutCheck()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onAppResumed() {

        SecurityLogger.logInfo("App resumed")
        // The callback runs on the IO scope's thread and reads the session at that moment; it does
        // not use the results list it is given.
        SecuritySDKManager.loadResults {
            if (SessionPolicies.forSession(session).isBiometricChecked()) {
                SecurityScreens.launchBiometricScreen()
            }
        }

    }

    // Logs the user out again when the current session's policies group as critical.
    suspend fun runLogoutCheck() {
        withContext(Dispatchers.IO) {
            // The session is read once, so the grouping and the restart act on the same source
            // even if the feed changes in between.
            val currentSession = session
            val policyGroup = PolicyGrouper.groupByAction(DatabaseSessionStore.loadResults(currentSession))
            if (LogLevel.Critical == policyGroup) {
                SecurityLogger.logInfo("Ensuring  user is logged out")
                startSession(currentSession)
            }
        }

    }

    companion object SdkInstanceProvider {
        @JvmStatic
        val application: Application
            get() {
                return appContext
            }

        lateinit var appContext: Application

        var isInitialized: Boolean = true
        private val INSTANCE: SecuritySDKManager by lazy { SecuritySDKManager() }
        private val validationRunner: ValidationRunner = ValidationRunner()

        val session: PolicySource
            get() {
                return sessionProvider.feed
            }

        @JvmStatic
        val manager: SecuritySDKManager
            get() {
                return INSTANCE
            }

        val lifecycleMonitor by lazy { ActivityLifecycleTracker() }

        private val handlerAppPause = mutableListOf<() -> Unit>()

        fun isSameSession(): Boolean {
            // This is true after startSession has selected the current feed, and false while the
            // feed's id differs from the selected one.
            return sessionProvider.feed.id == sessionProvider.selected.id
        }

        /**
         * The policy screen's footer is hidden only when the session's worst failure is Critical
         * within the same session, as the footer presenter decides.
         */
        fun shouldShowFooter(): Boolean {
            // With a different session this is true whatever the results are; it is false only
            // when the ids match and the group is Critical.
            return !(isSameSession() &&
                    PolicyGrouper.groupByAction(DatabaseSessionStore.loadResults(session)) == LogLevel.Critical)
        }

        @JvmStatic
        @JvmOverloads
        fun startSession(session: Identifiable = SdkInstanceProvider.session) {
            RecentPolicyCheck.reset()
            BiometricRecencyTracker.reset()
            DatabaseSessionStore.clearSession(session)
            sessionProvider.selected = session
        }

        @JvmStatic
        @JvmOverloads
        fun loadResults(results: (List<PolicyResult>) -> Unit ) {
            CoroutineScope(IoCoroutineScope.coroutineContext).launch {
                   // Cleanup finishes before validation starts, since both run in order inside the
                   // same coroutine.
                   DatabaseSessionStore.cleanupDatabases()
                results(validationRunner.validate(persistSession()))
            }
        }

        @JvmStatic
        @JvmOverloads
        fun persistSession(session: PolicySource = SdkInstanceProvider.session) : PolicySource {
            // Returns the same object it was given, after passing it to the screens.
            SecurityScreens.passThrough(session)
            return session
        }

        lateinit var sessionProvider : PolicyHost

    }

}
