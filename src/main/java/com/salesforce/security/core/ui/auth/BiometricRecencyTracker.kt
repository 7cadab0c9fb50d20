/*
 * Holds the time of the last successful biometric check in process memory and tells whether it
 * falls within the last ten seconds.
 */
package com.salesforce.security.core.ui.auth

import security.logging.SecurityLogger
import java.time.Instant
import java.util.concurrent.TimeUnit

object BiometricRecencyTracker {
    private var lastSuccessTime: Long = 0

    fun isRecentlySuccessful(): Boolean {
        val now: Long = Instant.now().toEpochMilli()
        // The comparison is strict: after a success at 1000 ms, a check at 10500 gives true (11000
        // > 10500), but a check at 11000 gives false.
        val didBiometricRecently = lastSuccessTime + TimeUnit.SECONDS.toMillis(10) > now
        if (didBiometricRecently) {
            SecurityLogger.logInfo("Biometrics recently was successful")
        } else {
            SecurityLogger.logInfo("Biometrics wasn't recently successful")
        }
        return didBiometricRecently
    }

    fun reset() {
        lastSuccessTime = 0
    }

    fun recordSuccess() {
        lastSuccessTime = Instant.now().toEpochMilli()
    }
}
