/*
 * Declares the database facade: callers build an instance from a SqlDriver with newInstance and
 * create its tables from getSchema. It extends Transacter, so calls on several query objects can
 * share one transaction.
 */
package app.database

import app.database.impl.createDatabase
import app.database.impl.createSchema
import app.security.model.PolicyDataQueries
import app.security.model.PolicyResultQueries
import app.security.model.ScanDataQueries
import app.security.model.ScanTimeQueries
import app.security.model.SecurityStatusQueries
import app.security.model.SessionDataQueries
import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.db.SqlDriver

interface AppDatabase : Transacter {

    companion object {

        /**
         * Delegates to an extension in the impl package, so the concrete AppDatabaseImpl can stay
         * internal while callers only see this interface.
         */
        fun newInstance(
            driver: SqlDriver
        ): AppDatabase = AppDatabase::class.createDatabase(driver)

        fun getSchema(): SqlDriver.Schema = AppDatabase::class.createSchema()
    }

    val scanTimeQueries: ScanTimeQueries

    val graceTimeQueries: SessionDataQueries

    val lookoutQueries: ScanDataQueries

    val policiesQueries: PolicyDataQueries

    val securityStatusQueries: SecurityStatusQueries

    val policyResultQueries: PolicyResultQueries
}
