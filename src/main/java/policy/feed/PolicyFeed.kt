package policy.feed

import kotlinx.coroutines.CoroutineScope
import policy.result.PolicyResult

/**
 * Denotes the base interface for any [PolicyResult]s delivery.
 */
interface PolicyFeed {
    /**
     * Returns null or a list; suspend, so call from a coroutine.
     */
    suspend fun fetchResults(): List<PolicyResult>?
    val scope: CoroutineScope
}
