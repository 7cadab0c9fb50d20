/*
 * One recorded scan time per session and scanType; toString lists each field on its own line.
 */
package app.security.model

import kotlin.text.trimMargin

data class ScanTime (
  val id: Long,
  val sessionId: String,
  val scanType: String,
  val scanTime: Long
) {
  override fun toString(): String = """
  |ScanTime [
  |  id: $id
  |  sessionId: $sessionId
  |  scanType: $scanType
  |  scanTime: $scanTime
  |]
  """.trimMargin()
}
