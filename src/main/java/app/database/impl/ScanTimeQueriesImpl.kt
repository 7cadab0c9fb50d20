/*
 * Reads ScanTime rows for one session and scan type, and deletes a session's rows, through a
 * SQLDelight driver. A read is a ScanTimeQuery built on the queries list and mapped column by
 * column; deleteBySessionId is the only write here and notifies that list so live reads re-run.
 */
package app.database.impl

import app.security.model.ScanTime
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

/**
 * Query holder for the ScanTime table. Reads register in queries.
 */
internal class ScanTimeQueriesImpl(
  private val database: AppDatabaseImpl,
  private val driver: SqlDriver,
) : TransacterImpl(driver),
    app.security.model.ScanTimeQueries {
  /**
   * ScanTimeQuery is the only query type built on this list.
   */
  internal val queries: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Maps the four columns straight into ScanTime in cursor order.
   */
  public override fun queryScanTimes(sessionId: String, scanType: String): Query<ScanTime> =
      queryScanTimes(sessionId, scanType) { id_, sessionId_, scanType_, scanTime ->
    ScanTime(
        id_,
        sessionId_,
        scanType_,
        scanTime
    )
  }

  /**
   * Indices 0..3 follow the column order under SELECT *. Every column goes through !!, so a stored
   * NULL throws, including in scanTime.
   */
  public fun <T: Any> queryScanTimes(sessionId: String, scanType: String, mapper: (
    id: Long,
    sessionId: String,
    scanType: String,
    scanTime: Long,
  ) -> T): Query<T> = ScanTimeQuery(sessionId, scanType) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * Deletes the session's rows for every scanType, not just one.
   */
  public override fun deleteBySessionId(sessionId: String) {
    driver.execute(1417970543, """DELETE FROM ScanTime WHERE sessionId = ?""", 1) {
          bindString(1, sessionId)
        }
    // A delete for one session notifies every ScanTime read, including reads of other sessions,
    // since the list is not split by session.
    notifyQueries(1417970543, {database.scanTimeQueries.queries})
  }

  private inner class ScanTimeQuery<out T : Any>(
    private val sessionId: String,
    private val scanType: String,
    mapper: (com.squareup.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(queries, mapper) {
    /**
     * There is no ORDER BY, so SQL leaves the row order unspecified. Callers must not rely on it.
     */
    override fun execute(): SqlCursor = driver.executeQuery(-206768634, """SELECT *
    |FROM   ScanTime
    |WHERE  sessionId = ?
    |AND    scanType = ?
    """.trimMargin(), 2) {
      // sessionId fills the first placeholder and scanType the second, matching the WHERE order.
      bindString(1, sessionId)
      bindString(2, scanType)
    }

    override fun toString(): String = "ScanTime.sq:queryScanTimes"
  }
}
