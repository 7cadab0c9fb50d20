/*
 * One policy check row: session, devName, actual versus expected value, severity and nullable
 * passed flag.
 */
package app.security.model

import kotlin.text.trimMargin

data class PolicyResult (
  val id: Long,
  val sessionId: String,
  val devName: String,
  val name: String,
  val description: String,
  val mitigation: String,
  val actual_: String,
  val expected: String,
  val severity: String,
  val passed: Boolean?
) {
  /**
   * trimMargin drops text up to each bar, so id 7 prints as "  id: 7".
   */
  override fun toString(): String = """
  |PolicyResult [
  |  id: $id
  |  sessionId: $sessionId
  |  devName: $devName
  |  name: $name
  |  description: $description
  |  mitigation: $mitigation
  |  actual_: $actual_
  |  expected: $expected
  |  severity: $severity
  |  passed: $passed
  |]
  """.trimMargin()
}
