/*
 * Stores cycling rides in a local SQLite database with three tables: routes, the points recorded
 * along each route, and named stop records. A route is first inserted with only its identity
 * fields by saveRoute, and its ride statistics are filled in later by updateRoute using the same
 * id. Points and records are linked to a route through a routeId text column, and deleteRoute
 * removes all three together. Every data method gets the database from the shared singleton, so
 * getInstance must run first, and it also fills the table map that onCreate and dropAllTables
 * walk. Errors are logged and swallowed, so callers get null, false, an empty list or no effect
 * instead of an exception.
 */
package com.briralix.icycling.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.briralix.icycling.IcyclingApplication;
import com.briralix.icycling.model.Route;
import com.briralix.icycling.model.RouteLocation;
import com.briralix.icycling.model.RouteRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Singleton helper that owns the schema and all reads and writes for routes, points and route
 * records; the constructor is private, so every caller goes through getInstance.
 */
public class DbUtils extends SQLiteOpenHelper {

    /**
     * Log tag built from the fully qualified class name.
     */
    private static final String TAG = DbUtils.class.getName();

    private static final String DATA_BASE_NAME = "icycling.db";

    /**
     * Schema version handed to the helper; the only migration written in onUpgrade is from 1 to 2,
     * so raising this value needs a matching branch there.
     */
    private static final int DATA_BASE_VERSION = 2;

    /**
     * Template whose %1$s is filled with each table name from the tables map in dropAllTables.
     */
    private static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS %1$s";

    /**
     * Maps each table name to its CREATE template; getInstance fills it once, and onCreate and
     * dropAllTables iterate its keys, so a new table must be registered here to be created or
     * dropped.
     */
    private static Map<String, String> tables;

    /**
     * The single helper instance, created on the first getInstance call with the application
     * context.
     */
    private static DbUtils instance;

    /**
     * Column names and the CREATE template for the route table; the other methods use these
     * constants, not literal strings, so renaming a column here changes every query.
     */
    interface IRouteTable {

        String TABLE_NAME = "route";

        /**
         * The %1$S conversion upper-cases its argument, so "route" is created as ROUTE; SQLite
         * table names ignore case, so queries using the lowercase name still find it. Each time
         * exists twice, as display text and as a LONG millisecond value used for range queries.
         */
        String CREATE_ROUTE_TABLE_SQL = " CREATE TABLE IF NOT EXISTS %1$S (id TEXT PRIMARY KEY,"
                + " total_distance TEXT, avg_speed REAL, top_speed REAL, min_latitude REAL, min_longtitude REAL,"
                + " max_latitude REAL, max_longtitude REAL, cycle_time INTEGER, total_time INTEGER, rest_time INTEGER,"
                + " break_time INTEGER, calorie DOUBLE, arrived_time TEXT, arrived_long_time LONG, routeName TEXT,"
                + " type TEXT, userId TEXT, image_path TEXT, target TEXT, createdTime TEXT, created_long_time LONG)";

        String ROUTE_ID = "id";

        String TOTAL_DISTANCE = "total_distance";

        String AVG_SPEED = "avg_speed";

        String TOP_SPEED = "top_speed";

        String MIN_LAT = "min_latitude";

        String MIN_LNG = "min_longtitude";

        String MAX_LAT = "max_latitude";

        String MAX_LNG = "max_longtitude";

        String CYCLE_TIME = "cycle_time";

        String TOTAL_TIME = "total_time";

        String REST_TIME = "rest_time";

        String BREAK_TIME = "break_time";

        String CALORIE = "calorie";

        String ARRIVED_TIME = "arrived_time";

        String ARRIVED_LONG_TIME = "arrived_long_time";

        String ROUTE_NAME = "routeName";

        String TYPE = "type";

        String USER_ID = "userId";

        String IMAGE_PATH = "image_path";

        String TARGET_ID = "target";

        String CREATED_TIME = "createdTime";

        String CREATED_LONG_TIME = "created_long_time";
    }

    /**
     * Column names and the CREATE template for the point table, one row per recorded location,
     * linked to its route by routeId.
     */
    interface IPointTable {

        String TABLE_NAME = "point";

        /**
         * id is the primary key here, so a second point with the same id is not stored.
         */
        String CREATE_TABLE_SQL = " CREATE TABLE IF NOT EXISTS %1$S (id TEXT PRIMARY KEY, routeId TEXT,"
                + " latitude REAL, longitude REAL, speed REAL, altitude REAL, arrivedTime TEXT, weight INTEGER)";

        String POINT_ID = "id";

        String POINT_LONGITUDE = "longitude";

        String POINT_ALTITUDE = "altitude";

        String POINT_LATITUDE = "latitude";

        String POINT_SPEED = "speed";

        String POINT_WEIGHT = "weight";

        String POINT_ARRIVED_TIME = "arrivedTime";

        String ROUTE_ID = "routeId";
    }

    /**
     * Column names and the CREATE template for route records, the named stops of a route with
     * arrival and leave times and a distance.
     */
    interface IRouteRecordTable {

        String TABLE_NAME = "route_record";

        /**
         * Unlike the other tables, id has no PRIMARY KEY, so several rows may share one id, and
         * updateRouteRecord then changes all of them.
         */
        String CREATE_TABLE_SQL = " CREATE TABLE IF NOT EXISTS %1$S (id TEXT"
                + ", routeId TEXT, latitude REAL, longitude REAL, arrivedTime TEXT, leaveTime TEXT"
                + ", distance TEXT, name TEXT)";

        String POINT_ID = "id";

        String ROUTE_ID = "routeId";

        String ARRIVED_TIME = "arrivedTime";

        String LEAVE_TIME = "leaveTime";

        String LATITUDE = "latitude";

        String LONGITUDE = "longitude";

        String NAME = "name";

        String DISTANCE = "distance";
    }

    private DbUtils(Context context) {
        // The null factory makes queries use the default cursor; the version decides whether
        // onCreate or onUpgrade runs on first open.
        super(context, DATA_BASE_NAME, null, DATA_BASE_VERSION);
    }

    /**
     * Creates the helper on the first call and registers the three table templates; later calls
     * return the same object.
     */
    public static DbUtils getInstance() {
        if (null == instance) {
            instance = new DbUtils(IcyclingApplication.getInstance());
        }

        // The map is filled here and not in the constructor, so it exists before the first
        // getWritableDatabase or getReadableDatabase call can trigger onCreate.
        if (null == tables) {
            tables = new HashMap<String, String>();
            tables.put(IRouteTable.TABLE_NAME, IRouteTable.CREATE_ROUTE_TABLE_SQL);
            tables.put(IRouteRecordTable.TABLE_NAME, IRouteRecordTable.CREATE_TABLE_SQL);
            tables.put(IPointTable.TABLE_NAME, IPointTable.CREATE_TABLE_SQL);
        }

        return instance;
    }

    /**
     * Called by the framework when the database file does not exist yet; creates every table in
     * the map inside a single transaction.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // If the map was never filled, no tables are created; the map is only filled in
        // getInstance, which is also the only place an instance is built.
        if (null != db && null != tables) {
            try {
                db.beginTransaction();
                // HashMap order is unspecified, which is harmless here because the tables have no
                // references to one another.
                Iterator<String> iterator = tables.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Fills the template's %1$S with the map key, so "point" becomes CREATE TABLE
                    // IF NOT EXISTS POINT (...).
                    String sql = String.format(tables.get(key), key);
                    db.execSQL(sql);
                }

                // Reached only when every CREATE ran; if one throws, the error is logged and
                // endTransaction rolls back all tables from this pass.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.e(TAG, "database tables create error " + e.getMessage());
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Migrates from version 1 to 2 by adding the two LONG time columns to the route table and
     * filling them from the existing text times; any other version pair leaves the schema
     * unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (null != db) {
            if (1 == oldVersion && 2 == newVersion) {
                try {
                    db.beginTransaction();
                    // SQLite's ALTER TABLE only appends columns, and the square brackets quote the
                    // identifiers; both ALTERs run inside the transaction, so they are undone if
                    // the backfill below throws.
                    String alterTimeLongSql = "alter table [" + IRouteTable.TABLE_NAME + "] add ["
                            + IRouteTable.CREATED_LONG_TIME + "] LONG ";
                    String alterArrivedTimeSql = "alter table [" + IRouteTable.TABLE_NAME + "] add ["
                            + IRouteTable.ARRIVED_LONG_TIME + "] LONG ";
                    db.execSQL(alterTimeLongSql);
                    db.execSQL(alterArrivedTimeSql);
                    // Fill the new long-time columns from the existing string times
                    Cursor cursor = db.query(IRouteTable.TABLE_NAME, null, null, null, null, null,
                            null);
                    if (cursor.moveToFirst()) {
                        do {
                            ContentValues values = new ContentValues();
                            String arrivedTime = cursor.getString(cursor
                                    .getColumnIndex(IRouteTable.ARRIVED_TIME));
                            // A ride still being recorded has no arrival time yet; its long one stays empty.
                            if (arrivedTime != null) {
                                values.put(IRouteTable.ARRIVED_LONG_TIME,
                                        StrUtils.LongStringToDate(arrivedTime).getTime());
                            }
                            // Parses the created time text into a Date and stores Date.getTime(),
                            // the milliseconds since the epoch, so getRoutesBetweenTimes can
                            // compare numbers; an exception while parsing any row aborts the whole
                            // migration.
                            values.put(
                                    IRouteTable.CREATED_LONG_TIME,
                                    StrUtils.LongStringToDate(
                                            cursor.getString(cursor
                                                    .getColumnIndex(IRouteTable.CREATED_TIME)))
                                            .getTime());
                            // Writes the converted values back to the row with the same primary
                            // key, one update per route row.
                            db.update(IRouteTable.TABLE_NAME,
                                    values,
                                    IRouteTable.ROUTE_ID + " = ? ",
                                    new String[] {
                                        cursor.getString(cursor
                                                .getColumnIndex(IRouteTable.ROUTE_ID))
                                    });
                        } while (cursor.moveToNext());
                    }
                    // The cursor is closed before commit; if an exception is thrown earlier, the
                    // catch block runs and this close is skipped.
                    cursor.close();

                    // Commits the new columns and every backfilled row together; without this
                    // call, endTransaction rolls all of them back.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Logger.e(TAG, "upgrade database error " + e.getMessage());
                } finally {
                    // This condition matches the outer one, so the transaction started above is
                    // always ended here, whether the steps succeeded or failed.
                    if (1 == oldVersion && 2 == newVersion) {
                        db.endTransaction();
                    }
                }
            }
        }
    }

    /**
     * Drops every table listed in the map, inside one transaction; a failure is logged and rolls
     * back all drops.
     */
    private void dropAllTables(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            Iterator<String> iterator = tables.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Uses the lowercase %1$s template; SQLite matches table names without regard to
                // case, so this still finds the upper-cased tables.
                String sql = String.format(DROP_TABLE_SQL, key);
                db.execSQL(sql);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "drop table error " + e.getMessage());
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Inserts one stop record for a route; because the record id is not a primary key, inserting
     * the same id twice creates two rows.
     */
    public void addRouteRecord(RouteRecord location) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(IRouteRecordTable.POINT_ID, location.getLocationId());
            values.put(IRouteRecordTable.ROUTE_ID, location.getRouteId());
            values.put(IRouteRecordTable.ARRIVED_TIME, location.getArrivedTime());
            values.put(IRouteRecordTable.LEAVE_TIME, location.getLeaveTime());
            values.put(IRouteRecordTable.LATITUDE, location.getLatitude());
            values.put(IRouteRecordTable.LONGITUDE, location.getLongitude());
            values.put(IRouteRecordTable.NAME, location.getName());
            values.put(IRouteRecordTable.DISTANCE, location.getDistance());

            // SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing,
            // and that result is ignored, so such failures are neither logged nor reported.
            db.insert(IRouteRecordTable.TABLE_NAME, null, values);
        } catch (Exception e) {
            Logger.e(TAG, "add route record into database error " + e.getMessage());
        }
    }

    /**
     * Returns every stop record whose routeId equals the argument, in whatever order SQLite yields
     * them; the list is empty when none match or when an error occurs.
     */
    public List<RouteRecord> getRouteRecords(String routeId) {
        List<RouteRecord> routeRecords = new ArrayList<RouteRecord>();
        SQLiteDatabase db = null;

        Cursor cursor = null;
        try {
            db = instance.getReadableDatabase();
            // The route id is bound as a ? argument instead of being concatenated, so quotes in it
            // cannot change the SQL.
            cursor = db.query(IRouteRecordTable.TABLE_NAME,
                    null,
                    IRouteRecordTable.ROUTE_ID + " = ? ",
                    new String[] {
                        routeId
                    },
                    null,
                    null,
                    null);

            // moveToFirst is false for an empty result, which skips the loop and leaves the list
            // empty.
            if (cursor.moveToFirst()) {
                do {
                    RouteRecord routeRecord = new RouteRecord();
                    routeRecord.setRouteId(cursor.getString(cursor
                            .getColumnIndex(IRouteRecordTable.ROUTE_ID)));
                    routeRecord.setLocationId(cursor.getString(cursor
                            .getColumnIndex(IRouteRecordTable.POINT_ID)));
                    routeRecord.setArrivedTime(cursor.getString(cursor
                            .getColumnIndex(IRouteRecordTable.ARRIVED_TIME)));
                    routeRecord.setLatitude(cursor.getDouble(cursor
                            .getColumnIndex(IRouteRecordTable.LATITUDE)));
                    routeRecord.setLongitude(cursor.getDouble(cursor
                            .getColumnIndex(IRouteRecordTable.LONGITUDE)));
                    routeRecord.setLeaveTime(cursor.getString(cursor
                            .getColumnIndex(IRouteRecordTable.LEAVE_TIME)));
                    routeRecord.setName(cursor.getString(cursor
                            .getColumnIndex(IRouteRecordTable.NAME)));
                    routeRecord.setDistance(cursor.getDouble(cursor
                            .getColumnIndex(IRouteRecordTable.DISTANCE)));

                    routeRecords.add(routeRecord);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.e(TAG, "get route records from database error " + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return routeRecords;
    }

    /**
     * Rewrites every column except id for the rows whose id equals the record's location id; when
     * no row matches, nothing changes and nothing is reported.
     */
    public void updateRouteRecord(RouteRecord location) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(IRouteRecordTable.ROUTE_ID, location.getRouteId());
            values.put(IRouteRecordTable.ARRIVED_TIME, location.getArrivedTime());
            values.put(IRouteRecordTable.LEAVE_TIME, location.getLeaveTime());
            values.put(IRouteRecordTable.LATITUDE, location.getLatitude());
            values.put(IRouteRecordTable.LONGITUDE, location.getLongitude());
            values.put(IRouteRecordTable.NAME, location.getName());
            values.put(IRouteRecordTable.DISTANCE, location.getDistance());

            // Matches on the id column, not routeId; since ids are not unique in this table, every
            // row sharing that id receives the same values.
            db.update(IRouteRecordTable.TABLE_NAME, values, IRouteRecordTable.POINT_ID + " = ? ",
                    new String[] {
                        location.getLocationId()
                    });
        } catch (Exception e) {
            Logger.e(TAG, "update route record name to database error " + e.getMessage());
        }
    }

    /**
     * Deletes every row of the stop-record table; passing null as the where clause removes all
     * rows.
     */
    public void clearRouteRecordTable() {

        try {
            SQLiteDatabase db = instance.getWritableDatabase();
            db.delete(IRouteRecordTable.TABLE_NAME, null, null);
        } catch (Exception e) {
            Logger.e(TAG, "clear route record from database error " + e.getMessage());
        }
    }

    /**
     * Inserts all given points in one transaction, which is much faster in SQLite than a separate
     * commit per insert.
     */
    public void addPoints(List<RouteLocation> points) {
        SQLiteDatabase db = null;
        try {
            db = instance.getWritableDatabase();
            // beginTransaction follows a successful getWritableDatabase, so db is non-null
            // whenever the finally block must end the transaction.
            db.beginTransaction();

            for (int i = 0; i < points.size(); i++) {
                RouteLocation point = points.get(i);
                ContentValues values = new ContentValues();
                values.put(IPointTable.POINT_ID, point.getLocationId());
                values.put(IPointTable.ROUTE_ID, point.getRouteId());
                values.put(IPointTable.POINT_ARRIVED_TIME, point.getArrivedTime());
                values.put(IPointTable.POINT_LATITUDE, point.getLatitude());
                values.put(IPointTable.POINT_LONGITUDE, point.getLongitude());
                values.put(IPointTable.POINT_WEIGHT, point.getWeight());
                values.put(IPointTable.POINT_ALTITUDE, point.getAltitude());
                values.put(IPointTable.POINT_SPEED, point.getSpeed());

                // A point whose id already exists violates the primary key; insert returns -1 for
                // it, the loop keeps going, and the remaining points are still committed.
                db.insert(IPointTable.TABLE_NAME, null, values);
            }

            // Reached only when no exception occurs; a null list throws before this line, and the
            // error is logged, so no points from the call are kept.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "add points to database error " + e.getMessage());
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns every stored point of the given route; the query has no ORDER BY, so callers that
     * need time order must sort the list themselves.
     */
    public List<RouteLocation> getPoints(String routeId) {
        List<RouteLocation> points = new ArrayList<RouteLocation>();
        SQLiteDatabase db = null;

        Cursor cursor = null;
        try {
            db = instance.getReadableDatabase();
            // Selects all columns, which is what makes each getColumnIndex lookup below find its
            // column.
            cursor = db.query(IPointTable.TABLE_NAME, null, IPointTable.ROUTE_ID + " = ? ",
                    new String[] {
                        routeId
                    }, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    RouteLocation point = new RouteLocation();

                    point.setArrivedTime(cursor.getString(cursor
                            .getColumnIndex(IPointTable.POINT_ARRIVED_TIME)));
                    point.setLocationId(cursor.getString(cursor.getColumnIndex(IPointTable.POINT_ID)));
                    point.setLatitude(cursor.getDouble(cursor.getColumnIndex(IPointTable.POINT_LATITUDE)));
                    point.setLongitude(cursor.getDouble(cursor
                            .getColumnIndex(IPointTable.POINT_LONGITUDE)));
                    point.setRouteId(cursor.getString(cursor.getColumnIndex(IPointTable.ROUTE_ID)));
                    point.setWeight(cursor.getInt(cursor.getColumnIndex(IPointTable.POINT_WEIGHT)));
                    point.setAltitude(cursor.getDouble(cursor.getColumnIndex(IPointTable.POINT_ALTITUDE)));
                    point.setSpeed(cursor.getFloat(cursor.getColumnIndex(IPointTable.POINT_SPEED)));

                    points.add(point);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Logger.e(TAG, "get points from database error " + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return points;
    }

    public void clearPointTable() {
        try {
            SQLiteDatabase db = instance.getWritableDatabase();
            db.delete(IPointTable.TABLE_NAME, null, null);
        } catch (Exception e) {
            Logger.e(TAG, "clear points from database error " + e.getMessage());
        }
    }

    /**
     * Inserts a new route row holding only id, name, created times and target; the statistics
     * columns stay empty until updateRoute writes them for the same id.
     */
    public void saveRoute(Route route) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put(IRouteTable.ROUTE_ID, route.getRouteId());
            values.put(IRouteTable.ROUTE_NAME, route.getRouteName());
            values.put(IRouteTable.CREATED_TIME, route.getCreatedTime());
            values.put(IRouteTable.CREATED_LONG_TIME, route.getCreatedLongTime());
            values.put(IRouteTable.TARGET_ID, route.getTargetId());
            // A second save with an existing route id breaks the primary key; insert then returns
            // -1 and the existing row stays unchanged.
            db.insert(IRouteTable.TABLE_NAME, null, values);
        } catch (Exception e) {
            Logger.e(TAG, "save new route into database error " + e.getMessage());
        }
    }

    /**
     * Writes the finished ride's statistics, bounding box, arrival times and image path onto the
     * row saved earlier; name, created times and target are left as they were.
     */
    public void updateRoute(Route route) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put(IRouteTable.ARRIVED_TIME, route.getArrivedTime());
            values.put(IRouteTable.ARRIVED_LONG_TIME, route.getArrivedLongTime());
            values.put(IRouteTable.AVG_SPEED, route.getAvgSpeed());
            values.put(IRouteTable.CALORIE, route.getTotalCalorie());
            values.put(IRouteTable.CYCLE_TIME, route.getCycleTime());
            values.put(IRouteTable.MAX_LAT, route.getMaxLat());
            values.put(IRouteTable.MAX_LNG, route.getMaxLng());
            values.put(IRouteTable.MIN_LAT, route.getMinLat());
            values.put(IRouteTable.MIN_LNG, route.getMinLng());
            values.put(IRouteTable.TOTAL_DISTANCE, route.getTotalDistance());
            values.put(IRouteTable.TOTAL_TIME, route.getTotalTime());
            values.put(IRouteTable.IMAGE_PATH, route.getImagePath());
            values.put(IRouteTable.REST_TIME, route.getRestTime());
            values.put(IRouteTable.TOP_SPEED, route.getTopSpeed());
            values.put(IRouteTable.BREAK_TIME, route.getBreakTime());
            // Matches on the primary key, so at most one row changes; if saveRoute was never
            // called for this id, nothing is written.
            db.update(IRouteTable.TABLE_NAME, values, IRouteTable.ROUTE_ID + " = ? ", new String[] {
                route.getRouteId()
            });
        } catch (Exception e) {
            Logger.e(TAG, "update route into database error " + e.getMessage());
        }
    }

    /**
     * Loads one route by id, or returns null when no row matches or the query fails.
     */
    public Route getRoute(String routeId) {
        Route route = null;

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = instance.getReadableDatabase();
            cursor = db.query(IRouteTable.TABLE_NAME, null,
                    IRouteTable.ROUTE_ID + " = ? ", new String[] {
                        routeId
                    }, null, null, null);

            // The id is the primary key, so at most one row can match and only the first row is
            // read.
            if (cursor.moveToFirst()) {
                route = new Route();

                route.setRouteId(cursor.getString(cursor.getColumnIndex(IRouteTable.ROUTE_ID)));
                route.setRouteName(cursor.getString(cursor.getColumnIndex(IRouteTable.ROUTE_NAME)));
                route.setCreatedTime(cursor
                        .getString(cursor.getColumnIndex(IRouteTable.CREATED_TIME)));
                route.setCreatedLongTime(cursor.getLong(cursor
                        .getColumnIndex(IRouteTable.CREATED_LONG_TIME)));
                route.setTargetId(cursor.getString(cursor.getColumnIndex(IRouteTable.TARGET_ID)));

                route.setAvgSpeed(cursor.getDouble(cursor.getColumnIndex(IRouteTable.AVG_SPEED)));
                route.setTopSpeed(cursor.getDouble(cursor.getColumnIndex(IRouteTable.TOP_SPEED)));

                route.setArrivedTime(cursor.getString(cursor
                        .getColumnIndex(IRouteTable.ARRIVED_TIME)));
                route.setArrivedLongTime(cursor.getLong(cursor
                        .getColumnIndex(IRouteTable.ARRIVED_LONG_TIME)));

                route.setCycleTime(cursor.getLong(cursor.getColumnIndex(IRouteTable.CYCLE_TIME)));
                route.setTotalTime(cursor.getLong(cursor.getColumnIndex(IRouteTable.TOTAL_TIME)));
                route.setRestTime(cursor.getLong(cursor.getColumnIndex(IRouteTable.REST_TIME)));
                route.setBreakTime(cursor.getLong(cursor.getColumnIndex(IRouteTable.BREAK_TIME)));

                route.setTotalDistance(cursor.getDouble(cursor
                        .getColumnIndex(IRouteTable.TOTAL_DISTANCE)));
                route.setTotalCalorie(cursor.getLong(cursor.getColumnIndex(IRouteTable.CALORIE)));

                route.setMinLng(cursor.getDouble(cursor.getColumnIndex(IRouteTable.MIN_LNG)));
                route.setMinLat(cursor.getDouble(cursor.getColumnIndex(IRouteTable.MIN_LAT)));
                route.setMaxLng(cursor.getDouble(cursor.getColumnIndex(IRouteTable.MAX_LNG)));
                route.setMaxLat(cursor.getDouble(cursor.getColumnIndex(IRouteTable.MAX_LAT)));

                route.setImagePath(cursor.getString(cursor.getColumnIndex(IRouteTable.IMAGE_PATH)));

                // Every Route built in this class is flagged offline, as is done in getRoutes and
                // getRoutesBetweenTimes.
                route.setOffline(true);
            }

        } catch (Exception e) {
            Logger.e(TAG, "get route from database error " + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return route;
    }

    /**
     * Returns the routes whose created_long_time lies strictly between the two millisecond values;
     * rows created before the version 2 columns existed are only found if onUpgrade filled them
     * in.
     */
    public List<Route> getRoutesBetweenTimes(long startTime, long endTime) {
        List<Route> routes = new ArrayList<Route>();
        SQLiteDatabase db = null;

        Cursor cursor = null;
        // Both bounds are exclusive: with startTime 1000 and endTime 2000, routes created at 1000
        // or 2000 are left out and one created at 1500 is returned.
        String whereClause = IRouteTable.CREATED_LONG_TIME + ">?"
                + " and " + IRouteTable.CREATED_LONG_TIME + "<?";
        // The bounds are passed as text; the column's LONG type gives it numeric affinity in
        // SQLite, so the text is compared as a number rather than as a string.
        String[] whereArgs = new String[] {
                "" + startTime, "" + endTime
        };
        try {
            db = instance.getReadableDatabase();
            cursor = db.query(IRouteTable.TABLE_NAME, null, whereClause, whereArgs, null, null,
                    null);

            if (cursor.moveToFirst()) {
                do {
                    Route route = new Route();

                    route.setRouteId(cursor.getString(cursor.getColumnIndex(IRouteTable.ROUTE_ID)));
                    route.setRouteName(cursor.getString(cursor
                            .getColumnIndex(IRouteTable.ROUTE_NAME)));
                    route.setCreatedTime(cursor
                            .getString(cursor.getColumnIndex(IRouteTable.CREATED_TIME)));
                    route.setCreatedLongTime(cursor.getLong(cursor
                            .getColumnIndex(IRouteTable.CREATED_LONG_TIME)));
                    route.setTargetId(cursor.getString(cursor.getColumnIndex(IRouteTable.TARGET_ID)));

                    route.setAvgSpeed(cursor.getDouble(cursor.getColumnIndex(IRouteTable.AVG_SPEED)));

                    route.setArrivedTime(cursor.getString(cursor
                            .getColumnIndex(IRouteTable.ARRIVED_TIME)));
                    route.setArrivedLongTime(cursor.getLong(cursor
                            .getColumnIndex(IRouteTable.ARRIVED_LONG_TIME)));

                    route.setCycleTime(cursor.getLong(cursor.getColumnIndex(IRouteTable.CYCLE_TIME)));
                    route.setTotalTime(cursor.getLong(cursor.getColumnIndex(IRouteTable.TOTAL_TIME)));
                    route.setBreakTime(cursor.getLong(cursor.getColumnIndex(IRouteTable.BREAK_TIME)));

                    route.setTotalDistance(cursor.getDouble(cursor
                            .getColumnIndex(IRouteTable.TOTAL_DISTANCE)));
                    route.setTotalCalorie(cursor.getLong(cursor.getColumnIndex(IRouteTable.CALORIE)));

                    route.setMinLng(cursor.getDouble(cursor.getColumnIndex(IRouteTable.MIN_LNG)));
                    route.setMinLat(cursor.getDouble(cursor.getColumnIndex(IRouteTable.MIN_LAT)));
                    route.setMaxLng(cursor.getDouble(cursor.getColumnIndex(IRouteTable.MAX_LNG)));
                    route.setMaxLat(cursor.getDouble(cursor.getColumnIndex(IRouteTable.MAX_LAT)));

                    route.setImagePath(cursor
                            .getString(cursor.getColumnIndex(IRouteTable.IMAGE_PATH)));
                    route.setTopSpeed(cursor.getDouble(cursor.getColumnIndex(IRouteTable.TOP_SPEED)));
                    route.setRestTime(cursor.getLong(cursor.getColumnIndex(IRouteTable.REST_TIME)));

                    route.setOffline(true);

                    routes.add(route);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Logger.e(TAG, "get route from database error " + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return routes;
    }

    /**
     * Deletes a route and, only when that route row existed, its stop records and points; returns
     * true only in that case.
     */
    public boolean deleteRoute(String routeId) {
        boolean result = false;
        String whereClause = IRouteTable.ROUTE_ID + "=?";
        String[] whereArgs = new String[] {
            routeId
        };
        // The point table also names its link column routeId, so this single clause and the same
        // argument array serve both deletes.
        String relateWhereClause = IRouteRecordTable.ROUTE_ID + "=?";
        try {
            SQLiteDatabase db = instance.getWritableDatabase();
            int success = db.delete(IRouteTable.TABLE_NAME, whereClause, whereArgs);
            // If no route row matched, the linked tables are left untouched and the method returns
            // false.
            if (success > 0) {
                db.delete(IRouteRecordTable.TABLE_NAME, relateWhereClause, whereArgs);
                db.delete(IPointTable.TABLE_NAME, relateWhereClause, whereArgs);
                result = true;
            }
        } catch (Exception e) {
            Logger.e(TAG, "delete route : " + routeId + " from database error " + e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Loads every route in the table, in no stated order, building each one as
     * getRoutesBetweenTimes does; returns an empty list on error.
     */
    public List<Route> getRoutes() {
        List<Route> routes = new ArrayList<Route>();
        SQLiteDatabase db = null;

        Cursor cursor = null;
        try {
            db = instance.getReadableDatabase();
            cursor = db.query(IRouteTable.TABLE_NAME, null, null, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    Route route = new Route();

                    route.setRouteId(cursor.getString(cursor.getColumnIndex(IRouteTable.ROUTE_ID)));
                    route.setRouteName(cursor.getString(cursor
                            .getColumnIndex(IRouteTable.ROUTE_NAME)));
                    route.setCreatedTime(cursor
                            .getString(cursor.getColumnIndex(IRouteTable.CREATED_TIME)));
                    route.setCreatedLongTime(cursor.getLong(cursor
                            .getColumnIndex(IRouteTable.CREATED_LONG_TIME)));
                    route.setTargetId(cursor.getString(cursor.getColumnIndex(IRouteTable.TARGET_ID)));

                    route.setAvgSpeed(cursor.getDouble(cursor.getColumnIndex(IRouteTable.AVG_SPEED)));

                    route.setArrivedTime(cursor.getString(cursor
                            .getColumnIndex(IRouteTable.ARRIVED_TIME)));
                    route.setArrivedLongTime(cursor.getLong(cursor
                            .getColumnIndex(IRouteTable.ARRIVED_LONG_TIME)));

                    route.setCycleTime(cursor.getLong(cursor.getColumnIndex(IRouteTable.CYCLE_TIME)));
                    route.setTotalTime(cursor.getLong(cursor.getColumnIndex(IRouteTable.TOTAL_TIME)));
                    route.setBreakTime(cursor.getLong(cursor.getColumnIndex(IRouteTable.BREAK_TIME)));

                    route.setTotalDistance(cursor.getDouble(cursor
                            .getColumnIndex(IRouteTable.TOTAL_DISTANCE)));
                    route.setTotalCalorie(cursor.getLong(cursor.getColumnIndex(IRouteTable.CALORIE)));

                    route.setMinLng(cursor.getDouble(cursor.getColumnIndex(IRouteTable.MIN_LNG)));
                    route.setMinLat(cursor.getDouble(cursor.getColumnIndex(IRouteTable.MIN_LAT)));
                    route.setMaxLng(cursor.getDouble(cursor.getColumnIndex(IRouteTable.MAX_LNG)));
                    route.setMaxLat(cursor.getDouble(cursor.getColumnIndex(IRouteTable.MAX_LAT)));

                    route.setImagePath(cursor
                            .getString(cursor.getColumnIndex(IRouteTable.IMAGE_PATH)));
                    route.setTopSpeed(cursor.getDouble(cursor.getColumnIndex(IRouteTable.TOP_SPEED)));
                    route.setRestTime(cursor.getLong(cursor.getColumnIndex(IRouteTable.REST_TIME)));

                    route.setOffline(true);

                    routes.add(route);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Logger.e(TAG, "get route from database error " + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return routes;
    }

    /**
     * Deletes every row of the route table, leaving its points and stop records in place.
     */
    public void clearRouteTable() {
        try {
            SQLiteDatabase db = instance.getWritableDatabase();
            db.delete(IRouteTable.TABLE_NAME, null, null);
        } catch (Exception e) {
            Logger.e(TAG, "clear route from database error " + e.getMessage());
        }
    }

    /**
     * Empties all three tables; each clear method catches its own errors, so a failure in one is
     * logged and the other two still run.
     */
    public void clearRouteInfo() {
        clearPointTable();
        clearRouteTable();
        clearRouteRecordTable();
    }

}
