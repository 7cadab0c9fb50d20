package com.salesforce.security.core.ui.auth

import security.logging.SecurityLogger
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * An `object` that tracks when a policy check last succeeded.
 */
object RecentPolicyCheck {
    /**
     * 0 means never checked: any current clock time is past 0 + 10 s, so the check reports not
     * recent.
     */
    private var lastCheckMillis: Long = 0
    /**
     * Check if a policy check has been run within the last 10 seconds.
     * @return `true` if a policy check ran within the last 10 seconds, otherwise `false`.
     */
    fun isRecentlyChecked(): Boolean {
        // The window excludes its end: marked at 1000 ms, this is true only while now < 11000 ms.
        val isRecent: Boolean = Instant.now().toEpochMilli() < (lastCheckMillis + TimeUnit.SECONDS.toMillis(10))
        if (isRecent) {
            SecurityLogger.logInfo("Policy check was recently was successful")
        } else {
            SecurityLogger.logInfo("Policy check wasn't recently successful")
        }
        return isRecent
    }

    /**
     * Resets [lastCheckMillis] back to `0`
     */
    fun reset(){
        lastCheckMillis = 0
    }

    /**
     * Marks that a policy check was successful at the time this method is called.
     */
    fun markChecked() {
        lastCheckMillis = Instant.now().toEpochMilli()
    }
}
