/*
 * Implements the Room database for the `tracks` and `points` tables. Its open delegate creates the
 * schema on a new file and turns on foreign-key enforcement on each open. It also checks that the
 * tables in the file match the expected columns, keys and indices. The invalidation tracker
 * watches both tables, so `Flow` queries in `TrackDao` re-emit after writes. A single
 * `TrackDao_Impl` is built on first use and shared for the life of the database.
 */
package tj.bus.driver.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("ktlint:standard:filename", "ktlint:standard:class-naming", "UNUSED_ANONYMOUS_PARAMETER")
class AppDatabase_Impl : AppDatabase() {
    /**
     * Kotlin's `lazy` is synchronized by default, so concurrent first calls to `trackDao()` still
     * create only one `TrackDao_Impl`, and it is bound to this database.
     */
    private val _trackDao: Lazy<TrackDao> = lazy {
        TrackDao_Impl(this)
    }

    /**
     * The delegate carries schema version 1 and the identity hash. `createAllTables` writes that
     * same hash into `room_master_table`, so a later open can compare the file against this code.
     */
    override fun createOpenDelegate(): RoomOpenDelegate {
        val _openDelegate =
            object : RoomOpenDelegate(
                1,
                "e437c25273b5b0065cf00931b53c586a",
                "3f8addc6bd8fa1ac4ab1db72be5d23fd"
            ) {
                // Each statement uses `IF NOT EXISTS`, so running them against a file that already
                // has these tables or indices does not raise an error.
                override fun createAllTables(connection: SQLiteConnection) {
                    connection.execSQL(
                        "CREATE TABLE IF NOT EXISTS `tracks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `clientTrackId` TEXT NOT NULL, `routeId` TEXT NOT NULL, `routeLabel` TEXT NOT NULL, `directionId` TEXT NOT NULL, `directionLabel` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `finishedAt` INTEGER, `serverId` TEXT, `finishSynced` INTEGER NOT NULL, `lastError` TEXT)"
                    )
                    // With this unique index, `insertTrack` with a repeated `clientTrackId` breaks
                    // the constraint, and the DAO's `ABORT` strategy makes that insert throw
                    // instead of replacing the row.
                    connection.execSQL(
                        "CREATE UNIQUE INDEX IF NOT EXISTS `index_tracks_clientTrackId` ON `tracks` (`clientTrackId`)"
                    )
                    connection.execSQL(
                        "CREATE TABLE IF NOT EXISTS `points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `trackId` INTEGER NOT NULL, `clientPointId` TEXT NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `accuracy` REAL NOT NULL, `speed` REAL, `bearing` REAL, `altitude` REAL, `recordedAt` INTEGER NOT NULL, `sent` INTEGER NOT NULL, FOREIGN KEY(`trackId`) REFERENCES `tracks`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )"
                    )
                    connection.execSQL(
                        "CREATE UNIQUE INDEX IF NOT EXISTS `index_points_clientPointId` ON `points` (`clientPointId`)"
                    )
                    // The composite index matches DAO filters that test both `trackId` and `sent =
                    // 0`, such as `unsentPoints` and `unsentCount`.
                    connection.execSQL(
                        "CREATE INDEX IF NOT EXISTS `index_points_trackId_sent` ON `points` (`trackId`, `sent`)"
                    )
                    connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                    // `INSERT OR REPLACE` on a fixed id keeps this table at a single row, so
                    // rerunning it overwrites the stored hash rather than adding a second one.
                    connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e437c25273b5b0065cf00931b53c586a')")
                }

                // Only the two entity tables are dropped; `room_master_table` stays in the file.
                override fun dropAllTables(connection: SQLiteConnection) {
                    connection.execSQL("DROP TABLE IF EXISTS `tracks`")
                    connection.execSQL("DROP TABLE IF EXISTS `points`")
                }

                override fun onCreate(connection: SQLiteConnection) {
                }

                override fun onOpen(connection: SQLiteConnection) {
                    connection.execSQL("PRAGMA foreign_keys = ON")
                    // Invalidation tracking must be initialized on the open connection before
                    // `observeActiveTrack`, `observeCounts` or `observePendingAll` can react to
                    // writes.
                    internalInitInvalidationTracker(connection)
                }

                override fun onPreMigrate(connection: SQLiteConnection) {
                    dropFtsSyncTriggers(connection)
                }

                override fun onPostMigrate(connection: SQLiteConnection) {
                }

                // The method builds the expected `TableInfo` for each table and compares it with
                // what `read` finds in the file. It stops at the first mismatch and returns
                // `false` with an expected-versus-found message. Because `tracks` is checked
                // first, a `points` mismatch is reported only when `tracks` matched.
                override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                    val _columnsTracks: MutableMap<String, TableInfo.Column> = mutableMapOf()
                    // Arguments are name, SQL type, not-null flag and primary-key position. `id`
                    // has position 1, and 0 means the column is not part of the key. Example:
                    // `finishedAt` below has not-null `false` because the CREATE statement allows
                    // NULL there.
                    _columnsTracks.put(
                        "id",
                        TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
                    )
                    _columnsTracks.put(
                        "clientTrackId",
                        TableInfo.Column("clientTrackId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                    )
                    _columnsTracks.put(
                        "routeId",
                        TableInfo.Column("routeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                    )
                    _columnsTracks.put(
                        "routeLabel",
                        TableInfo.Column("routeLabel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                    )
                    _columnsTracks.put(
                        "directionId",
                        TableInfo.Column("directionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                    )
                    _columnsTracks.put(
                        "directionLabel",
                        TableInfo.Column("directionLabel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                    )
                    _columnsTracks.put(
                        "startedAt",
                        TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                    )
                    _columnsTracks.put(
                        "finishedAt",
                        TableInfo.Column("finishedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
                    )
                    _columnsTracks.put(
                        "serverId",
                        TableInfo.Column("serverId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
                    )
                    _columnsTracks.put(
                        "finishSynced",
                        TableInfo.Column("finishSynced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                    )
                    _columnsTracks.put(
                        "lastError",
                        TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
                    )
                    // `tracks` declares no foreign keys, so the expected set is empty.
                    val _foreignKeysTracks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                    val _indicesTracks: MutableSet<TableInfo.Index> = mutableSetOf()
                    // The index is expected to be unique, on `clientTrackId` ascending, to match
                    // the CREATE UNIQUE INDEX in `createAllTables`.
                    _indicesTracks.add(
                        TableInfo.Index(
                            "index_tracks_clientTrackId",
                            true,
                            listOf("clientTrackId"),
                            listOf("ASC")
                        )
                    )
                    val _infoTracks: TableInfo = TableInfo(
                        "tracks", _columnsTracks, _foreignKeysTracks,
                        _indicesTracks
                    )
                    // Reads the live definition of `tracks` from the connection, including its
                    // columns, foreign keys and indices.
                    val _existingTracks: TableInfo = read(connection, "tracks")
                    if (!_infoTracks.equals(_existingTracks)) {
                        // The message names the table and its entity class, then prints both
                        // descriptions so the differing part can be spotted.
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            """
                            |tracks(tj.bus.driver.data.db.TrackEntity).
                            | Expected:
                            |""".trimMargin() + _infoTracks + "\n Found:\n" + _existingTracks
                        )
                    }
                    // The `points` columns are built the same way. Here the nullable `speed`,
                    // `bearing` and `altitude` columns carry not-null `false`.
                    val _columnsPoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
                    _columnsPoints.put(
                        "id",
                        TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
                    )
                    _columnsPoints.put(
                        "trackId",
                        TableInfo.Column("trackId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                    )
                    _columnsPoints.put(
                        "clientPointId",
                        TableInfo.Column("clientPointId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                    )
                    _columnsPoints.put(
                        "lat",
                        TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                    )
                    _columnsPoints.put(
                        "lng",
                        TableInfo.Column("lng", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                    )
                    _columnsPoints.put(
                        "accuracy",
                        TableInfo.Column("accuracy", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                    )
                    _columnsPoints.put(
                        "speed",
                        TableInfo.Column("speed", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
                    )
                    _columnsPoints.put(
                        "bearing",
                        TableInfo.Column("bearing", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
                    )
                    _columnsPoints.put(
                        "altitude",
                        TableInfo.Column("altitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
                    )
                    _columnsPoints.put(
                        "recordedAt",
                        TableInfo.Column("recordedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                    )
                    _columnsPoints.put(
                        "sent",
                        TableInfo.Column("sent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                    )
                    val _foreignKeysPoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                    // Arguments are the referenced table, the on-delete action, the on-update
                    // action, the local columns and the referenced columns. They mirror `FOREIGN
                    // KEY(trackId) REFERENCES tracks(id) ON UPDATE NO ACTION ON DELETE CASCADE`.
                    _foreignKeysPoints.add(
                        TableInfo.ForeignKey(
                            "tracks",
                            "CASCADE",
                            "NO ACTION",
                            listOf("trackId"),
                            listOf("id")
                        )
                    )
                    val _indicesPoints: MutableSet<TableInfo.Index> = mutableSetOf()
                    _indicesPoints.add(
                        TableInfo.Index(
                            "index_points_clientPointId",
                            true,
                            listOf("clientPointId"),
                            listOf("ASC")
                        )
                    )
                    // This composite index is non-unique, since many points share the same
                    // `trackId` and `sent` pair.
                    _indicesPoints.add(
                        TableInfo.Index(
                            "index_points_trackId_sent",
                            false,
                            listOf("trackId", "sent"),
                            listOf("ASC", "ASC")
                        )
                    )
                    val _infoPoints: TableInfo = TableInfo(
                        "points", _columnsPoints, _foreignKeysPoints,
                        _indicesPoints
                    )
                    val _existingPoints: TableInfo = read(connection, "points")
                    if (!_infoPoints.equals(_existingPoints)) {
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            """
                            |points(tj.bus.driver.data.db.PointEntity).
                            | Expected:
                            |""".trimMargin() + _infoPoints + "\n" +
                                " Found:\n" + _existingPoints
                        )
                    }
                    // Reached only after both tables matched.
                    return RoomOpenDelegate.ValidationResult(true, null)
                }
            }
        return _openDelegate
    }

    /**
     * There are no shadow tables or views, so only `tracks` and `points` themselves are watched. A
     * write to either one notifies observers of queries on that table.
     */
    override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap = mutableMapOf<String, String>()
        val _viewTables = mutableMapOf<String, Set<String>>()
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "tracks", "points")
    }

    override fun clearAllTables() {
        // Clears rows from both tables. `true` tells `performClear` that the schema has foreign
        // keys, since `points` references `tracks`.
        super.performClear(true, "tracks", "points")
    }

    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap = mutableMapOf<KClass<*>, List<KClass<*>>>()
        // The converter list for `TrackDao` is taken from `TrackDao_Impl`, so it follows whatever
        // that class reports.
        _typeConvertersMap.put(TrackDao::class, TrackDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        // Returns an empty set, so no auto-migration specs are expected when building this
        // database.
        val _autoMigrationSpecsSet = mutableSetOf<KClass<out AutoMigrationSpec>>()
        return _autoMigrationSpecsSet
    }

    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
            AutoMigrationSpec>): List<Migration> {
        // Returns an empty list, so this class adds no automatic migrations.
        val _autoMigrations = mutableListOf<Migration>()
        return _autoMigrations
    }

    /**
     * Returns the same `TrackDao_Impl` on every call, created on the first call.
     */
    override fun trackDao(): TrackDao = _trackDao.value
}
