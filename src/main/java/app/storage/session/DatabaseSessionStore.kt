/*
 * Persists per-session policy results, scan times and related rows in a local SQL database, and
 * keeps one extra string per session in shared preferences. The database is opened lazily on first
 * use through getDatabase. Once the SDK manager reports it is initialized, the file is opened
 * encrypted with a passphrase from enKey; before that it is opened plain under the same name.
 * cleanupDatabases probes the database and rebuilds it if the probe throws. saveResult writes
 * results as an insert-or-update keyed by session id and devName, and loadResults and getResult
 * read them back.
 */
package app.storage.session

import android.content.Context
import android.content.SharedPreferences
import com.salesforce.security.core.app.SecuritySDKManager
import com.squareup.sqldelight.android.AndroidSqliteDriver
import com.squareup.sqldelight.db.SqlDriver
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SupportFactory
import security.logging.SecurityLogger
import security.model.LogLevel
import policy.result.Identifiable
import policy.result.PolicyResult
import app.database.AppDatabase
import app.security.model.CacheTimeSource
import app.security.model.ScanTime
import sdk.security.core.encryption.StringCipher

object DatabaseSessionStore : SessionStore {
    /**
     * Must be assigned before anything opens the database or writes a value while the SDK is
     * initialized; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var enKey: String

    /**
     * Created on first use
     */
    private lateinit var dbstorage: AppDatabase

    /** The driver under dbstorage, closed before cleanupDatabases deletes its file. */
    private var openDriver: SqlDriver? = null

    /** Holds one value per session */
    private val preferences: SharedPreferences =
        SecuritySDKManager.appContext.getSharedPreferences("a", Context.MODE_PRIVATE)

    /**
     * Opens the database once and returns the same instance afterwards; apart from this check,
     * only cleanupDatabases assigns dbstorage.
     */
    private fun getDatabase(): AppDatabase {
        if (!::dbstorage.isInitialized) {
            dbstorage = openDatabase()
        }
        return dbstorage
    }


    private fun openDatabase(): AppDatabase {
        val driver = if (!SecuritySDKManager.isInitialized) {
            AndroidSqliteDriver(
                AppDatabase.getSchema(),
                SecuritySDKManager.appContext,
                "com.salesforce.ssdk"
            )
        } else {
            SecurityLogger.logInfo("Connecting to database")
            // SQLCipher turns the key characters into passphrase bytes; the support factory makes
            // the driver open the file encrypted, kept in the no-backup directory.
            val passphrase = SQLiteDatabase.getBytes(enKey.toCharArray())

            val factory = SupportFactory(passphrase)

            AndroidSqliteDriver(
                AppDatabase.getSchema(),
                SecuritySDKManager.appContext,
                "com.salesforce.ssdk",
                factory,
                useNoBackupDirectory = true
            )
        }
        // Kept so cleanupDatabases can close this connection before deleting the file under it.
        openDriver = driver
        return AppDatabase.newInstance(driver)
    }

    private fun saveValue(session: Identifiable, value: String) {
        return putValue(session, value)
    }

    /**
     * Stores the value for the session, encrypted once the SDK is initialized.
     */
    private fun putValue(session: Identifiable, value: String) {
        var encryptedValue = value
        if (SecuritySDKManager.isInitialized) {
            // Values written before initialization stay in plain text, so enKey is only needed
            // after initialization.
            encryptedValue = StringCipher.encrypt(encryptedValue, enKey)
        }
        preferences.edit().putString(session.id, encryptedValue).apply()
    }

    suspend fun cleanupDatabases() {
        // Touch the database so that a corrupt one is detected
        try {
            // Any Throwable from this read, including one raised while opening the database, sends
            // control to the rebuild below.
            getScanTime(SecuritySDKManager.session, CacheTimeSource.Unknown)
        } catch(e: Throwable) {
            SecurityLogger.logErrorWithThrowable("Database was corrupt", e)
            // Close and delete the old one
            openDriver?.close()
            // The driver was closed first so no connection is left on the file while it is
            // deleted; the new database reuses the name with the current encryption choice.
            SecuritySDKManager.appContext.deleteDatabase("com.salesforce.ssdk")
            // and create a new database
            dbstorage = openDatabase()
        }

        // Then clean up any old databases
        try {
            val dblist = SecuritySDKManager.appContext.databaseList()
            for (file in dblist) {
                // Only files with this prefix are removed; an error here ends the loop and is
                // logged, not rethrown.
                if (file.startsWith("ssdkDb_")) {
                    SecuritySDKManager.appContext.deleteDatabase(file)
                }
            }
        } catch(e: Throwable) {
            SecurityLogger.logInfo("Error clearing old db")
        }
    }

    /**
     * Clear a specific session
     */
    fun clearSession(session: Identifiable) {
        SecurityLogger.logInfo("Clearing db for ${session.id}")

        val db = getDatabase()

        // Begin a transaction because these need to happen together
        db.transaction {
            // All six tables are cleared for the session id in one transaction, so the deletes
            // take effect together or not at all.
            db.graceTimeQueries.deleteBySessionId(session.id)
            db.policiesQueries.deleteBySessionId(session.id)
            db.lookoutQueries.deleteBySessionId(session.id)
            db.scanTimeQueries.deleteBySessionId(session.id)
            db.policyResultQueries.deleteBySessionId(session.id)
            db.securityStatusQueries.deleteBySessionId(session.id)
        }
        // This preference write happens after the transaction and is not part of it.
        saveValue(session, "")
    }

    /**
     * Load all stored policy results of a session
     */
    fun loadResults(session: Identifiable): List<PolicyResult> {
        val policyQueries = getDatabase().policyResultQueries
        val query = policyQueries.queryPolicyResultsBySession(session.id)

        val list = query.executeAsList()

        val result = mutableListOf<PolicyResult>()

        for (entry in list) {
            // A null passed column reads as false. Severity must hold a LogLevel constant name,
            // because valueOf throws otherwise; saveResult stores action.name, so rows it wrote
            // map back.
            result.add(
                PolicyResult(
                    devName=entry.devName,
                    name=entry.name,
                    description = entry.description,
                    mitigation=entry.mitigation,
                    passed=entry.passed ?: false,
                    actual=entry.actual_,
                    expected=entry.expected,
                    action= LogLevel.valueOf(entry.severity)
                )
            )
        }

        return result
    }

    /**
     * Save a policy result for a specific session
     */
    fun saveResult(session: Identifiable, policyResult: PolicyResult) {
        val queries = getDatabase().policyResultQueries
        // Lookup and write run in one transaction, so saving the same session and devName again
        // updates the existing row instead of adding another.
        queries.transaction {
            // Look up a stored result of the same policy so it can be updated
            val result = queries.queryPolicyResultsBySessionAndName(
                session.id, policyResult.devName
            ).executeAsOneOrNull()

            // An update changes only actual and passed; the other columns keep their first saved
            // values. For example, saving PolicyRegistry.failedPolicy over a stored passedPolicy
            // sets actual to "false" and passed to false, but keeps the first name and mitigation.
            if (result != null) {
                SecurityLogger.logInfo("Updating ${policyResult.devName} from ${result.passed} to ${policyResult.passed}")
                // Update the stored result
                queries.updatePassedAt(actual_=policyResult.actual, passed=policyResult.passed, id=result.id)
            } else {
                SecurityLogger.logInfo("Inserting ${policyResult.devName} as ${policyResult.passed}")
                // Insert the policy results in the database
                queries.insertPolicyResult(
                    sessionId=session.id,
                    devName=policyResult.devName,
                    name=policyResult.name,
                    description=policyResult.description,
                    mitigation=policyResult.mitigation,
                    actual_=policyResult.actual,
                    expected=policyResult.expected,
                    severity=policyResult.action.name,
                    passed=policyResult.passed
                )
            }
        }
    }

    fun getResult(session: Identifiable, devName: String) : PolicyResult? {
        val policyQuery = getDatabase().policyResultQueries.queryPolicyResultsBySessionAndName(
            session.id, devName
        )
        // executeAsOneOrNull gives null when no row matches and throws if more than one does; a
        // row is mapped the same way as in loadResults.
        val result = policyQuery.executeAsOneOrNull()

        if (result != null) {
            return PolicyResult(
                devName=result.devName,
                name=result.name,
                description=result.description,
                mitigation=result.mitigation,
                passed=result.passed ?: false,
                actual=result.actual_,
                expected=result.expected,
                action=LogLevel.valueOf(result.severity)
            )
        }
        return null
    }

    /**
     * Returns the stored scan time of the given type, or an empty one
     * when none is stored.
     */
    fun getScanTime(session: Identifiable, type: CacheTimeSource): ScanTime {
        // The fallback carries the Unknown type name whatever type was asked for, and it is not
        // stored.
        return getDatabase().scanTimeQueries.queryScanTimes(session.id, type.name).executeAsOneOrNull()
            ?: ScanTime(0, session.id, CacheTimeSource.Unknown.name, 0)

    }

}
