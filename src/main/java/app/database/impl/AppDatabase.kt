/*
 * Extension functions on AppDatabase's class that hand the public companion the internal
 * implementation and its schema.
 */
package app.database.impl

import app.database.AppDatabase
import com.squareup.sqldelight.db.SqlDriver
import kotlin.reflect.KClass

fun KClass<AppDatabase>.createSchema(): SqlDriver.Schema = AppDatabaseImpl.AppSchema

fun KClass<AppDatabase>.createDatabase(driver: SqlDriver): AppDatabase = AppDatabaseImpl(driver)
