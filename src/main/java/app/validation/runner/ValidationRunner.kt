/*
 * Runs one policy validation at a time in the source's coroutine context, polling the running flag
 * every 150 ms. A caller that had to wait returns the stored results instead of fetching; a null
 * fetch becomes an empty list.
 */
package app.validation.runner

import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import security.logging.SecurityLogger
import policy.result.PolicyResult
import policy.source.PolicySource
import app.storage.session.DatabaseSessionStore

class ValidationRunner {
    private var running = false

    suspend fun validate(source: PolicySource): List<PolicyResult> {
        var waited = false

        return withContext(source.scope.coroutineContext) {
            while (running) {
                SecurityLogger.logInfo("Run active, delaying")
                waited = true
                delay(150)
            }

            SecurityLogger.logInfo("Launching new validation")

            running = true
            try {
                if (waited) {
                    // another validation ran meanwhile, so reuse its stored results
                    DatabaseSessionStore.loadResults(source)
                } else {
                    source.fetchResults() ?: emptyList()
                }
            } finally {
                // Cleared in finally so a throwing fetch or load doesn't leave later callers
                // waiting forever.
                running = false
            }
        }
    }
}
