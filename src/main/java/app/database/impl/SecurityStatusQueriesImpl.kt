package app.database.impl

import app.security.model.SecurityStatusQueries
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

/**
 * Implementation of security status related database queries.
 *
 * @param database The main AppDatabase instance
 * @param driver The SQL driver responsible for executing queries
 */
internal class SecurityStatusQueriesImpl(
    private val database: AppDatabaseImpl,
    private val driver: SqlDriver,
) : TransacterImpl(driver), SecurityStatusQueries {

    // List to store active queries for reactive updates
    val queries: MutableList<Query<*>> = copyOnWriteList()
    
    override fun deleteBySessionId(sessionId: String) {
        // The identifier lets the driver cache this prepared statement, and it is also passed to
        // notifyQueries below, so the two values must stay the same.
        driver.execute(
            identifier = -550306553, 
            sql = """DELETE FROM SecurityStatus WHERE id = ?""", 
            parameters = 1
        ) {
            bindString(1, sessionId)
        }
        // Only the queries registered in database.securityStatusQueries are notified after the
        // delete, so observers of those queries re-run; this class's own list is not passed.
        notifyQueries(-550306553) { 
            database.securityStatusQueries.queries
        }
    }
}
