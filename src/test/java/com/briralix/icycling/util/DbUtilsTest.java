/*
 * Checks DbUtils against the database file. Upgrading a hand-built version 1 schema to version 2
 * fills the millisecond time columns from the text times. The time-range query excludes both of
 * its bounds. Deleting a route also removes its points and records. Routes come from
 * AppTest.saveRoute or raw SQL, and every read goes through DbUtils.getInstance().
 */
package com.briralix.icycling.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.briralix.icycling.AppTest;
import com.briralix.icycling.model.Route;
import com.briralix.icycling.model.RouteLocation;
import com.briralix.icycling.model.RouteRecord;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.Date;

public class DbUtilsTest extends AppTest {

    @Test
    public void upgradeFromVersionOneFillsInTheLongTimes() {
        File path = RuntimeEnvironment.getApplication().getDatabasePath("icycling.db");
        // The databases directory may not exist before the first open, so it is created first.
        path.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(path, null);
        // Builds the version 1 tables, which have no millisecond time columns yet.
        v1.execSQL("CREATE TABLE route (id TEXT PRIMARY KEY, total_distance TEXT, avg_speed REAL,"
                + " top_speed REAL, min_latitude REAL, min_longtitude REAL, max_latitude REAL,"
                + " max_longtitude REAL, cycle_time INTEGER, total_time INTEGER, rest_time INTEGER,"
                + " break_time INTEGER, calorie DOUBLE, arrived_time TEXT, routeName TEXT, type TEXT,"
                + " userId TEXT, image_path TEXT, target TEXT, createdTime TEXT)");
        v1.execSQL("CREATE TABLE point (id TEXT PRIMARY KEY, routeId TEXT, latitude REAL, longitude REAL,"
                + " speed REAL, altitude REAL, arrivedTime TEXT, weight INTEGER)");
        v1.execSQL("CREATE TABLE route_record (id TEXT, routeId TEXT, latitude REAL, longitude REAL,"
                + " arrivedTime TEXT, leaveTime TEXT, distance TEXT, name TEXT)");
        v1.execSQL("INSERT INTO route (id, createdTime, arrived_time, total_distance) VALUES (?, ?, ?, ?)",
                new Object[] {"old", "2014-05-04 08:00:00", "2014-05-04 09:30:00", "12.5"});
        // This route has no arrived_time, so after the upgrade its arrived long time must be 0.
        v1.execSQL("INSERT INTO route (id, createdTime, total_distance) VALUES (?, ?, ?)",
                new Object[] {"open", "2014-05-05 07:00:00", "3"});
        // Marking the file as version 1 makes the next open through DbUtils take the upgrade path.
        v1.setVersion(1);
        v1.close();

        // This first call through DbUtils opens the file and upgrades it.
        Route route = DbUtils.getInstance().getRoute("old");

        assertEquals(StrUtils.LongStringToDate("2014-05-04 08:00:00").getTime(), route.getCreatedLongTime());
        assertEquals(StrUtils.LongStringToDate("2014-05-04 09:30:00").getTime(), route.getArrivedLongTime());
        // total_distance is a TEXT column, and "12.5" still reads back as 12.5.
        assertEquals(12.5, route.getTotalDistance(), 0);
        Route open = DbUtils.getInstance().getRoute("open");
        assertEquals(StrUtils.LongStringToDate("2014-05-05 07:00:00").getTime(), open.getCreatedLongTime());
        assertEquals(0, open.getArrivedLongTime());
        // The file is now at version 2.
        assertEquals(2, DbUtils.getInstance().getReadableDatabase().getVersion());
    }

    @Test
    public void routesBetweenTimesLeaveOutBothBounds() {
        // The ride is dated a minute ago and cut to whole seconds, so created - 1 and created + 1
        // bracket it exactly.
        Route route = saveRoute(new Date(System.currentTimeMillis() / 1000 * 1000 - 60000), 1, 60, 10);
        long created = route.getCreatedLongTime();

        // The range from created - 1 to created + 1 holds the route.
        assertEquals(1, DbUtils.getInstance().getRoutesBetweenTimes(created - 1, created + 1).size());
        // A lower bound equal to created leaves the route out, and so does an upper bound equal to
        // created on the next line.
        assertEquals(0, DbUtils.getInstance().getRoutesBetweenTimes(created, created + 1000).size());
        assertEquals(0, DbUtils.getInstance().getRoutesBetweenTimes(created - 1000, created).size());
    }

    @Test
    public void deletingARouteDeletesItsPointsAndRecordsOnly() {
        Route gone = saveRoute(new Date(), 1, 60, 10);
        Route kept = saveRoute(new Date(), 2, 60, 10);
        // Each route gets one point and one record, so the delete can be shown to leave the other
        // route's rows alone.
        for (Route route : new Route[] {gone, kept}) {
            RouteLocation point = new RouteLocation();
            point.setLocationId(StrUtils.uuid());
            point.setRouteId(route.getRouteId());
            DbUtils.getInstance().addPoints(Collections.singletonList(point));
            RouteRecord record = new RouteRecord();
            record.setRouteId(route.getRouteId());
            DbUtils.getInstance().addRouteRecord(record);
        }

        // deleteRoute returns true here.
        assertTrue(DbUtils.getInstance().deleteRoute(gone.getRouteId()));

        assertEquals(0, DbUtils.getInstance().getPoints(gone.getRouteId()).size());
        assertEquals(0, DbUtils.getInstance().getRouteRecords(gone.getRouteId()).size());
        assertEquals(1, DbUtils.getInstance().getPoints(kept.getRouteId()).size());
        assertEquals(1, DbUtils.getInstance().getRouteRecords(kept.getRouteId()).size());
        assertEquals(1, DbUtils.getInstance().getRoutes().size());
    }
}
