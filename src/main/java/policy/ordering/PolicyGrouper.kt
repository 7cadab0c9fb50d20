/*
 * Finds the most severe action among failed policy results.
 */
package policy.ordering

import policy.result.PolicyResult
import security.model.LogLevel

private val regex = Regex("""^(?!,$)[\d,.]+$""")

object PolicyGrouper {
fun groupByAction(
    policyResults: List<PolicyResult>
): LogLevel {
    // The failed results are sorted by action before groupBy, which keeps first-seen order, so the
    // last group has the largest action.
    val failedByAction = policyResults.filter { it.passed.not() }.sortedBy { it.action }.groupBy { it.action }.toList()
    // When every result passed, or the list is empty, there is no group and the result falls back
    // to LogLevel.Debug.
    return (failedByAction.lastOrNull()?.first ?: LogLevel.Debug)
}
}
