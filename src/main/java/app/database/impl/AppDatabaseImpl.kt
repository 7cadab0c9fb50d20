/*
 * Holds the concrete database and its schema. Every query object gets this instance and the same
 * driver. When one of them writes, it reads the listener lists from the database's own query
 * properties and notifies them. AppSchema creates seven tables at version 1. The GraceTime,
 * LookoutStatus and Policies tables point at SecurityStatus with cascading deletes.
 */
package app.database.impl

import app.database.AppDatabase
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver

internal class AppDatabaseImpl(
    driver: SqlDriver
) : TransacterImpl(driver),
    AppDatabase {

    /**
     * These are set in declaration order during construction. The shown impls only keep the
     * reference; they read database.xxxQueries inside their notify lambdas, which run after
     * construction has finished.
     */
    override val graceTimeQueries: GraceTimeQueriesImpl = GraceTimeQueriesImpl(this, driver)

    override val lookoutQueries: LookoutQueriesImpl = LookoutQueriesImpl(this, driver)

    override val policiesQueries: PoliciesQueriesImpl = PoliciesQueriesImpl(this, driver)

    override val policyResultQueries: PolicyResultQueriesImpl = PolicyResultQueriesImpl(this, driver)

    override val scanTimeQueries: ScanTimeQueriesImpl = ScanTimeQueriesImpl(this, driver)

    override val securityStatusQueries: SecurityStatusQueriesImpl =
        SecurityStatusQueriesImpl(this, driver)

    /**
     * Reports version 1. The driver calls create when it opens a database that has no tables yet.
     */
    object AppSchema : SqlDriver.Schema {

        override val version: Int
            get() = 1

        override fun create(driver: SqlDriver) {
            // A null identifier keeps the driver from caching this statement, and 0 means it binds
            // no parameters. Each CREATE runs once, as a separate statement.
            driver.execute(
                null,
                """
                |CREATE TABLE DeviceLocation (
                |    timestamp INTEGER NOT NULL
                |)
                """.trimMargin(),
                0
            )
            // sessionId may be null and has no default. ON DELETE CASCADE removes a session's
            // GraceTime rows when its SecurityStatus row is deleted, but only if the connection
            // has SQLite foreign keys turned on.
            driver.execute(
                null,
                """
                |CREATE TABLE GraceTime (
                |    sessionId TEXT,
                |    time INTEGER NOT NULL DEFAULT 0,
                |    FOREIGN KEY(`sessionId`) REFERENCES `SecurityStatus`(`id`) ON DELETE CASCADE
                |)
                """.trimMargin(),
                0
            )
            driver.execute(
                null,
                """
                |CREATE TABLE LookoutStatus (
                |    sessionId TEXT,
                |    status INTEGER NOT NULL,
                |    scanners TEXT NOT NULL,
                |    additional TEXT NOT NULL,
                |    descriptions TEXT NOT NULL,
                |    mitigations TEXT NOT NULL,
                |    event TEXT NOT NULL,
                |    FOREIGN KEY(`sessionId`) REFERENCES `SecurityStatus`(`id`) ON DELETE CASCADE
                |)
                """.trimMargin(),
                0
            )
            driver.execute(
                null,
                """
                |CREATE TABLE Policies (
                |    sessionId TEXT,
                |    devName TEXT NOT NULL,
                |    name TEXT NOT NULL,
                |    description TEXT NOT NULL,
                |    mitigation TEXT NOT NULL,
                |    pass INTEGER NOT NULL,
                |    actual TEXT NOT NULL,
                |    expected TEXT NOT NULL,
                |    action TEXT NOT NULL,
                |    FOREIGN KEY(`sessionId`) REFERENCES `SecurityStatus`(`id`) ON DELETE CASCADE
                |)
                """.trimMargin(),
                0
            )
            // This table has no foreign key, so its rows outlive the deletion of their
            // SecurityStatus row. Its id is assigned automatically on insert. passed may be null.
            driver.execute(
                null,
                """
                |CREATE TABLE PolicyResult (
                |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
                |    sessionId TEXT NOT NULL,
                |    devName TEXT NOT NULL,
                |    name TEXT NOT NULL,
                |    description TEXT NOT NULL,
                |    mitigation TEXT NOT NULL,
                |    actual TEXT NOT NULL,
                |    expected TEXT NOT NULL,
                |    severity TEXT NOT NULL,
                |    passed INTEGER
                |)
                """.trimMargin(),
                0
            )
            driver.execute(
                null,
                """
                |CREATE TABLE ScanTime (
                |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
                |    sessionId TEXT NOT NULL,
                |    scanType TEXT NOT NULL,
                |    scanTime INTEGER NOT NULL
                |)
                """.trimMargin(),
                0
            )
            // SQLite accepts the earlier foreign keys even though this referenced table is created
            // last, because it checks references when rows change, not when tables are created.
            driver.execute(
                null,
                """
                |CREATE TABLE SecurityStatus (
                |    id TEXT NOT NULL,
                |    action TEXT NOT NULL,
                |    status INTEGER NOT NULL,
                |    PRIMARY KEY(`id`)
                |)
                """.trimMargin(),
                0
            )
        }

        override fun migrate(
            driver: SqlDriver,
            oldVersion: Int,
            newVersion: Int
        ) {
        }
    }
}
