/*
 * Feeds TrackService GPS fixes and user broadcasts directly, then checks the route it keeps in
 * IcyclingGlobal. The tests cover which fixes are dropped, how distance, break time and average
 * speed add up, and whether ending a ride stores it or drops it. Each test builds the service with
 * the riding flag set, hands it fixes at a fixed longitude about 1.1 s apart, and destroys it at
 * the end.
 */
package com.briralix.icycling.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.baidu.location.BDLocation;
import com.briralix.icycling.AppTest;
import com.briralix.icycling.IcyclingApplication;
import com.briralix.icycling.IcyclingGlobal;
import com.briralix.icycling.model.Route;
import com.briralix.icycling.util.DbUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

public class TrackServiceTest extends AppTest {
    /** About 22 m of latitude. */
    private static final double STEP = 0.0002;

    /**
     * The riding flag is set before create, so it is already true when onCreate runs.
     */
    private TrackService startService() {
        IcyclingApplication.setIsRiding(true);
        return Robolectric.buildService(TrackService.class).create().get();
    }

    /** A fix as the location manager hands it on, a second after the one before. */
    private static void fix(TrackService service, double latitude, float radius) throws InterruptedException {
        // A real sleep keeps the gap between fixes above a second; 22 m over 1.1 s is about 20
        // m/s.
        Thread.sleep(1100);
        BDLocation location = new BDLocation();
        location.setLatitude(latitude);
        location.setLongitude(116.4);
        // The radius is the accuracy of the fix; the tests below accept 10 and drop 150.
        location.setRadius(radius);
        location.setAltitude(43.25);
        location.setLocType(BDLocation.TypeGpsLocation);
        service.onReceiveLocation(location);
    }

    /**
     * Sends the broadcast the service listens for, with the saving flag, and idles so its receiver
     * runs before the next step.
     */
    private static void userAction(String action, boolean saving) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action)
                .putExtra(TrackService.DATA_IS_SAVING, saving));
        idle();
    }

    private static Route route() {
        return IcyclingGlobal.getInstance().getCurrentRoute();
    }

    private static int cachedPoints() {
        return IcyclingGlobal.getInstance().getCacheLocations().size();
    }

    @Test
    public void ignoresPoorAccuracyImpossibleSpeedAndStandingStill() throws Exception {
        TrackService service = startService();
        fix(service, 39.9, 10);
        assertEquals(1, cachedPoints());

        // Three fixes are rejected in turn: a 150 m radius, a jump of 0.01 degrees (about 1.1 km
        // in 1.1 s), and a return to the first point, which is no movement.
        fix(service, 39.9 + STEP, 150);
        fix(service, 39.91, 10);
        fix(service, 39.9, 10);
        assertEquals(0, route().getTotalDistance(), 0);
        // Only the first fix stays cached after all three.
        assertEquals(1, cachedPoints());

        fix(service, 39.9 + STEP, 10);
        // One step of 0.0002 degrees adds about 0.0222 km and a second cached point.
        assertEquals(0.0222, route().getTotalDistance(), 0.001);
        assertEquals(2, cachedPoints());
        service.onDestroy();
    }

    @Test
    public void distancesAddUpWhereTheDecimalSeparatorIsAComma() throws Exception {
        // Under the German default locale the decimal separator is a comma, yet one step must
        // still add about 0.0222 km.
        Locale.setDefault(Locale.GERMANY);
        TrackService service = startService();
        fix(service, 39.9, 10);
        fix(service, 39.9 + STEP, 10);
        assertEquals(0.0222, route().getTotalDistance(), 0.001);
        service.onDestroy();
    }

    @Test
    public void breaksAddNoDistanceAndAverageSpeedRunsOverCyclingTime() throws Exception {
        TrackService service = startService();
        fix(service, 39.9, 10);
        fix(service, 39.9 + STEP, 10);

        // The same action toggles the state: this first broadcast starts a break and the next one
        // resumes the ride.
        userAction(TrackService.USER_RIDING_OR_STOP_ACTION, false);
        fix(service, 39.9 + 2 * STEP, 10);
        fix(service, 39.9 + 3 * STEP, 10);
        userAction(TrackService.USER_RIDING_OR_STOP_ACTION, false);
        fix(service, 39.9 + 4 * STEP, 10);

        Route route = route();
        // Only the step after the break counts, so the total is two steps, 0.0444 km, not the
        // 0.0666 km measured from the last fix before the break.
        assertEquals(0.0444, route.getTotalDistance(), 0.001);
        // Two fixes about 1.1 s apart fall inside the break.
        assertTrue(route.getBreakTime() >= 2);
        assertEquals(route.getTotalTime() - route.getBreakTime(), route.getCycleTime());
        // Kilometres over cycling seconds, times 3600, gives km/h.
        assertEquals(route.getTotalDistance() / route.getCycleTime() * 3600, route.getAvgSpeed(), 0.0001);
        service.onDestroy();
    }

    @Test
    public void endingSavesTheRideWithItsPointsOrDiscardsIt() throws Exception {
        TrackService service = startService();
        fix(service, 39.9, 10);
        fix(service, 39.9 + STEP, 10);
        // The route id is read while the ride is still running, before it ends.
        String saved = IcyclingApplication.getRouteId();

        userAction(TrackService.USER_END_ACTION, true);
        // Ending with saving true stores both points and the route's distance, and the service
        // stops itself.
        assertEquals(2, DbUtils.getInstance().getPoints(saved).size());
        assertEquals(0.0222, DbUtils.getInstance().getRoute(saved).getTotalDistance(), 0.001);
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy();

        service = startService();
        fix(service, 39.9, 10);
        String discarded = IcyclingApplication.getRouteId();
        // Ending with saving false leaves no route under that id.
        userAction(TrackService.USER_END_ACTION, false);
        assertNull(DbUtils.getInstance().getRoute(discarded));
        service.onDestroy();
    }
}
