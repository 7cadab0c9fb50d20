package policy.source

import policy.result.Identifiable

/**
 * Denotes keeper and selector for the [PolicySource] being used.
 */
interface PolicyHost {

    val feed: PolicySource

    /**
     * Mutable selection, unlike the feed above, which is read-only.
     */
    var selected: Identifiable

}
