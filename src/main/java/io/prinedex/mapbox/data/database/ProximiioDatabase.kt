/*
 * Builds the SQLCipher-encrypted Room database at schema version 10, with DAOs for features,
 * floors, styles, amenities, categories, translations, search and wayfinding logs and campuses.
 * The companion keeps one shared instance. getInstance counts each caller. softClose releases one
 * use and closes the database when the count reaches zero, while hardClose closes it at once.
 * Converter turns maps, arrays, GeoJSON geometry, JSON objects, an enum and translation strings
 * into TEXT or INTEGER columns via Gson. Explicit migrations cover versions 4 to 10, and other
 * version changes recreate the database empty.
 */
package io.prinedex.mapbox.data.database

import android.content.Context
import android.util.Log

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.GeometryAdapterFactory
import com.mapbox.geojson.gson.GeoJsonAdapterFactory

import io.prinedex.mapbox.data.model.*
import io.prinedex.mapbox.data.model.Anchor
import io.prinedex.mapbox.data.model.GuidanceTranslation
import io.prinedex.mapbox.library.ProximiioFeatureType

import java.util.concurrent.atomic.AtomicInteger

import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SupportFactory

/**
 * Changing any listed entity's columns needs a version bump plus a matching migration; otherwise
 * the destructive fallback drops existing data.
 */
@Database(
    entities = [
        Feature::class,
        Floor::class,
        Style::class,
        Amenity::class,
        AmenityCategory::class,
        GuidanceTranslation::class,
        SearchLog::class,
        WayfindingLog::class,
        Campus::class,
    ],
    version = 10,
    exportSchema = false
)
/**
 * Without this registration Room could not store the map, array, geometry and enum fields declared
 * on the entities.
 */
@TypeConverters(
    ProximiioDatabase.Converter::class
)
internal abstract class ProximiioDatabase : RoomDatabase() {

    abstract fun featureDao(): FeatureDao

    abstract fun floorDao(): FloorDao

    abstract fun styleDao(): StyleDao

    abstract fun amenityDao(): AmenityDao

    abstract fun amenityCategoryDao(): AmenityCategoryDao

    abstract fun translationDao(): TranslationDao

    abstract fun searchLogDao(): SearchLogDao

    abstract fun wayfindingLogDao(): WayfindingLogDao

    abstract fun campusDao(): CampusDao

    /**
     * Room chooses a method here by parameter and return type, so each from/to pair must be exact
     * inverses for a stored value to read back equal.
     */
    class Converter {
        @TypeConverter
        fun from(value: java.util.HashMap<String, String>): String {
            return Gson().toJson(value)
        }

        @TypeConverter
        fun to(value: String): java.util.HashMap<String, String> {
            // The anonymous TypeToken subclass keeps the generic type at runtime, so Gson builds a
            // HashMap of strings instead of a raw map with guessed value types.
            val type = object : TypeToken<java.util.HashMap<String, String>>() {}.type
            return Gson().fromJson(value, type)
        }

        @TypeConverter
        fun fromDoubleArray(value: Array<Double>): String {
            return Gson().toJson(value)
        }

        @TypeConverter
        fun toDoubleArray(value: String): Array<Double> {
            val type = object : TypeToken<Array<Double>>() {}.type
            return Gson().fromJson(value, type)
        }

        @TypeConverter
        fun fromGeometry(value: Geometry?): String? {
            return value?.toJson()
        }

        @TypeConverter
        fun toGeometry(value: String?): Geometry? {
            // Geometry is abstract, so the two adapter factories let Gson read the GeoJSON "type"
            // field and build the matching concrete class, such as a Point.
            return if (value == null) null else GsonBuilder()
                .registerTypeAdapterFactory(GeoJsonAdapterFactory.create())
                .registerTypeAdapterFactory(GeometryAdapterFactory.create())
                .create().fromJson(value, Geometry::class.java)
        }

        @TypeConverter
        fun jsonObjectToString(value: JsonObject?): String? {
            return value?.toString()
        }

        /**
         * This overload shares its name with the one above, which is legal because the parameter
         * types differ; this one parses TEXT back into a JsonObject.
         */
        @TypeConverter
        fun jsonObjectToString(value: String?): JsonObject? {
            return if (value == null) null else Gson().fromJson(value, JsonObject::class.java)
        }

        @TypeConverter
        fun fromProximiioFeatureType(value: ProximiioFeatureType): Int {
            // Storing the ordinal ties saved rows to declaration order, so reordering or inserting
            // enum constants silently changes the meaning of stored values.
            return value.ordinal
        }

        @TypeConverter
        fun toProximiioFeatureType(value: Int): ProximiioFeatureType {
            // A stored value outside the enum's range throws ArrayIndexOutOfBoundsException, for
            // example 7 when the enum has only five constants.
            return enumValues<ProximiioFeatureType>()[value]
        }

        @TypeConverter
        fun fromQuantityString(value: GuidanceTranslation.QuantityString): String {
            return Gson().toJson(value)
        }

        @TypeConverter
        fun toQuantityString(value: String): GuidanceTranslation.QuantityString {
            return Gson().fromJson(value, GuidanceTranslation.QuantityString::class.java)
        }

        @TypeConverter
        fun fromQuantityStringList(value: Map<String, GuidanceTranslation.QuantityString>): String {
            return Gson().toJson(value)
        }

        @TypeConverter
        fun toQuantityStringList(value: String): Map<String, GuidanceTranslation.QuantityString> {
            val type = object : TypeToken<Map<String, GuidanceTranslation.QuantityString>>() {}.type
            return Gson().fromJson(value, type)
        }

        @TypeConverter
        fun fromStringMap(value: Map<String, String>?): String? {
            return if (value == null) null else Gson().toJson(value)
        }

        @TypeConverter
        fun toStringMap(value: String?): Map<String, String>? {
            return if (value == null) null else {
                val type = object : TypeToken<Map<String, String>>() {}.type
                Gson().fromJson(value, type)
            }
        }

        @TypeConverter
        fun fromAnchors(value: List<Anchor>?): String? {
            return if (value == null) null else Gson().toJson(value)
        }

        @TypeConverter
        fun toAnchor(value: String?): List<Anchor>? {
            return if (value == null) null else {
                val type = object : TypeToken<List<Anchor>>() {}.type
                Gson().fromJson(value, type)
            }
        }

        @TypeConverter
        fun fromLongLatLevelArray(value: List<Array<Number>>): String {
            return Gson().toJson(value)
        }

        @TypeConverter
        fun toLongLatLevelArray(value: String): List<Array<Number>> {
            val type = object : TypeToken<List<List<Double>>>() {}.type
            // Entries are read as doubles and the third is narrowed to Int, e.g. [[10.5,59.9,2.0]]
            // becomes [10.5, 59.9, 2]; an entry with fewer than three numbers throws.
            return Gson().fromJson<List<List<Double>>>(value, type).map { arrayOf(it[0], it[1], it[2].toInt()) }
        }

        @TypeConverter
        fun fromLongLatList(value: List<Array<Double>>?): String? {
            return if (value == null) null else Gson().toJson(value)
        }

        @TypeConverter
        fun toLngLatList(value: String?): List<Array<Double>>? {
            val type = object : TypeToken<List<List<Double>>>() {}.type
            // Only the first two numbers of each entry are kept. A null column reaches Gson as
            // null, which returns null, and the safe call then yields null.
            return Gson().fromJson<List<List<Double>>>(value, type)?.map { arrayOf(it[0], it[1])}
        }
    }

    companion object {
        /**
         * The file name on disk; changing it opens a new empty database and leaves the old file
         * behind.
         */
        private const val DB_NAME = "proximiiomapboxdb"
        private const val PASSPHRASE = "YOUR_DATABASE_PASSPHRASE"
        private var instance: ProximiioDatabase? = null
        /**
         * Counts getInstance calls not yet matched by softClose.
         */
        private var useCounter: AtomicInteger = AtomicInteger(0)

        @JvmStatic
        @Synchronized
        fun getInstance(applicationContext: Context): ProximiioDatabase {
            Log.d("Database", "instancing....")
            // Incremented on every call, even when the instance already exists, so each
            // getInstance must be paired with exactly one softClose.
            useCounter.incrementAndGet()
            if (instance == null) {
                val passphrase = PASSPHRASE.toCharArray()
                // The passphrase bytes make SQLCipher encrypt the file; the null argument means no
                // extra connection hook.
                val factory = SupportFactory(SQLiteDatabase.getBytes(passphrase), null, false)
                instance = Room.databaseBuilder(
                    applicationContext,
                    ProximiioDatabase::class.java,
                    DB_NAME
                )
                    .fallbackToDestructiveMigration()
                    .fallbackToDestructiveMigrationOnDowngrade()
                    .fallbackToDestructiveMigrationFrom(1, 2, 3)
                    .addMigrations(MIGRATION_4_5)
                    .addMigrations(MIGRATION_5_6)
                    .addMigrations(MIGRATION_6_7)
                    .addMigrations(MIGRATION_7_8)
                    .addMigrations(MIGRATION_8_9)
                    .addMigrations(MIGRATION_9_10)
                    .openHelperFactory(factory)
                    .build()
            }
            // Non-null here because it was either assigned just above or kept from an earlier
            // call.
            return instance!!
        }

        @JvmStatic
        @Synchronized
        fun softClose() {
            // With two callers the counter is 2: the first softClose leaves 1 and the database
            // open, and the second reaches 0 and closes it. An extra call going to -1 also closes.
            if (useCounter.decrementAndGet() <= 0) {
                hardClose()
            }
        }

        @JvmStatic
        @Synchronized
        fun hardClose() {
            Log.d("Database", "closing....")
            // Resetting to zero makes the next getInstance start counting from 1. DAOs handed out
            // earlier still point at the closed database.
            useCounter.set(0)
            instance?.close()
            instance = null
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite needs a default when adding a NOT NULL column, and 0 fills every existing
                // row.
                db.execSQL("ALTER TABLE wayfinding_log ADD COLUMN rerouted INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE translation RENAME COLUMN next_step_leave_levelchanger_elevator TO exit_levelchanger_elevator")
                db.execSQL("ALTER TABLE translation RENAME COLUMN next_step_leave_levelchanger_escalator TO exit_levelchanger_escalator")
                db.execSQL("ALTER TABLE translation RENAME COLUMN next_step_leave_levelchanger_stairs TO exit_levelchanger_stairs")
            }
        }

        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE translation ADD COLUMN state_route_osrm_error TEXT NOT NULL DEFAULT 'Unable to reach calculation server, check connection or try later.'")
                // Room checks the migrated schema against the entity, so these columns must match
                // the Campus entity's fields.
                db.execSQL("CREATE TABLE IF NOT EXISTS campus (id TEXT NOT NULL PRIMARY KEY, address TEXT, createdAt TEXT, name TEXT, polygon TEXT, updatedAt TEXT)")

                db.execSQL("ALTER TABLE translation ADD COLUMN update_turn_confirmation TEXT NOT NULL DEFAULT '{{update}}'")
                // These two columns are nullable, unlike the NOT NULL columns above.
                db.execSQL("ALTER TABLE translation ADD COLUMN immediate_waypoint TEXT DEFAULT 'You have reached waypoint {{waypointTitle}}. {{turn}}'")
                db.execSQL("ALTER TABLE translation ADD COLUMN update_waypoint TEXT DEFAULT 'you will reach waypoint {{waypointTitle}}, then {{turn}}'")
            }
        }

        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE translation ADD COLUMN route_ready TEXT NOT NULL DEFAULT 'Route ready, accuracy around {{accuracy}} {{distanceUnit}}.'")
            }
        }

        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Each statement has its own try, so if the column or table already exists, the
                // SQL error is only logged and the following statements still run.
                try {
                    db.execSQL("ALTER TABLE translation ADD COLUMN state_route_osrm_error TEXT NOT NULL DEFAULT 'Unable to reach calculation server, check connection or try later.'")
                } catch(e: Exception) {
                    Log.e("ProximiioDatabase", e.message ?: "Error occurent during database migration")
                    e.printStackTrace()
                }

                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS campus (id TEXT NOT NULL PRIMARY KEY, address TEXT, createdAt TEXT, name TEXT, polygon TEXT, updatedAt TEXT)")
                } catch(e: Exception) {
                    Log.e("ProximiioDatabase", e.message ?: "Error occurent during database migration")
                    e.printStackTrace()
                }


                try {
                    db.execSQL("ALTER TABLE translation ADD COLUMN update_turn_confirmation TEXT NOT NULL DEFAULT '{{update}}'")
                } catch(e: Exception) {
                    Log.e("ProximiioDatabase", e.message ?: "Error occurent during database migration")
                    e.printStackTrace()
                }

            }
        }

        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {

                // Both statements share one try, so if the first fails the second is skipped.
                try {
                    db.execSQL("ALTER TABLE translation ADD COLUMN immediate_waypoint TEXT DEFAULT 'You have reached waypoint {{waypointTitle}}. {{turn}}'")
                    db.execSQL("ALTER TABLE translation ADD COLUMN update_waypoint TEXT DEFAULT 'you will reach waypoint {{waypointTitle}}, then {{turn}}'")
                } catch(e: Exception) {
                    Log.e("ProximiioDatabase", e.message ?: "Error occurent during database migration")
                    e.printStackTrace()
                }

            }
        }
    }
}
