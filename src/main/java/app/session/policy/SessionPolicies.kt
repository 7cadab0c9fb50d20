package app.session.policy

import security.model.LogLevel
import policy.result.Identifiable
import policy.result.PolicyResult
import app.storage.session.DatabaseSessionStore

class SessionPolicies(
    private val session: Identifiable
) {

    companion object SessionPoliciesFactory {
        /**
         * One instance per session, keyed by the session's equals and hashCode; entries are never
         * removed here.
         */
        private val instances = mutableMapOf<Identifiable, SessionPolicies>()

        fun forSession(session: Identifiable): SessionPolicies {
            return instances.getOrPut(session) {
                SessionPolicies(session)
            }
        }
    }

    /**
     * Reads the stored actual value of a policy as a boolean
     */
    private fun checkPolicy(devName: String): Boolean {
        // A missing result, a null actual, or any text other than "true" (case-insensitive) gives
        // false.
        return DatabaseSessionStore.getResult(session, devName)?.actual?.toBoolean() ?: false
    }

    /** Check if a biometric result is stored and did not pass */
    fun hasBiometricFailure(): Boolean {
        val result = DatabaseSessionStore.getResult(session, "mobile.security.check_biometric")
        // No stored biometric result counts as no failure.
        return result != null && !result.passed
    }

    /** Check if the session had any errors or worse */
    fun isBlockedByPolicy() = hasErrors(DatabaseSessionStore.loadResults(session))

    /** Check if the session had any warnings or worse */
    fun hasWarningOrWorse() = hasWarnings(DatabaseSessionStore.loadResults(session))

    /**
     * Check if the session had a single critical failure
     * which was biometric.
     */
    fun hasSingleCriticalFailure(): Boolean {
        // True only when the biometric failure is the single failed result at Error or Critical; a
        // failed biometric plus one failed Critical policy makes two, so false, and so does a
        // biometric failure at Warn beside one failed Critical policy.
        if (!hasBiometricFailure()) return false
        return DatabaseSessionStore.loadResults(session).filter {
            !it.passed && listOf(LogLevel.Error, LogLevel.Critical).contains(it.action)
        }.singleOrNull()?.devName == "mobile.security.check_biometric"
    }

    /**
     * Check if the biometric policy's actual value is true
     */
    fun isBiometricChecked(): Boolean {
        return checkPolicy("mobile.security.check_biometric")
    }

    /**
     * Check if screenshots are blocked
     */
    fun isScreenshotBlocked(): Boolean {
        return checkPolicy("mobile.security.screenshot")
    }

    /**
     * Check if a list of policy results has errors or worse
     */
    fun hasErrors(results: List<PolicyResult>): Boolean {
        return hasResultsAtLevels(results, LogLevel.Error, LogLevel.Critical)
    }

    /**
     * Passed results never count, whatever their level.
     */
    fun hasWarnings(results: List<PolicyResult>): Boolean {
        return hasResultsAtLevels(results, LogLevel.Warn, LogLevel.Error, LogLevel.Critical)
    }

    fun hasResultsAtLevels(
        results: List<PolicyResult>,
        vararg logLevels: LogLevel
    ): Boolean {
        // Empty results or no levels give false.
        return results.filter { result -> !result.passed && logLevels.contains(result.action) }.isNotEmpty()
    }

}
