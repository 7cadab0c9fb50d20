package policy.source

import policy.feed.PolicyFeed
import policy.result.Identifiable

/**
 * Denotes the [PolicyResult]s provider.
 */
interface PolicySource : Identifiable, PolicyFeed
