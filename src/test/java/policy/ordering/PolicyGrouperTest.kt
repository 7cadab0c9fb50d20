/*
 * Checks that PolicyGrouper.groupByAction looks only at failed results and returns the highest
 * LogLevel among them. When nothing failed it returns Debug, even if a passed result is Critical.
 */
package policy.ordering

import org.junit.Assert.assertEquals
import org.junit.Test
import policy.result.PolicyResult
import security.model.LogLevel

class PolicyGrouperTest {

    /**
     * The id joins the action and the pass flag, so each result built in one list has its own id.
     */
    private fun result(passed: Boolean, action: LogLevel) =
        PolicyResult("dev.$action.$passed", "n", "d", "m", passed, "a", "e", action)

    @Test
    fun groupsAsTheHighestLevelAmongFailedResults() {
        assertEquals(
            LogLevel.Error,
            PolicyGrouper.groupByAction(
                listOf(result(false, LogLevel.Warn), result(true, LogLevel.Critical), result(false, LogLevel.Error))
            )
        )
        assertEquals(LogLevel.Debug, PolicyGrouper.groupByAction(listOf(result(true, LogLevel.Critical))))
    }
}
