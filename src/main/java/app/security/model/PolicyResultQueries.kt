package app.security.model

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface PolicyResultQueries : Transacter {
  /**
   * The returned Query runs nothing until it is executed, and it must match both the session and
   * the devName.
   */
  fun queryPolicyResultsBySessionAndName(sessionId: String, devName: String): Query<PolicyResult>

  fun deleteBySessionId(sessionId: String)

  /**
   * passed may be set back to null, not just true or false.
   */
  fun updatePassedAt(actual_: String, passed: Boolean?, id: Long)

  fun insertPolicyResult(
    sessionId: String,
    devName: String,
    name: String,
    description: String,
    mitigation: String,
    actual_: String,
    expected: String,
    severity: String,
    passed: Boolean?
  )

  fun queryPolicyResultsBySession(sessionId: String): Query<PolicyResult>
}
