// Stand-in for SQLCipher's net.sqlcipher.database.SupportFactory, the Room open-helper factory that
// opens an encrypted database. Here it hands on to androidx.sqlite's FrameworkSQLiteOpenHelperFactory,
// so the database opens as plain SQLite; the passphrase, hook and clearPassphrase flag are taken
// and not used.
package net.sqlcipher.database

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportFactory(
    @Suppress("UNUSED_PARAMETER") passphrase: ByteArray,
    @Suppress("UNUSED_PARAMETER") hook: Any?,
    @Suppress("UNUSED_PARAMETER") clearPassphrase: Boolean
) : SupportSQLiteOpenHelper.Factory by FrameworkSQLiteOpenHelperFactory()
