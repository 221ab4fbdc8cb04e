/*
 * Keeps recorded tracks and their GPS points in SQLite through Room, and exposes them as
 * suspending calls and as Flows. Writes go through two insert adapters, one for `tracks` and one
 * for `points`, or through single prepared UPDATE or DELETE statements. Reads prepare a statement,
 * find the columns by name, build `TrackEntity` or `PointEntity` objects, and close the statement
 * in `finally`. The only shared state is `__db`. The Flows re-run their query whenever Room
 * reports a change to the `tracks` or `points` table. Upload progress lives in four columns:
 * `points.sent`, `tracks.serverId`, `tracks.finishSynced` and `tracks.lastError`.
 */
package tj.bus.driver.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Each DAO method gets its own connection from `__db` through `performSuspending` or `createFlow`.
 * The class holds no mutable state beyond the two insert adapters, which are built once per
 * instance and reused for every insert.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "NAME_SHADOWING")
public class TrackDao_Impl(
  private val __db: RoomDatabase,
) : TrackDao {
  /**
   * Inserts one `tracks` row. `INSERT OR ABORT` makes a constraint violation throw instead of
   * replacing or skipping the row. `nullif(?, 0)` turns an id of 0 into NULL, so SQLite assigns a
   * fresh row id. For example, a `TrackEntity` with id 0 gets the next id, while one with id 5 is
   * inserted as 5 and aborts if 5 already exists.
   */
  private val __insertAdapterOfTrackEntity: EntityInsertAdapter<TrackEntity> = object :
      EntityInsertAdapter<TrackEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `tracks` (`id`,`clientTrackId`,`routeId`,`routeLabel`,`directionId`,`directionLabel`,`startedAt`,`finishedAt`,`serverId`,`finishSynced`,`lastError`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

    // The bind positions 1 to 11 must match the column order written in `createQuery`. Reordering
    // either side alone would store values in the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: TrackEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.clientTrackId)
      statement.bindText(3, entity.routeId)
      statement.bindText(4, entity.routeLabel)
      statement.bindText(5, entity.directionId)
      statement.bindText(6, entity.directionLabel)
      statement.bindLong(7, entity.startedAt)
      // The nullable fields are bound as SQL NULL rather than skipped. The readers later test
      // `isNull` on these same columns to get back a Kotlin null.
      val _tmpFinishedAt: Long? = entity.finishedAt
      if (_tmpFinishedAt == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, _tmpFinishedAt)
      }
      val _tmpServerId: String? = entity.serverId
      if (_tmpServerId == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpServerId)
      }
      // The Boolean is stored as the integer 1 or 0. The readers turn it back with `!= 0`, so any
      // nonzero value found in the column reads as true.
      statement.bindLong(10, if (entity.finishSynced) 1L else 0L)
      val _tmpLastError: String? = entity.lastError
      if (_tmpLastError == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpLastError)
      }
    }
  }

  /**
   * Inserts one `points` row with the same `nullif(?, 0)` id rule and abort-on-conflict behaviour
   * as the track adapter. `trackId` is bound as given, and nothing here checks that the track
   * exists.
   */
  private val __insertAdapterOfPointEntity: EntityInsertAdapter<PointEntity> = object :
      EntityInsertAdapter<PointEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `points` (`id`,`trackId`,`clientPointId`,`lat`,`lng`,`accuracy`,`speed`,`bearing`,`altitude`,`recordedAt`,`sent`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: PointEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.trackId)
      statement.bindText(3, entity.clientPointId)
      statement.bindDouble(4, entity.lat)
      statement.bindDouble(5, entity.lng)
      // The Float is widened to Double because SQLite stores it as REAL. The readers narrow it
      // back with `toFloat`, and a Float widened and narrowed again comes back with the same
      // value.
      statement.bindDouble(6, entity.accuracy.toDouble())
      val _tmpSpeed: Float? = entity.speed
      if (_tmpSpeed == null) {
        statement.bindNull(7)
      } else {
        statement.bindDouble(7, _tmpSpeed.toDouble())
      }
      val _tmpBearing: Float? = entity.bearing
      if (_tmpBearing == null) {
        statement.bindNull(8)
      } else {
        statement.bindDouble(8, _tmpBearing.toDouble())
      }
      val _tmpAltitude: Double? = entity.altitude
      if (_tmpAltitude == null) {
        statement.bindNull(9)
      } else {
        statement.bindDouble(9, _tmpAltitude)
      }
      statement.bindLong(10, entity.recordedAt)
      // `sent` starts as whatever the entity carries. `markSent` and `markAllUnsent` are the
      // statements here that change it later.
      statement.bindLong(11, if (entity.sent) 1L else 0L)
    }
  }

  /**
   * Runs as a write (`isReadOnly` is false) inside a transaction. It returns the row id of the
   * inserted row, which for an entity with id 0 is the newly assigned id that callers need as
   * `trackId` for the points.
   */
  public override suspend fun insertTrack(track: TrackEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfTrackEntity.insertAndReturnId(_connection, track)
  }

  /**
   * Returns the row id of the inserted point the same way as `insertTrack`.
   */
  public override suspend fun insertPoint(point: PointEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfPointEntity.insertAndReturnId(_connection, point)
  }

  /**
   * Read-only lookup by primary key, run outside a transaction. It returns null when no row has
   * that id.
   */
  public override suspend fun track(id: Long): TrackEntity? {
    val _sql: String = "SELECT * FROM tracks WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The bind index is 1-based and counts the `?` placeholders from the left of the SQL.
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        // Columns are found by name because of `SELECT *`. If a column is missing or renamed in
        // the schema, this throws when the query runs rather than reading the wrong column.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientTrackId: Int = getColumnIndexOrThrow(_stmt, "clientTrackId")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfRouteLabel: Int = getColumnIndexOrThrow(_stmt, "routeLabel")
        val _columnIndexOfDirectionId: Int = getColumnIndexOrThrow(_stmt, "directionId")
        val _columnIndexOfDirectionLabel: Int = getColumnIndexOrThrow(_stmt, "directionLabel")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfFinishSynced: Int = getColumnIndexOrThrow(_stmt, "finishSynced")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _result: TrackEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpClientTrackId: String
          _tmpClientTrackId = _stmt.getText(_columnIndexOfClientTrackId)
          val _tmpRouteId: String
          _tmpRouteId = _stmt.getText(_columnIndexOfRouteId)
          val _tmpRouteLabel: String
          _tmpRouteLabel = _stmt.getText(_columnIndexOfRouteLabel)
          val _tmpDirectionId: String
          _tmpDirectionId = _stmt.getText(_columnIndexOfDirectionId)
          val _tmpDirectionLabel: String
          _tmpDirectionLabel = _stmt.getText(_columnIndexOfDirectionLabel)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpFinishSynced: Boolean
          val _tmp: Int
          // Any nonzero stored value becomes true.
          _tmp = _stmt.getLong(_columnIndexOfFinishSynced).toInt()
          _tmpFinishSynced = _tmp != 0
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          // The arguments are positional, so their order must follow the `TrackEntity`
          // constructor's parameter order.
          _result = TrackEntity(_tmpId,_tmpClientTrackId,_tmpRouteId,_tmpRouteLabel,_tmpDirectionId,_tmpDirectionLabel,_tmpStartedAt,_tmpFinishedAt,_tmpServerId,_tmpFinishSynced,_tmpLastError)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the newest track whose `finishedAt` is still NULL, or null when every track is
   * finished or there are none. If tracks 3 and 7 are both unfinished, `ORDER BY id DESC LIMIT 1`
   * picks 7.
   */
  public override suspend fun activeTrack(): TrackEntity? {
    val _sql: String = "SELECT * FROM tracks WHERE finishedAt IS NULL ORDER BY id DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientTrackId: Int = getColumnIndexOrThrow(_stmt, "clientTrackId")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfRouteLabel: Int = getColumnIndexOrThrow(_stmt, "routeLabel")
        val _columnIndexOfDirectionId: Int = getColumnIndexOrThrow(_stmt, "directionId")
        val _columnIndexOfDirectionLabel: Int = getColumnIndexOrThrow(_stmt, "directionLabel")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfFinishSynced: Int = getColumnIndexOrThrow(_stmt, "finishSynced")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _result: TrackEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpClientTrackId: String
          _tmpClientTrackId = _stmt.getText(_columnIndexOfClientTrackId)
          val _tmpRouteId: String
          _tmpRouteId = _stmt.getText(_columnIndexOfRouteId)
          val _tmpRouteLabel: String
          _tmpRouteLabel = _stmt.getText(_columnIndexOfRouteLabel)
          val _tmpDirectionId: String
          _tmpDirectionId = _stmt.getText(_columnIndexOfDirectionId)
          val _tmpDirectionLabel: String
          _tmpDirectionLabel = _stmt.getText(_columnIndexOfDirectionLabel)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpFinishSynced: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFinishSynced).toInt()
          _tmpFinishSynced = _tmp != 0
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          _result = TrackEntity(_tmpId,_tmpClientTrackId,_tmpRouteId,_tmpRouteLabel,_tmpDirectionId,_tmpDirectionLabel,_tmpStartedAt,_tmpFinishedAt,_tmpServerId,_tmpFinishSynced,_tmpLastError)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The same query as `activeTrack`, as a Flow that re-runs whenever `tracks` is invalidated. Any
   * write to that table triggers a new query, not only writes to the active row. Once
   * `setFinished` closes the track, the next emission is null unless another unfinished track
   * exists.
   */
  public override fun observeActiveTrack(): Flow<TrackEntity?> {
    val _sql: String = "SELECT * FROM tracks WHERE finishedAt IS NULL ORDER BY id DESC LIMIT 1"
    // The false argument means the Flow's query does not run in a transaction. The array names the
    // tables whose changes cause a re-query.
    return createFlow(__db, false, arrayOf("tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientTrackId: Int = getColumnIndexOrThrow(_stmt, "clientTrackId")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfRouteLabel: Int = getColumnIndexOrThrow(_stmt, "routeLabel")
        val _columnIndexOfDirectionId: Int = getColumnIndexOrThrow(_stmt, "directionId")
        val _columnIndexOfDirectionLabel: Int = getColumnIndexOrThrow(_stmt, "directionLabel")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfFinishSynced: Int = getColumnIndexOrThrow(_stmt, "finishSynced")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _result: TrackEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpClientTrackId: String
          _tmpClientTrackId = _stmt.getText(_columnIndexOfClientTrackId)
          val _tmpRouteId: String
          _tmpRouteId = _stmt.getText(_columnIndexOfRouteId)
          val _tmpRouteLabel: String
          _tmpRouteLabel = _stmt.getText(_columnIndexOfRouteLabel)
          val _tmpDirectionId: String
          _tmpDirectionId = _stmt.getText(_columnIndexOfDirectionId)
          val _tmpDirectionLabel: String
          _tmpDirectionLabel = _stmt.getText(_columnIndexOfDirectionLabel)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpFinishSynced: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFinishSynced).toInt()
          _tmpFinishSynced = _tmp != 0
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          _result = TrackEntity(_tmpId,_tmpClientTrackId,_tmpRouteId,_tmpRouteLabel,_tmpDirectionId,_tmpDirectionLabel,_tmpStartedAt,_tmpFinishedAt,_tmpServerId,_tmpFinishSynced,_tmpLastError)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the track with the highest id whether or not it is finished. It emits null only while
   * `tracks` is empty.
   */
  public override fun observeLatestTrack(): Flow<TrackEntity?> {
    val _sql: String = "SELECT * FROM tracks ORDER BY id DESC LIMIT 1"
    return createFlow(__db, false, arrayOf("tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientTrackId: Int = getColumnIndexOrThrow(_stmt, "clientTrackId")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfRouteLabel: Int = getColumnIndexOrThrow(_stmt, "routeLabel")
        val _columnIndexOfDirectionId: Int = getColumnIndexOrThrow(_stmt, "directionId")
        val _columnIndexOfDirectionLabel: Int = getColumnIndexOrThrow(_stmt, "directionLabel")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfFinishSynced: Int = getColumnIndexOrThrow(_stmt, "finishSynced")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _result: TrackEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpClientTrackId: String
          _tmpClientTrackId = _stmt.getText(_columnIndexOfClientTrackId)
          val _tmpRouteId: String
          _tmpRouteId = _stmt.getText(_columnIndexOfRouteId)
          val _tmpRouteLabel: String
          _tmpRouteLabel = _stmt.getText(_columnIndexOfRouteLabel)
          val _tmpDirectionId: String
          _tmpDirectionId = _stmt.getText(_columnIndexOfDirectionId)
          val _tmpDirectionLabel: String
          _tmpDirectionLabel = _stmt.getText(_columnIndexOfDirectionLabel)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpFinishSynced: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFinishSynced).toInt()
          _tmpFinishSynced = _tmp != 0
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          _result = TrackEntity(_tmpId,_tmpClientTrackId,_tmpRouteId,_tmpRouteLabel,_tmpDirectionId,_tmpDirectionLabel,_tmpStartedAt,_tmpFinishedAt,_tmpServerId,_tmpFinishSynced,_tmpLastError)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits total and sent point counts for one track, re-queried on any change to `points`. `SUM`
   * over zero rows yields NULL, so `COALESCE` turns it into 0. For example, 10 points of which 4
   * have `sent = 1` give `PointCounts(10, 4)`, and a track with no points gives `PointCounts(0,
   * 0)`.
   */
  public override fun observeCounts(trackId: Long): Flow<PointCounts> {
    val _sql: String =
        "SELECT COUNT(*) AS total, COALESCE(SUM(sent), 0) AS sent FROM points WHERE trackId = ?"
    return createFlow(__db, false, arrayOf("points")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, trackId)
        val _result: PointCounts
        // An aggregate with no `GROUP BY` returns one row even when no points match, so this
        // branch is the one taken.
        if (_stmt.step()) {
          val _tmpTotal: Int
          // The columns are read by position: 0 is `total` and 1 is `sent`, in the order of the
          // SELECT list.
          _tmpTotal = _stmt.getLong(0).toInt()
          val _tmpSent: Int
          _tmpSent = _stmt.getLong(1).toInt()
          _result = PointCounts(_tmpTotal,_tmpSent)
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type <tj.bus.driver.`data`.db.PointCounts>.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts unsent points across all tracks together, re-queried on each change to `points`. The
   * result drops to 0 once every point has been marked sent.
   */
  public override fun observePendingAll(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM points WHERE sent = 0"
    return createFlow(__db, false, arrayOf("points")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every track with `finishSynced = 0` in ascending id order, oldest first, or an empty
   * list. The query has no filter on `finishedAt`, so a still-active track is included too.
   */
  public override suspend fun tracksToSync(): List<TrackEntity> {
    val _sql: String = "SELECT * FROM tracks WHERE finishSynced = 0 ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientTrackId: Int = getColumnIndexOrThrow(_stmt, "clientTrackId")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfRouteLabel: Int = getColumnIndexOrThrow(_stmt, "routeLabel")
        val _columnIndexOfDirectionId: Int = getColumnIndexOrThrow(_stmt, "directionId")
        val _columnIndexOfDirectionLabel: Int = getColumnIndexOrThrow(_stmt, "directionLabel")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfFinishSynced: Int = getColumnIndexOrThrow(_stmt, "finishSynced")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        // The list starts empty and gains one entity per row.
        val _result: MutableList<TrackEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpClientTrackId: String
          _tmpClientTrackId = _stmt.getText(_columnIndexOfClientTrackId)
          val _tmpRouteId: String
          _tmpRouteId = _stmt.getText(_columnIndexOfRouteId)
          val _tmpRouteLabel: String
          _tmpRouteLabel = _stmt.getText(_columnIndexOfRouteLabel)
          val _tmpDirectionId: String
          _tmpDirectionId = _stmt.getText(_columnIndexOfDirectionId)
          val _tmpDirectionLabel: String
          _tmpDirectionLabel = _stmt.getText(_columnIndexOfDirectionLabel)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpFinishSynced: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFinishSynced).toInt()
          _tmpFinishSynced = _tmp != 0
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          _item =
              TrackEntity(_tmpId,_tmpClientTrackId,_tmpRouteId,_tmpRouteLabel,_tmpDirectionId,_tmpDirectionLabel,_tmpStartedAt,_tmpFinishedAt,_tmpServerId,_tmpFinishSynced,_tmpLastError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the oldest unsent points of one track, ordered by id, up to `limit`. With 250 unsent
   * points and `limit` 100, it returns the first 100. After `markSent` on their ids, the next call
   * returns the next 100. A `limit` of 0 yields an empty list.
   */
  public override suspend fun unsentPoints(trackId: Long, limit: Int): List<PointEntity> {
    val _sql: String = "SELECT * FROM points WHERE trackId = ? AND sent = 0 ORDER BY id LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, trackId)
        _argIndex = 2
        // `limit` is bound as the second placeholder, the one after `LIMIT`.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "trackId")
        val _columnIndexOfClientPointId: Int = getColumnIndexOrThrow(_stmt, "clientPointId")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLng: Int = getColumnIndexOrThrow(_stmt, "lng")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfBearing: Int = getColumnIndexOrThrow(_stmt, "bearing")
        val _columnIndexOfAltitude: Int = getColumnIndexOrThrow(_stmt, "altitude")
        val _columnIndexOfRecordedAt: Int = getColumnIndexOrThrow(_stmt, "recordedAt")
        val _columnIndexOfSent: Int = getColumnIndexOrThrow(_stmt, "sent")
        val _result: MutableList<PointEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PointEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpClientPointId: String
          _tmpClientPointId = _stmt.getText(_columnIndexOfClientPointId)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLng: Double
          _tmpLng = _stmt.getDouble(_columnIndexOfLng)
          val _tmpAccuracy: Float
          // REAL values are read as Double and narrowed back to the entity's Float fields.
          _tmpAccuracy = _stmt.getDouble(_columnIndexOfAccuracy).toFloat()
          val _tmpSpeed: Float?
          if (_stmt.isNull(_columnIndexOfSpeed)) {
            _tmpSpeed = null
          } else {
            _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed).toFloat()
          }
          val _tmpBearing: Float?
          if (_stmt.isNull(_columnIndexOfBearing)) {
            _tmpBearing = null
          } else {
            _tmpBearing = _stmt.getDouble(_columnIndexOfBearing).toFloat()
          }
          val _tmpAltitude: Double?
          if (_stmt.isNull(_columnIndexOfAltitude)) {
            _tmpAltitude = null
          } else {
            _tmpAltitude = _stmt.getDouble(_columnIndexOfAltitude)
          }
          val _tmpRecordedAt: Long
          _tmpRecordedAt = _stmt.getLong(_columnIndexOfRecordedAt)
          val _tmpSent: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSent).toInt()
          _tmpSent = _tmp != 0
          // Positional arguments must follow the `PointEntity` constructor's parameter order.
          _item =
              PointEntity(_tmpId,_tmpTrackId,_tmpClientPointId,_tmpLat,_tmpLng,_tmpAccuracy,_tmpSpeed,_tmpBearing,_tmpAltitude,_tmpRecordedAt,_tmpSent)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts one track's points with `sent = 0`. Right after `markAllUnsent` on the same track, this
   * equals `pointCount`.
   */
  public override suspend fun unsentCount(trackId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM points WHERE trackId = ? AND sent = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, trackId)
        val _result: Int
        // `COUNT` always returns a row, so the fallback of 0 only guards the API shape.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts all of one track's points, sent or not.
   */
  public override suspend fun pointCount(trackId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM points WHERE trackId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, trackId)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the latest `recordedAt` among the track's points. `MAX` over zero rows yields NULL,
   * which is returned as null, so a track with no points gives null rather than 0.
   */
  public override suspend fun lastPointTime(trackId: Long): Long? {
    val _sql: String = "SELECT MAX(recordedAt) FROM points WHERE trackId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, trackId)
        val _result: Long?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getLong(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets `sent = 1` on the listed point ids. The SQL is built per call: `appendPlaceholders`
   * writes one `?` per id, so three ids give `IN (?,?,?)`. Each id becomes a bound parameter, so
   * one call is bounded by SQLite's limit on host parameters.
   */
  public override suspend fun markSent(ids: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE points SET sent = 1 WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Runs as a write inside a transaction, so all the listed rows are updated together or not at
    // all.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Ids are bound from index 1 in list order, matching the placeholders. A repeated id only
        // matches the same row again.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // A single `step` runs the UPDATE. Ids with no matching row are ignored without error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores the server's id for the track and clears `lastError` in the same statement.
   */
  public override suspend fun setServerId(id: Long, serverId: String) {
    val _sql: String = "UPDATE tracks SET serverId = ?, lastError = NULL WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, serverId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets `serverId` back to NULL and leaves `lastError` unchanged.
   */
  public override suspend fun clearServerId(id: Long) {
    val _sql: String = "UPDATE tracks SET serverId = NULL WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Resets every point of the track to unsent, so `unsentPoints` will return the whole track again
   * from its oldest point.
   */
  public override suspend fun markAllUnsent(trackId: Long) {
    val _sql: String = "UPDATE points SET sent = 0 WHERE trackId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, trackId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The `finishedAt IS NULL` guard means only the first call changes the row. A later call with
   * another time leaves the stored time as it is. Once it is set, `activeTrack` and
   * `observeActiveTrack` no longer select this track.
   */
  public override suspend fun setFinished(id: Long, finishedAt: Long) {
    val _sql: String = "UPDATE tracks SET finishedAt = ? WHERE id = ? AND finishedAt IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, finishedAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks the track's finish as synced and clears `lastError`. This drops the track from
   * `tracksToSync` and makes it eligible for `deleteSyncedBefore`.
   */
  public override suspend fun setFinishSynced(id: Long) {
    val _sql: String = "UPDATE tracks SET finishSynced = 1, lastError = NULL WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores an error text for the track. Passing null clears it, because the null is bound as SQL
   * NULL.
   */
  public override suspend fun setError(id: Long, error: String?) {
    val _sql: String = "UPDATE tracks SET lastError = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        if (error == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, error)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the `tracks` row by id. This statement itself touches no `points` rows.
   */
  public override suspend fun deleteTrack(id: Long) {
    val _sql: String = "DELETE FROM tracks WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes synced tracks finished strictly before `cutoff`. With `cutoff` 1000, a synced track
   * finished at 900 is deleted, while one finished at 1000 is kept. A NULL `finishedAt` makes the
   * comparison NULL, so unfinished tracks are never deleted here even if `finishSynced` is 1.
   */
  public override suspend fun deleteSyncedBefore(cutoff: Long) {
    val _sql: String = "DELETE FROM tracks WHERE finishSynced = 1 AND finishedAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, cutoff)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns no type converters: Booleans and Floats are converted inline in the bind and read code
   * above.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
