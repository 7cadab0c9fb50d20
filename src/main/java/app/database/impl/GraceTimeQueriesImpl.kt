/*
 * Deletes all GraceTime rows for a session through the shared driver. It then notifies the
 * listeners in both queryList and observedQueries on the database's graceTimeQueries.
 */
package app.database.impl

import app.security.model.SessionDataQueries
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

internal class GraceTimeQueriesImpl(
private val database: AppDatabaseImpl,
private val driver: SqlDriver
) : TransacterImpl(driver), SessionDataQueries {
internal val queryList = copyOnWriteList()
internal val observedQueries = copyOnWriteList()

override fun deleteBySessionId(sessionId: String) {
// The same identifier goes to execute and to notifyQueries. The one placeholder is bound at index
// 1.
driver.execute(-479155332, """DELETE FROM GraceTime WHERE sessionId = ?""", 1) {
bindString(1, sessionId)
}
notifyQueries(-479155332) { database.graceTimeQueries.queryList + database.graceTimeQueries.observedQueries }
}
}
