/*
 * Looks up scan times by session and scanType, and deletes them by session.
 */
package app.security.model

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface ScanTimeQueries : Transacter {
  fun queryScanTimes(sessionId: String, scanType: String): Query<ScanTime>

  fun deleteBySessionId(sessionId: String)
}
