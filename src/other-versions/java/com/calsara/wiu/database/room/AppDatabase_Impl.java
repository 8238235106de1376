/*
 * Implements AppDatabase over one SQLite database holding ten tables, each served by one DAO
 * implementation. The ten getters share one pattern: each lazily builds its DAO with this
 * database, caches it in a volatile field, and locks on this only while creating it. g() hands the
 * ten table names to n_2. h() builds the open helper around an anonymous callback that creates,
 * drops and validates those same tables and keeps the inherited fields a and h in step. The last
 * three methods report no auto-migrations and, per DAO interface, the converter classes its
 * implementation requires.
 */
package com.calsara.wiu.database.room;

import androidx.room.h_2;
import androidx.room.n_2;
import androidx.room.r_2;

import i9.CampaignDao;
import i9.CampaignDao_Impl;
import i9.ConfigurationDao;
import i9.ConfigurationDao_Impl;
import i9.FarepointDao;
import i9.FarepointDao_Impl;
import i9.GridDao;
import i9.GridDao_Impl;
import i9.MetroMapperDao;
import i9.MetroMapperDao_Impl;
import i9.MetroPredictionDao;
import i9.MetroPredictionDao_Impl;
import i9.MetroScheduleDao;
import i9.MetroScheduleDao_Impl;
import i9.RouteDao;
import i9.RouteDao_Impl;
import i9.ShapeDao;
import i9.ShapeDao_Impl;
import i9.StopDao;
import i9.StopDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import v0.c_2;
import v0.g_2;
import y0.j_2;
import y0.k_2;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field stays null until its getter first runs and is then set exactly once; volatile
   * makes a DAO assigned inside the lock visible to threads that read the field on the unlocked
   * fast path.
   */
  private volatile CampaignDao _campaignDao;

  private volatile ConfigurationDao _configurationDao;

  private volatile FarepointDao _farepointDao;

  private volatile GridDao _gridDao;

  private volatile MetroMapperDao _metroMapperDao;

  private volatile MetroPredictionDao _metroPredictionDao;

  private volatile MetroScheduleDao _metroScheduleDao;

  private volatile RouteDao _routeDao;

  private volatile ShapeDao _shapeDao;

  private volatile StopDao _stopDao;

  /**
   * Double-checked creation: an unlocked read returns the cached DAO, and only while it is still
   * null does the getter lock and build one. Every write happens under the lock after a null
   * check, so at most one CampaignDao_Impl is created per database instance.
   */
  @Override
  public CampaignDao getCampaignDao() {
    // Fast path for every call after the first; no lock is needed here because the field is
    // volatile.
    if (_campaignDao != null) {
      return _campaignDao;
    } else {
      // All ten getters lock the same monitor, this, so first calls to different getters on
      // different threads wait for each other.
      synchronized(this) {
        // Checked again under the lock because another thread may have created the DAO between the
        // unlocked read and acquiring the monitor; without this check two instances could be built
        // and one overwritten.
        if(_campaignDao == null) {
          _campaignDao = new CampaignDao_Impl(this);
        }
        // Returns from inside the lock, so the caller gets either the instance just written or the
        // one written by the thread that won the race.
        return _campaignDao;
      }
    }
  }

  /**
   * Same double-checked pattern as getCampaignDao; the new ConfigurationDao_Impl receives this
   * database as its only argument.
   */
  @Override
  public ConfigurationDao getConfigurationDao() {
    if (_configurationDao != null) {
      return _configurationDao;
    } else {
      synchronized(this) {
        if(_configurationDao == null) {
          _configurationDao = new ConfigurationDao_Impl(this);
        }
        return _configurationDao;
      }
    }
  }

  /**
   * Repeated calls return the same FarepointDao_Impl once the first call has stored it.
   */
  @Override
  public FarepointDao getFarepointDao() {
    if (_farepointDao != null) {
      return _farepointDao;
    } else {
      synchronized(this) {
        if(_farepointDao == null) {
          _farepointDao = new FarepointDao_Impl(this);
        }
        return _farepointDao;
      }
    }
  }

  /**
   * Same lazy, locked creation; a GridDao_Impl built here is never replaced afterwards.
   */
  @Override
  public GridDao getGridDao() {
    if (_gridDao != null) {
      return _gridDao;
    } else {
      synchronized(this) {
        if(_gridDao == null) {
          _gridDao = new GridDao_Impl(this);
        }
        return _gridDao;
      }
    }
  }

  @Override
  public MetroMapperDao getMetroMapperDao() {
    if (_metroMapperDao != null) {
      return _metroMapperDao;
    } else {
      synchronized(this) {
        if(_metroMapperDao == null) {
          _metroMapperDao = new MetroMapperDao_Impl(this);
        }
        return _metroMapperDao;
      }
    }
  }

  @Override
  public MetroPredictionDao getMetroPredictionDao() {
    if (_metroPredictionDao != null) {
      return _metroPredictionDao;
    } else {
      synchronized(this) {
        if(_metroPredictionDao == null) {
          _metroPredictionDao = new MetroPredictionDao_Impl(this);
        }
        return _metroPredictionDao;
      }
    }
  }

  @Override
  public MetroScheduleDao getMetroScheduleDao() {
    if (_metroScheduleDao != null) {
      return _metroScheduleDao;
    } else {
      synchronized(this) {
        if(_metroScheduleDao == null) {
          _metroScheduleDao = new MetroScheduleDao_Impl(this);
        }
        return _metroScheduleDao;
      }
    }
  }

  /**
   * A new DAO added to this class needs both a volatile field and a getter of this shape, because
   * the double check relies on the field being volatile.
   */
  @Override
  public RouteDao getRouteDao() {
    if (_routeDao != null) {
      return _routeDao;
    } else {
      synchronized(this) {
        if(_routeDao == null) {
          _routeDao = new RouteDao_Impl(this);
        }
        return _routeDao;
      }
    }
  }

  @Override
  public ShapeDao getShapeDao() {
    if (_shapeDao != null) {
      return _shapeDao;
    } else {
      synchronized(this) {
        if(_shapeDao == null) {
          _shapeDao = new ShapeDao_Impl(this);
        }
        return _shapeDao;
      }
    }
  }

  @Override
  public StopDao getStopDao() {
    if (_stopDao != null) {
      return _stopDao;
    } else {
      synchronized(this) {
        if(_stopDao == null) {
          _stopDao = new StopDao_Impl(this);
        }
        return _stopDao;
      }
    }
  }

  /**
   * Builds the n_2 for this database from two empty maps and the ten data table names.
   */
  @Override
  protected n_2 g() {
    // Both maps are created with capacity 0 and receive no entries before being passed on, so no
    // table name gets a paired entry and no name maps to a set of tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The names listed match, one for one, the tables created in a(), dropped in b() and checked
    // in g() of the callback below; a table added or renamed there must be changed here too.
    return new n_2(this, _shadowTablesMap, _viewTables, "stop","grid","configuration","route","shape","farepoint","metroSchedule","metroMapper","metroPrediction","campaign_v2");
  }

  /**
   * Builds the k_2 for the given configuration. The anonymous r_2.a_2 subclass holds all schema
   * SQL and checks, and the r_2 wrapping it also receives two fixed strings, the first being the
   * same literal written into room_master_table.
   */
  @Override
  protected k_2 h(h_2 configuration) {
    final r_2 _openCallback = new r_2(configuration, new r_2.a_2(10) {
      // Every statement uses CREATE TABLE IF NOT EXISTS, so running it against a file that already
      // has some of these tables leaves those untouched; every data column is declared NOT NULL.
      @Override
      public void a(j_2 db) {
        // stop rows are keyed by code alone, so a second row with the same code collides with the
        // first; services is held as a single TEXT column.
        db.o("CREATE TABLE IF NOT EXISTS `stop` (`code` TEXT NOT NULL, `name` TEXT NOT NULL, `mode` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `services` TEXT NOT NULL, PRIMARY KEY(`code`))");
        // grid uses the pair (iLat, iLon) as its key; stops, services, segments and farepoints are
        // each one TEXT column per row.
        db.o("CREATE TABLE IF NOT EXISTS `grid` (`iLat` INTEGER NOT NULL, `iLon` INTEGER NOT NULL, `stops` TEXT NOT NULL, `services` TEXT NOT NULL, `segments` TEXT NOT NULL, `farepoints` TEXT NOT NULL, PRIMARY KEY(`iLat`, `iLon`))");
        db.o("CREATE TABLE IF NOT EXISTS `configuration` (`conf_key` TEXT NOT NULL, `conf_value` TEXT NOT NULL, PRIMARY KEY(`conf_key`))");
        // route's key spans five columns (code, direction, variant, day_type, shape_id), so the
        // same code may appear in many rows as long as one of the other four differs.
        db.o("CREATE TABLE IF NOT EXISTS `route` (`code` TEXT NOT NULL, `mode` INTEGER NOT NULL, `direction` TEXT NOT NULL, `variant` TEXT NOT NULL, `day_type` TEXT NOT NULL, `shape_id` TEXT NOT NULL, `schedule` TEXT NOT NULL, `color` TEXT NOT NULL, `name` TEXT NOT NULL, `sequence` TEXT NOT NULL, `resource_id` INTEGER NOT NULL, PRIMARY KEY(`code`, `direction`, `variant`, `day_type`, `shape_id`))");
        // shape's key covers every column, so only a row identical in id, latitude, longitude and
        // seq counts as a duplicate; the same point at two seq values is two rows.
        db.o("CREATE TABLE IF NOT EXISTS `shape` (`id` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `seq` INTEGER NOT NULL, PRIMARY KEY(`id`, `latitude`, `longitude`, `seq`))");
        db.o("CREATE TABLE IF NOT EXISTS `farepoint` (`id` TEXT NOT NULL, `entity` TEXT NOT NULL, `name` TEXT NOT NULL, `address` TEXT NOT NULL, `schedule` TEXT NOT NULL, `longitude` REAL NOT NULL, `latitude` REAL NOT NULL, `services` TEXT NOT NULL, PRIMARY KEY(`id`))");
        db.o("CREATE TABLE IF NOT EXISTS `metroSchedule` (`code` TEXT NOT NULL, `name` TEXT NOT NULL, `line` TEXT NOT NULL, `days` TEXT NOT NULL, `stationOpen` TEXT NOT NULL, `ticketOfficeOpen` TEXT NOT NULL, `ticketOfficeClose` TEXT NOT NULL, `stationClose` TEXT NOT NULL, `destination1` TEXT NOT NULL, `firstTrainD1` TEXT NOT NULL, `lastTrainD1` TEXT NOT NULL, `destination2` TEXT NOT NULL, `firstTrainD2` TEXT NOT NULL, `lastTrainD2` TEXT NOT NULL, `express` INTEGER NOT NULL, PRIMARY KEY(`code`, `line`, `days`))");
        db.o("CREATE TABLE IF NOT EXISTS `metroMapper` (`line` TEXT NOT NULL, `stationName` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `measureId` TEXT NOT NULL, `gtfsId` TEXT NOT NULL, PRIMARY KEY(`measureId`))");
        // The key order here, measureStationIds then antennaId then carrier, differs from the
        // column order, and the validation in g() follows this key order.
        db.o("CREATE TABLE IF NOT EXISTS `metroPrediction` (`antennaId` TEXT NOT NULL, `measureStationIds` TEXT NOT NULL, `carrier` TEXT NOT NULL, PRIMARY KEY(`measureStationIds`, `antennaId`, `carrier`))");
        // The key is (campaignId, name, address), so one campaignId can have several rows that
        // differ in name or address.
        db.o("CREATE TABLE IF NOT EXISTS `campaign_v2` (`campaignId` TEXT NOT NULL, `name` TEXT NOT NULL, `usePanel` INTEGER NOT NULL, `showPlanButton` INTEGER NOT NULL, `mapIcon` TEXT NOT NULL, `headerIcon` TEXT NOT NULL, `content` TEXT NOT NULL, `address` TEXT NOT NULL, `longitude` REAL NOT NULL, `latitude` REAL NOT NULL, PRIMARY KEY(`campaignId`, `name`, `address`))");
        // room_master_table is created alongside the data tables but is not among the names given
        // to n_2 and is not dropped in b().
        db.o("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row with id 42: rerunning replaces that row instead of
        // failing on the primary key. The string inserted is the same literal as the first string
        // passed to r_2 below.
        db.o("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c3f36d58d2f87dc993c14d6529db2ad0')");
      }

      // Drops the ten data tables, then passes db to b(db) of every entry in the inherited list h.
      @Override
      public void b(j_2 db) {
        // IF EXISTS lets each drop succeed even when that table was never created;
        // room_master_table is left in place.
        db.o("DROP TABLE IF EXISTS `stop`");
        db.o("DROP TABLE IF EXISTS `grid`");
        db.o("DROP TABLE IF EXISTS `configuration`");
        db.o("DROP TABLE IF EXISTS `route`");
        db.o("DROP TABLE IF EXISTS `shape`");
        db.o("DROP TABLE IF EXISTS `farepoint`");
        db.o("DROP TABLE IF EXISTS `metroSchedule`");
        db.o("DROP TABLE IF EXISTS `metroMapper`");
        db.o("DROP TABLE IF EXISTS `metroPrediction`");
        db.o("DROP TABLE IF EXISTS `campaign_v2`");
        // h may be null, in which case no entry is called; otherwise entries are called in list
        // order.
        if (AppDatabase_Impl.this.h != null) {
          // The size is read once before looping, so entries appended during the loop are not
          // visited.
          for (int _i = 0, _size = AppDatabase_Impl.this.h.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.h.get(_i).b(db);
          }
        }
      }

      // Runs no SQL itself; it only forwards db to a(db) of every entry in h, in order, when h is
      // not null.
      @Override
      protected void c(j_2 db) {
        if (AppDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.h.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.h.get(_i).a(db);
          }
        }
      }

      // Order matters here: the inherited field a receives db before t(db) and before each entry's
      // c(db) runs, so any of them that reads a sees this db.
      @Override
      public void d(j_2 db) {
        AppDatabase_Impl.this.a = db;
        AppDatabase_Impl.this.t(db);
        if (AppDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.h.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.h.get(_i).c(db);
          }
        }
      }

      // Left empty, so this step does no work for this database.
      @Override
      public void e(j_2 db) {
      }

      // Delegates entirely to c_2.a with the same db.
      @Override
      public void f(j_2 db) {
        c_2.a(db);
      }

      // Compares each table's expected schema with the one found in the database.
      @Override
      protected r_2.b_2 g(j_2 db) {
        // The fourth g_2.a_2 argument tracks a column's place in the table's PRIMARY KEY and is 0
        // outside it: here code gets 1 and the other five get 0. The map capacity 6 equals the
        // number of columns put in.
        final HashMap<String, g_2.a_2> _columnsStop = new HashMap<String, g_2.a_2>(6);
        _columnsStop.put("code", new g_2.a_2("code", "TEXT", true, 1, null, 1));
        _columnsStop.put("name", new g_2.a_2("name", "TEXT", true, 0, null, 1));
        _columnsStop.put("mode", new g_2.a_2("mode", "INTEGER", true, 0, null, 1));
        _columnsStop.put("latitude", new g_2.a_2("latitude", "REAL", true, 0, null, 1));
        _columnsStop.put("longitude", new g_2.a_2("longitude", "REAL", true, 0, null, 1));
        _columnsStop.put("services", new g_2.a_2("services", "TEXT", true, 0, null, 1));
        final HashSet<g_2.b_2> _foreignKeysStop = new HashSet<g_2.b_2>(0);
        final HashSet<g_2.d_2> _indicesStop = new HashSet<g_2.d_2>(0);
        final g_2 _infoStop = new g_2("stop", _columnsStop, _foreignKeysStop, _indicesStop);
        // The g_2 that g_2.a returns for this db and table name is compared with the expected g_2
        // built just above.
        final g_2 _existingStop = g_2.a(db, "stop");
        // On the first mismatch the method returns false with a message naming the table, its
        // model class and both descriptions, so tables after this one are not checked at all.
        if (!_infoStop.equals(_existingStop)) {
          return new r_2.b_2(false, "stop(com.calsara.wiu.database.room.models.Stop).\n"
                  + " Expected:\n" + _infoStop + "\n"
                  + " Found:\n" + _existingStop);
        }
        final HashMap<String, g_2.a_2> _columnsGrid = new HashMap<String, g_2.a_2>(6);
        // iLat and iLon carry 1 and 2, matching their order in grid's composite key.
        _columnsGrid.put("iLat", new g_2.a_2("iLat", "INTEGER", true, 1, null, 1));
        _columnsGrid.put("iLon", new g_2.a_2("iLon", "INTEGER", true, 2, null, 1));
        _columnsGrid.put("stops", new g_2.a_2("stops", "TEXT", true, 0, null, 1));
        _columnsGrid.put("services", new g_2.a_2("services", "TEXT", true, 0, null, 1));
        _columnsGrid.put("segments", new g_2.a_2("segments", "TEXT", true, 0, null, 1));
        _columnsGrid.put("farepoints", new g_2.a_2("farepoints", "TEXT", true, 0, null, 1));
        final HashSet<g_2.b_2> _foreignKeysGrid = new HashSet<g_2.b_2>(0);
        final HashSet<g_2.d_2> _indicesGrid = new HashSet<g_2.d_2>(0);
        final g_2 _infoGrid = new g_2("grid", _columnsGrid, _foreignKeysGrid, _indicesGrid);
        final g_2 _existingGrid = g_2.a(db, "grid");
        if (!_infoGrid.equals(_existingGrid)) {
          return new r_2.b_2(false, "grid(com.calsara.wiu.database.room.models.Grid).\n"
                  + " Expected:\n" + _infoGrid + "\n"
                  + " Found:\n" + _existingGrid);
        }
        // conf_key is the sole key column and gets 1; conf_value gets 0.
        final HashMap<String, g_2.a_2> _columnsConfiguration = new HashMap<String, g_2.a_2>(2);
        _columnsConfiguration.put("conf_key", new g_2.a_2("conf_key", "TEXT", true, 1, null, 1));
        _columnsConfiguration.put("conf_value", new g_2.a_2("conf_value", "TEXT", true, 0, null, 1));
        final HashSet<g_2.b_2> _foreignKeysConfiguration = new HashSet<g_2.b_2>(0);
        final HashSet<g_2.d_2> _indicesConfiguration = new HashSet<g_2.d_2>(0);
        final g_2 _infoConfiguration = new g_2("configuration", _columnsConfiguration, _foreignKeysConfiguration, _indicesConfiguration);
        final g_2 _existingConfiguration = g_2.a(db, "configuration");
        if (!_infoConfiguration.equals(_existingConfiguration)) {
          return new r_2.b_2(false, "configuration(com.calsara.wiu.database.room.models.Configuration).\n"
                  + " Expected:\n" + _infoConfiguration + "\n"
                  + " Found:\n" + _existingConfiguration);
        }
        // Capacity 11 matches the eleven columns. Key positions 1 to 5 run code, direction,
        // variant, day_type, shape_id, following route's PRIMARY KEY, while mode, schedule, color,
        // name, sequence and resource_id get 0.
        final HashMap<String, g_2.a_2> _columnsRoute = new HashMap<String, g_2.a_2>(11);
        _columnsRoute.put("code", new g_2.a_2("code", "TEXT", true, 1, null, 1));
        _columnsRoute.put("mode", new g_2.a_2("mode", "INTEGER", true, 0, null, 1));
        _columnsRoute.put("direction", new g_2.a_2("direction", "TEXT", true, 2, null, 1));
        _columnsRoute.put("variant", new g_2.a_2("variant", "TEXT", true, 3, null, 1));
        _columnsRoute.put("day_type", new g_2.a_2("day_type", "TEXT", true, 4, null, 1));
        _columnsRoute.put("shape_id", new g_2.a_2("shape_id", "TEXT", true, 5, null, 1));
        _columnsRoute.put("schedule", new g_2.a_2("schedule", "TEXT", true, 0, null, 1));
        _columnsRoute.put("color", new g_2.a_2("color", "TEXT", true, 0, null, 1));
        _columnsRoute.put("name", new g_2.a_2("name", "TEXT", true, 0, null, 1));
        _columnsRoute.put("sequence", new g_2.a_2("sequence", "TEXT", true, 0, null, 1));
        _columnsRoute.put("resource_id", new g_2.a_2("resource_id", "INTEGER", true, 0, null, 1));
        final HashSet<g_2.b_2> _foreignKeysRoute = new HashSet<g_2.b_2>(0);
        final HashSet<g_2.d_2> _indicesRoute = new HashSet<g_2.d_2>(0);
        final g_2 _infoRoute = new g_2("route", _columnsRoute, _foreignKeysRoute, _indicesRoute);
        final g_2 _existingRoute = g_2.a(db, "route");
        if (!_infoRoute.equals(_existingRoute)) {
          return new r_2.b_2(false, "route(com.calsara.wiu.database.room.models.Route).\n"
                  + " Expected:\n" + _infoRoute + "\n"
                  + " Found:\n" + _existingRoute);
        }
        // All four shape columns are key columns, numbered 1 to 4 in declaration order.
        final HashMap<String, g_2.a_2> _columnsShape = new HashMap<String, g_2.a_2>(4);
        _columnsShape.put("id", new g_2.a_2("id", "TEXT", true, 1, null, 1));
        _columnsShape.put("latitude", new g_2.a_2("latitude", "REAL", true, 2, null, 1));
        _columnsShape.put("longitude", new g_2.a_2("longitude", "REAL", true, 3, null, 1));
        _columnsShape.put("seq", new g_2.a_2("seq", "INTEGER", true, 4, null, 1));
        final HashSet<g_2.b_2> _foreignKeysShape = new HashSet<g_2.b_2>(0);
        final HashSet<g_2.d_2> _indicesShape = new HashSet<g_2.d_2>(0);
        final g_2 _infoShape = new g_2("shape", _columnsShape, _foreignKeysShape, _indicesShape);
        final g_2 _existingShape = g_2.a(db, "shape");
        if (!_infoShape.equals(_existingShape)) {
          return new r_2.b_2(false, "shape(com.calsara.wiu.database.room.models.Shape).\n"
                  + " Expected:\n" + _infoShape + "\n"
                  + " Found:\n" + _existingShape);
        }
        // Only id is a key column; the remaining seven farepoint columns get 0.
        final HashMap<String, g_2.a_2> _columnsFarepoint = new HashMap<String, g_2.a_2>(8);
        _columnsFarepoint.put("id", new g_2.a_2("id", "TEXT", true, 1, null, 1));
        _columnsFarepoint.put("entity", new g_2.a_2("entity", "TEXT", true, 0, null, 1));
        _columnsFarepoint.put("name", new g_2.a_2("name", "TEXT", true, 0, null, 1));
        _columnsFarepoint.put("address", new g_2.a_2("address", "TEXT", true, 0, null, 1));
        _columnsFarepoint.put("schedule", new g_2.a_2("schedule", "TEXT", true, 0, null, 1));
        _columnsFarepoint.put("longitude", new g_2.a_2("longitude", "REAL", true, 0, null, 1));
        _columnsFarepoint.put("latitude", new g_2.a_2("latitude", "REAL", true, 0, null, 1));
        _columnsFarepoint.put("services", new g_2.a_2("services", "TEXT", true, 0, null, 1));
        final HashSet<g_2.b_2> _foreignKeysFarepoint = new HashSet<g_2.b_2>(0);
        final HashSet<g_2.d_2> _indicesFarepoint = new HashSet<g_2.d_2>(0);
        final g_2 _infoFarepoint = new g_2("farepoint", _columnsFarepoint, _foreignKeysFarepoint, _indicesFarepoint);
        final g_2 _existingFarepoint = g_2.a(db, "farepoint");
        if (!_infoFarepoint.equals(_existingFarepoint)) {
          return new r_2.b_2(false, "farepoint(com.calsara.wiu.database.room.models.Farepoint).\n"
                  + " Expected:\n" + _infoFarepoint + "\n"
                  + " Found:\n" + _existingFarepoint);
        }
        final HashMap<String, g_2.a_2> _columnsMetroSchedule = new HashMap<String, g_2.a_2>(15);
        _columnsMetroSchedule.put("code", new g_2.a_2("code", "TEXT", true, 1, null, 1));
        _columnsMetroSchedule.put("name", new g_2.a_2("name", "TEXT", true, 0, null, 1));
        _columnsMetroSchedule.put("line", new g_2.a_2("line", "TEXT", true, 2, null, 1));
        _columnsMetroSchedule.put("days", new g_2.a_2("days", "TEXT", true, 3, null, 1));
        _columnsMetroSchedule.put("stationOpen", new g_2.a_2("stationOpen", "TEXT", true, 0, null, 1));
        _columnsMetroSchedule.put("ticketOfficeOpen", new g_2.a_2("ticketOfficeOpen", "TEXT", true, 0, null, 1));
        _columnsMetroSchedule.put("ticketOfficeClose", new g_2.a_2("ticketOfficeClose", "TEXT", true, 0, null, 1));
        _columnsMetroSchedule.put("stationClose", new g_2.a_2("stationClose", "TEXT", true, 0, null, 1));
        _columnsMetroSchedule.put("destination1", new g_2.a_2("destination1", "TEXT", true, 0, null, 1));
        _columnsMetroSchedule.put("firstTrainD1", new g_2.a_2("firstTrainD1", "TEXT", true, 0, null, 1));
        _columnsMetroSchedule.put("lastTrainD1", new g_2.a_2("lastTrainD1", "TEXT", true, 0, null, 1));
        _columnsMetroSchedule.put("destination2", new g_2.a_2("destination2", "TEXT", true, 0, null, 1));
        _columnsMetroSchedule.put("firstTrainD2", new g_2.a_2("firstTrainD2", "TEXT", true, 0, null, 1));
        _columnsMetroSchedule.put("lastTrainD2", new g_2.a_2("lastTrainD2", "TEXT", true, 0, null, 1));
        _columnsMetroSchedule.put("express", new g_2.a_2("express", "INTEGER", true, 0, null, 1));
        final HashSet<g_2.b_2> _foreignKeysMetroSchedule = new HashSet<g_2.b_2>(0);
        final HashSet<g_2.d_2> _indicesMetroSchedule = new HashSet<g_2.d_2>(0);
        final g_2 _infoMetroSchedule = new g_2("metroSchedule", _columnsMetroSchedule, _foreignKeysMetroSchedule, _indicesMetroSchedule);
        final g_2 _existingMetroSchedule = g_2.a(db, "metroSchedule");
        if (!_infoMetroSchedule.equals(_existingMetroSchedule)) {
          return new r_2.b_2(false, "metroSchedule(com.calsara.wiu.database.room.models.MetroSchedule).\n"
                  + " Expected:\n" + _infoMetroSchedule + "\n"
                  + " Found:\n" + _existingMetroSchedule);
        }
        // line is declared first but gets 0, because measureId alone is the key and so gets 1.
        final HashMap<String, g_2.a_2> _columnsMetroMapper = new HashMap<String, g_2.a_2>(6);
        _columnsMetroMapper.put("line", new g_2.a_2("line", "TEXT", true, 0, null, 1));
        _columnsMetroMapper.put("stationName", new g_2.a_2("stationName", "TEXT", true, 0, null, 1));
        _columnsMetroMapper.put("latitude", new g_2.a_2("latitude", "REAL", true, 0, null, 1));
        _columnsMetroMapper.put("longitude", new g_2.a_2("longitude", "REAL", true, 0, null, 1));
        _columnsMetroMapper.put("measureId", new g_2.a_2("measureId", "TEXT", true, 1, null, 1));
        _columnsMetroMapper.put("gtfsId", new g_2.a_2("gtfsId", "TEXT", true, 0, null, 1));
        final HashSet<g_2.b_2> _foreignKeysMetroMapper = new HashSet<g_2.b_2>(0);
        final HashSet<g_2.d_2> _indicesMetroMapper = new HashSet<g_2.d_2>(0);
        final g_2 _infoMetroMapper = new g_2("metroMapper", _columnsMetroMapper, _foreignKeysMetroMapper, _indicesMetroMapper);
        final g_2 _existingMetroMapper = g_2.a(db, "metroMapper");
        if (!_infoMetroMapper.equals(_existingMetroMapper)) {
          return new r_2.b_2(false, "metroMapper(com.calsara.wiu.database.room.models.MetroMapperData).\n"
                  + " Expected:\n" + _infoMetroMapper + "\n"
                  + " Found:\n" + _existingMetroMapper);
        }
        // Worked example of key positions: antennaId is declared first yet gets 2,
        // measureStationIds gets 1 and carrier 3, following PRIMARY KEY(measureStationIds,
        // antennaId, carrier) rather than column order.
        final HashMap<String, g_2.a_2> _columnsMetroPrediction = new HashMap<String, g_2.a_2>(3);
        _columnsMetroPrediction.put("antennaId", new g_2.a_2("antennaId", "TEXT", true, 2, null, 1));
        _columnsMetroPrediction.put("measureStationIds", new g_2.a_2("measureStationIds", "TEXT", true, 1, null, 1));
        _columnsMetroPrediction.put("carrier", new g_2.a_2("carrier", "TEXT", true, 3, null, 1));
        final HashSet<g_2.b_2> _foreignKeysMetroPrediction = new HashSet<g_2.b_2>(0);
        final HashSet<g_2.d_2> _indicesMetroPrediction = new HashSet<g_2.d_2>(0);
        final g_2 _infoMetroPrediction = new g_2("metroPrediction", _columnsMetroPrediction, _foreignKeysMetroPrediction, _indicesMetroPrediction);
        final g_2 _existingMetroPrediction = g_2.a(db, "metroPrediction");
        if (!_infoMetroPrediction.equals(_existingMetroPrediction)) {
          return new r_2.b_2(false, "metroPrediction(com.calsara.wiu.database.room.models.MetroPredictionData).\n"
                  + " Expected:\n" + _infoMetroPrediction + "\n"
                  + " Found:\n" + _existingMetroPrediction);
        }
        // campaign_v2 marks campaignId 1, name 2 and address 3; the other seven columns are 0.
        final HashMap<String, g_2.a_2> _columnsCampaign = new HashMap<String, g_2.a_2>(10);
        _columnsCampaign.put("campaignId", new g_2.a_2("campaignId", "TEXT", true, 1, null, 1));
        _columnsCampaign.put("name", new g_2.a_2("name", "TEXT", true, 2, null, 1));
        _columnsCampaign.put("usePanel", new g_2.a_2("usePanel", "INTEGER", true, 0, null, 1));
        _columnsCampaign.put("showPlanButton", new g_2.a_2("showPlanButton", "INTEGER", true, 0, null, 1));
        _columnsCampaign.put("mapIcon", new g_2.a_2("mapIcon", "TEXT", true, 0, null, 1));
        _columnsCampaign.put("headerIcon", new g_2.a_2("headerIcon", "TEXT", true, 0, null, 1));
        _columnsCampaign.put("content", new g_2.a_2("content", "TEXT", true, 0, null, 1));
        _columnsCampaign.put("address", new g_2.a_2("address", "TEXT", true, 3, null, 1));
        _columnsCampaign.put("longitude", new g_2.a_2("longitude", "REAL", true, 0, null, 1));
        _columnsCampaign.put("latitude", new g_2.a_2("latitude", "REAL", true, 0, null, 1));
        final HashSet<g_2.b_2> _foreignKeysCampaign = new HashSet<g_2.b_2>(0);
        final HashSet<g_2.d_2> _indicesCampaign = new HashSet<g_2.d_2>(0);
        final g_2 _infoCampaign = new g_2("campaign_v2", _columnsCampaign, _foreignKeysCampaign, _indicesCampaign);
        final g_2 _existingCampaign = g_2.a(db, "campaign_v2");
        if (!_infoCampaign.equals(_existingCampaign)) {
          // The message shows the table name first and the model class in parentheses, the same
          // layout used for the other nine tables.
          return new r_2.b_2(false, "campaign_v2(com.calsara.wiu.database.room.models.CampaignPlace).\n"
                  + " Expected:\n" + _infoCampaign + "\n"
                  + " Found:\n" + _existingCampaign);
        }
        // Reached only when all ten tables matched; null stands where a failure passes its
        // message.
        return new r_2.b_2(true, null);
      }
    }, "c3f36d58d2f87dc993c14d6529db2ad0", "633b08b255e1dd78179114bc1ee52c88");
    // The k_2.b_2 is built from configuration.b and configuration.c plus the callback, and
    // configuration.a turns it into the returned k_2; the callback is the only piece this class
    // contributes.
    final k_2.b_2 _sqliteConfig = k_2.b_2.a(configuration.b)
        .c(configuration.c)
        .b(_openCallback)
        .a();
    final k_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  /**
   * Ignores autoMigrationSpecs and returns an empty fixed-size list from Arrays.asList(), so
   * trying to add to the result throws UnsupportedOperationException.
   */
  @Override
  public List<u0.b_2> j(final Map<Class<? extends u0.a_2>, u0.a_2> autoMigrationSpecs) {
    return Arrays.asList();
  }

  /**
   * Returns a new, empty, mutable HashSet on every call.
   */
  @Override
  public Set<Class<? extends u0.a_2>> n() {
    final HashSet<Class<? extends u0.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends u0.a_2>>();
    return _autoMigrationSpecsSet;
  }

  /**
   * Maps each of the ten DAO interfaces to the list its implementation's getRequiredConverters
   * returns, building a new map per call; a DAO added to this class needs its own put here.
   */
  @Override
  protected Map<Class<?>, List<Class<?>>> o() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(StopDao.class, StopDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GridDao.class, GridDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(RouteDao.class, RouteDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ConfigurationDao.class, ConfigurationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FarepointDao.class, FarepointDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ShapeDao.class, ShapeDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MetroScheduleDao.class, MetroScheduleDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MetroMapperDao.class, MetroMapperDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MetroPredictionDao.class, MetroPredictionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CampaignDao.class, CampaignDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
