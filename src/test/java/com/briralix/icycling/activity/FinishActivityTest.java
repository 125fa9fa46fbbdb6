/*
 * Drives the ride summary screen in its two modes: a ride just ended, which can be saved, deleted
 * or dropped with back, and a stored ride from the history, which is read-only. rideJustEnded sets
 * the shared ride state the screen reads from IcyclingApplication and IcyclingGlobal: the riding
 * flag, the current route id, the current route and a map bitmap. Stored-ride intents carry the
 * Route itself as an extra. Saving sets the snapshot's image path only some time after the click,
 * so awaitImagePath polls the database for it.
 */
package com.briralix.icycling.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.briralix.icycling.AppTest;
import com.briralix.icycling.IcyclingApplication;
import com.briralix.icycling.IcyclingGlobal;
import com.briralix.icycling.R;
import com.briralix.icycling.model.Route;
import com.briralix.icycling.util.DbUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;

public class FinishActivityTest extends AppTest {

    /** The ride the service has just ended, with its map snapshot, as the ride tab hands it on. */
    private static Intent rideJustEnded() {
        // Started ten minutes ago with 3.2 of distance and 600 s; the distance is what
        // tv_finish_total_distance shows.
        Route route = saveRoute(new Date(System.currentTimeMillis() - 600000), 3.2, 600, 25);
        // The riding flag and route id must match the saved route, since the tests read
        // getRouteId() back to find it and then check that saving, deleting or back clears them.
        IcyclingApplication.setIsRiding(true);
        IcyclingApplication.setRouteId(route.getRouteId());
        IcyclingGlobal.getInstance().setCurrentRoute(route);
        IcyclingGlobal.getInstance().setBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        return new Intent(RuntimeEnvironment.getApplication(), FinishActivity.class)
                .putExtra(FinishActivity.BITMAP, true)
                .putExtra(FinishActivity.IS_FROM_RIDE_PAGE, true);
    }

    /**
     * Polls up to 50 times, 100 ms apart, running main-looper work in between, about 5 s in all;
     * returns the route once its image path is set, otherwise fails the test.
     */
    private static Route awaitImagePath(String routeId) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Route stored = DbUtils.getInstance().getRoute(routeId);
            if (stored.getImagePath() != null) {
                return stored;
            }
            Thread.sleep(100);
            idle();
        }
        throw new AssertionError("the snapshot was not stored");
    }

    @Test
    public void savingTheRideJustEndedStoresItsSnapshotAndCloses() throws Exception {
        FinishActivity finish = launch(FinishActivity.class, rideJustEnded());
        String routeId = IcyclingApplication.getRouteId();
        assertEquals("3.2", text(finish, R.id.tv_finish_total_distance));

        click(finish, R.id.btn_finish_save);
        Route stored = awaitImagePath(routeId);
        idleFor(200);

        assertTrue(new File(stored.getImagePath()).isFile());
        assertTrue(finish.isFinishing());
        assertFalse(IcyclingApplication.isOnRiding());
        // After a save the current route id is reset to the empty string, not to null.
        assertEquals("", IcyclingApplication.getRouteId());
    }

    @Test
    public void savingWhileTheServiceStillRunsHandsTheEndToIt() throws Exception {
        HomeActivity home = launch(HomeActivity.class);
        beginRide(home);
        // Two GPS readings 0.0002 degrees of latitude apart at the same longitude, about 0.0222 km
        // at roughly 111 km per degree, which the distance check below expects within 0.001.
        gpsFix(39.9, 116.4);
        gpsFix(39.9002, 116.4);
        String routeId = IcyclingApplication.getRouteId();
        click(home, R.id.btn_home_end);
        idleFor(4000);
        // The cast relies on the next activity home started being the finish screen reached by
        // ending the ride.
        FinishActivity finish = (FinishActivity) launchNext(home);

        click(finish, R.id.btn_finish_save);
        Route stored = awaitImagePath(routeId);
        idleFor(200);

        assertEquals(0.0222, stored.getTotalDistance(), 0.001);
        // Both readings are stored as points of the route.
        assertEquals(2, DbUtils.getInstance().getPoints(routeId).size());
        assertTrue(finish.isFinishing());
        assertFalse(IcyclingApplication.isOnRiding());
    }

    @Test
    public void deletingTheRideJustEndedRemovesIt() throws Exception {
        FinishActivity finish = launch(FinishActivity.class, rideJustEnded());
        String routeId = IcyclingApplication.getRouteId();

        click(finish, R.id.btn_finish_delete);
        idleFor(200);

        assertNull(DbUtils.getInstance().getRoute(routeId));
        assertTrue(finish.isFinishing());
    }

    @Test
    public void deletingAStoredRideDuringARideLeavesTheRideRecording() throws Exception {
        HomeActivity home = launch(HomeActivity.class);
        beginRide(home);
        gpsFix(39.9, 116.4);
        String riding = IcyclingApplication.getRouteId();
        Route stored = saveRoute(new Date(System.currentTimeMillis() - 7200000), 12.5, 3600, 30);
        // A stored ride is passed as the ROUTE extra, without the ride-page extras, while a
        // different ride is recording.
        FinishActivity finish = launch(FinishActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                FinishActivity.class).putExtra(FinishActivity.ROUTE, stored));

        click(finish, R.id.btn_finish_delete);
        idleFor(200);

        assertNull(DbUtils.getInstance().getRoute(stored.getRouteId()));
        assertTrue(finish.isFinishing());
        // Deleting a route that is not the current one must leave the riding flag and the current
        // route id untouched.
        assertTrue(IcyclingApplication.isOnRiding());
        assertEquals(riding, IcyclingApplication.getRouteId());
        assertNotNull(DbUtils.getInstance().getRoute(riding));
    }

    @Test
    public void backFromTheRidePageDiscardsTheUnsavedRide() throws Exception {
        FinishActivity finish = launch(FinishActivity.class, rideJustEnded());
        String routeId = IcyclingApplication.getRouteId();

        // The checks follow with no idle, so the ride must be deleted and the flag cleared within
        // the key dispatch itself.
        finish.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertNull(DbUtils.getInstance().getRoute(routeId));
        assertFalse(IcyclingApplication.isOnRiding());
        assertTrue(finish.isFinishing());
    }

    @Test
    public void aStoredRideWhoseImageIsGoneShowsTheErrorImage() {
        Route route = saveRoute(new Date(System.currentTimeMillis() - 7200000), 12.5, 3600, 30);
        // The path names a file that was never written, so the image view can only fall back to
        // its error image.
        route.setImagePath(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.icyjpg").getPath());
        DbUtils.getInstance().updateRoute(route);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinishActivity.class)
                .putExtra(FinishActivity.ROUTE, DbUtils.getInstance().getRoute(route.getRouteId()));
        FinishActivity finish = launch(FinishActivity.class, intent);

        assertNotNull(((ImageView) finish.findViewById(R.id.iv_finish_shot_image)).getDrawable());
    }

    @Test
    public void aStoredRideIsReadOnlyAndItsImageOpensTheRouteMap() throws Exception {
        Route route = saveRoute(new Date(System.currentTimeMillis() - 7200000), 12.5, 3600, 30);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinishActivity.class)
                .putExtra(FinishActivity.ROUTE, DbUtils.getInstance().getRoute(route.getRouteId()));
        FinishActivity finish = launch(FinishActivity.class, intent);

        // The save area is hidden for stored rides, and the 3600 s ride time shows as 01:00:00.
        assertEquals(View.GONE, finish.findViewById(R.id.rl_finish_save).getVisibility());
        assertEquals("12.5", text(finish, R.id.tv_finish_total_distance));
        assertEquals("01:00:00", text(finish, R.id.tv_finish_total_time));

        // Tapping the snapshot opens MapActivity with the route under its ROUTE extra.
        click(finish, R.id.iv_finish_shot_image);
        Intent map = shadowOf(finish).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertNotNull(map.getSerializableExtra(MapActivity.ROUTE));
    }
}
