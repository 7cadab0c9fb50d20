/*
 * Hands creation to the platform SQLite helper and ignores the hook and clearPassphrase, while
 * SQLCipher would zero the passphrase after opening.
 */
package net.sqlcipher.database;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

/**
 * Stand-in for SQLCipher's SupportFactory on the JVM, where SQLCipher's native library does not
 * load: it opens the database with the platform's SQLite instead of SQLCipher's native engine, so
 * the file is not encrypted and the passphrase is kept but not used. Same constructors as
 * SQLCipher 4.5.4's; it takes that class's place on the class path.
 */
public class SupportFactory implements SupportSQLiteOpenHelper.Factory {
  private final byte[] passphrase;

  public SupportFactory(byte[] passphrase) {
    this(passphrase, null);
  }

  public SupportFactory(byte[] passphrase, SQLiteDatabaseHook hook) {
    this(passphrase, hook, true);
  }

  public SupportFactory(byte[] passphrase, SQLiteDatabaseHook hook, boolean clearPassphrase) {
    this.passphrase = passphrase;
  }

  @Override
  public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
    return new FrameworkSQLiteOpenHelperFactory().create(configuration);
  }
}
