/*
 * Deletes all Policies rows for a session through the shared driver, then notifies the listeners
 * in the database's policiesQueries.queryList.
 */
package app.database.impl

import app.security.model.PolicyDataQueries
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

internal class PoliciesQueriesImpl(
private val database: AppDatabaseImpl,
private val driver: SqlDriver
) : TransacterImpl(driver), PolicyDataQueries {
internal val queryList = copyOnWriteList()

override fun deleteBySessionId(sessionId: String) {
// Index 1 fills the single placeholder. A sessionId that matches no rows deletes nothing, but the
// listeners below are still notified.
driver.execute(533119817, """DELETE FROM Policies WHERE sessionId = ?""", 1) {
bindString(1, sessionId)
}
notifyQueries(533119817) { database.policiesQueries.queryList }
}
}
