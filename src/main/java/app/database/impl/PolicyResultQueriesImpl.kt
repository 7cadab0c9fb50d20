/*
 * Reads and writes rows of the PolicyResult table through a SQLDelight driver. Each read creates a
 * SessionQuery or DevNameQuery that binds its filter arguments, runs a SELECT ordered by id, and
 * turns every cursor row into a PolicyResult or another type through a mapper. Insert, update and
 * delete each run one fixed statement, then notify both listener lists so every live read of the
 * table re-runs. The Boolean passed is written as 1, 0 or NULL and read back by comparing with 1.
 */
package app.database.impl

import app.security.model.PolicyResult
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

/**
 * Query holder for the PolicyResult table. Reads are returned as live Query objects that register
 * in one of the two listener lists below.
 */
internal class PolicyResultQueriesImpl(
  private val database: AppDatabaseImpl,
  private val driver: SqlDriver,
) : TransacterImpl(driver),
    app.security.model.PolicyResultQueries {
  /**
   * Copy-on-write, so a query can register or unregister while a notification is iterating the
   * list without a concurrent-modification failure.
   */
  internal val devNameQueries: MutableList<Query<*>> = copyOnWriteList()

  /**
   * SessionQuery instances are built on this list and DevNameQuery instances on devNameQueries;
   * every write in this class notifies both.
   */
  internal val sessionQueries: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Builds PolicyResult from the ten mapped values in the order the generic overload passes them;
   * sessionId_ is named apart so the lambda does not shadow the sessionId parameter.
   */
  public override fun queryPolicyResultsBySession(sessionId: String): Query<PolicyResult> =
      queryPolicyResultsBySession(sessionId) { id_, sessionId_, devName, name, description,
          mitigation, actual, expected, severity, passed ->
    PolicyResult(
        id_,
        sessionId_,
        devName,
        name,
        description,
        mitigation,
        actual,
        expected,
        severity,
        passed
    )
  }

  /**
   * Cursor indices 0..9 follow the table's column order under SELECT *, so reordering columns
   * breaks this mapping. Each !! throws if a stored value is NULL. passed is three-state: 1 gives
   * true, any other number gives false, NULL gives null.
   */
  public fun <T : Any> queryPolicyResultsBySession(sessionId: String,
      mapper: (
    id: Long,
    sessionId: String,
    devName: String,
    name: String,
    description: String,
    mitigation: String,
    actual: String,
    expected: String,
    severity: String,
    passed: Boolean?,
  ) -> T): Query<T> = SessionQuery(sessionId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)?.let { it == 1L }
    )
  }

  /**
   * Same PolicyResult construction as the session-only read; devName_ keeps the lambda from
   * shadowing the devName argument.
   */
  public override fun queryPolicyResultsBySessionAndName(sessionId: String, devName: String):
      Query<PolicyResult> = queryPolicyResultsBySessionAndName(sessionId, devName) { id_,
      sessionId_, devName_, name, description, mitigation, actual, expected, severity, passed ->
    PolicyResult(
        id_,
        sessionId_,
        devName_,
        name,
        description,
        mitigation,
        actual,
        expected,
        severity,
        passed
    )
  }

  /**
   * Same column mapping as the session-only read, further narrowed to one devName.
   */
  public fun <T : Any> queryPolicyResultsBySessionAndName(
    sessionId: String,
    devName: String,
    mapper: (
      id: Long,
      sessionId: String,
      devName: String,
      name: String,
      description: String,
      mitigation: String,
      actual: String,
      expected: String,
      severity: String,
      passed: Boolean?,
    ) -> T
  ): Query<T> = DevNameQuery(sessionId, devName) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)?.let { it == 1L }
    )
  }

  /**
   * id is not in the column list, so the inserted row gets whatever id the table assigns, and both
   * reads order by that id.
   */
  public override fun insertPolicyResult(
    sessionId: String,
    devName: String,
    name: String,
    description: String,
    mitigation: String,
    actual_: String,
    expected: String,
    severity: String,
    passed: Boolean?,
  ) {
    // The integer is the statement's cache key. The same value is passed to notifyQueries, and it
    // must differ from every other statement's key.
    driver.execute(-394575769,
        """
    |INSERT INTO PolicyResult(
    |        sessionId,
    |        devName,
    |        name,
    |        description,
    |        mitigation,
    |        actual,
    |        expected,
    |        severity,
    |        passed
    |  )
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 9) {
          // Bind positions start at 1 and follow the column list above, while the read mappers use
          // cursor positions from 0: sessionId binds at 1 and also reads back at 1, but only
          // because id takes cursor position 0.
          bindString(1, sessionId)
          bindString(2, devName)
          bindString(3, name)
          bindString(4, description)
          bindString(5, mitigation)
          bindString(6, actual_)
          bindString(7, expected)
          bindString(8, severity)
          // Stores the Boolean as an integer: true becomes 1, false becomes 0, and null stays SQL
          // NULL so "not evaluated" stays distinct from "failed".
          bindLong(9, passed?.let { if (it) 1L else 0L })
        }
    // Both lists are notified because a new row can enter a session-wide read and a per-devName
    // read alike; the lists are fetched through the shared database object when the notification
    // runs.
    notifyQueries(-394575769, {database.policyResultQueries.sessionQueries + database.policyResultQueries.devNameQueries})
  }

  /**
   * Only actual and passed change. An id that matches no row changes nothing and does not throw.
   */
  public override fun updatePassedAt(
    actual_: String,
    passed: Boolean?,
    id: Long,
  ) {
    // A cache key of its own, distinct from the insert's -394575769 and the delete's 832116810, so
    // each statement is cached under its own key.
    driver.execute(-2088899977,
        """UPDATE PolicyResult SET actual = ?, passed = ? WHERE id = ?""", 3) {
          bindString(1, actual_)
          // Same Boolean encoding as the insert: false writes 0, which reads back as false, and
          // null writes NULL, which reads back as null.
          bindLong(2, passed?.let { if (it) 1L else 0L })
          bindLong(3, id)
        }
    // An update can change rows of any session and devName, so both lists are notified, even when
    // no row matched the id.
    notifyQueries(-2088899977, {database.policyResultQueries.sessionQueries + database.policyResultQueries.devNameQueries})
  }

  /**
   * Removes every result of the session across all devName values.
   */
  public override fun deleteBySessionId(sessionId: String) {
    // The one bound argument fills the one placeholder; a sessionId with no rows deletes nothing.
    driver.execute(832116810, """DELETE FROM PolicyResult WHERE sessionId = ?""", 1) {
          bindString(1, sessionId)
        }
    notifyQueries(832116810, {database.policyResultQueries.sessionQueries + database.policyResultQueries.devNameQueries})
  }

  /**
   * Query is given devNameQueries, the list that writes notify, so listeners on this query hear
   * about every write to the table.
   */
  private inner class DevNameQuery<out T : Any>(
    private val sessionId: String,
    private val devName: String,
    mapper: (com.squareup.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(devNameQueries, mapper) {
    /**
     * ORDER BY id keeps row order stable between runs for the same arguments.
     */
    override fun execute(): SqlCursor = driver.executeQuery(-1673876223,
        """SELECT * FROM PolicyResult WHERE sessionId = ? AND devName = ? ORDER BY id""", 2)
        {
      // Arguments bind in placeholder order: sessionId fills the first ?, devName the second;
      // swapping them would compare sessionId against the devName value.
      bindString(1, sessionId)
      bindString(2, devName)
    }

    /**
     * This label is what string conversion of the query returns, for example when it is logged.
     */
    override fun toString(): String = "PolicyResult.sq:queryPolicyResultsBySessionAndName"
  }

  private inner class SessionQuery<out T : Any>(
    private val sessionId: String,
    mapper: (com.squareup.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(sessionQueries, mapper) {
    /**
     * Unlike DevNameQuery it filters on sessionId alone, so it returns every devName's rows for
     * the session, ordered by id.
     */
    override fun execute(): SqlCursor = driver.executeQuery(-740059207,
        """SELECT * FROM PolicyResult WHERE sessionId = ? ORDER BY id""", 1) {
      bindString(1, sessionId)
    }

    override fun toString(): String = "PolicyResult.sq:queryPolicyResultsBySession"
  }
}
