// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (its native library loads only on
// a device). Only getBytes, which turns the passphrase into key bytes, is used by the library.
package net.sqlcipher.database

object SQLiteDatabase {
    /** The passphrase characters as UTF-8 bytes. */
    @JvmStatic
    fun getBytes(data: CharArray): ByteArray {
        return String(data).toByteArray(Charsets.UTF_8)
    }
}
