/*
 * Deletes all LookoutStatus rows for a session through the shared driver, then notifies the
 * listeners in the database's lookoutQueries.queryList.
 */
package app.database.impl

import app.security.model.ScanDataQueries
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

internal class LookoutQueriesImpl(
private val database: AppDatabaseImpl,
private val driver: SqlDriver
) : TransacterImpl(driver), ScanDataQueries {
internal val queryList = copyOnWriteList()

override fun deleteBySessionId(sessionId: String) {
driver.execute(-67416704, """DELETE FROM LookoutStatus WHERE sessionId = ?""",
1) {
bindString(1, sessionId)
}
// Only queryList is notified here. This class keeps no observedQueries list, unlike the grace-time
// queries.
notifyQueries(-67416704) { database.lookoutQueries.queryList }
}
}
