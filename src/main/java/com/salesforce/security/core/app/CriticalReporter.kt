/*
 * Gives Java-callable entry points that read the screenshot block from the current session's
 * policies, start SDK sessions, and forward failure reports to a handler only once one is set.
 */
package com.salesforce.security.core.app

import security.model.FailureType
import policy.result.Identifiable
import policy.result.PolicyResult
import app.session.policy.SessionPolicies

object CriticalReporter {
    private lateinit var criticalReport: (FailureType, List<PolicyResult>) -> Unit

    @JvmStatic
    @Synchronized
    fun isScreenshotBlocked(): Boolean = SessionPolicies.forSession(SecuritySDKManager.session).isScreenshotBlocked()

    /**
     * Without an argument, the current SDK session is started again.
     */
    @JvmOverloads
    @JvmStatic
    fun setSession(session: Identifiable = SecuritySDKManager.session) {
        SecuritySDKManager.startSession(session)
    }

    internal fun report(failureType: FailureType, results: List<PolicyResult>) {
        // Until the handler is initialized, reports are dropped without error.
        if (::criticalReport.isInitialized) criticalReport(failureType, results)
    }
}
