/*
 * Exercises the ride tab of HomeActivity. It checks the GPS check before a ride starts, the reset
 * of the satellite ring, the press effect of a map button, and a whole ride with fixes, a break
 * and an end that leads to the finish screen. Fixes and the ride start go through AppTest helpers.
 * Real sleeps give timed animations and handlers their time before the looper is run until idle.
 */
package com.briralix.icycling.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.briralix.icycling.AppTest;
import com.briralix.icycling.IcyclingGlobal;
import com.briralix.icycling.R;
import com.briralix.icycling.activity.FinishActivity;
import com.briralix.icycling.activity.HomeActivity;
import com.briralix.icycling.model.Route;
import com.briralix.icycling.service.TrackService;
import com.briralix.icycling.util.StrUtils;
import com.briralix.icycling.widget.CircleProgressImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

public class RideTest extends AppTest {

    @Test
    public void beginWithGpsOffAsksToOpenItFirst() {
        HomeActivity home = launch(HomeActivity.class);
        // GPS is switched off after launch, so only the press of begin meets a disabled provider.
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        click(home, R.id.btn_home_begin);

        // The newest dialog is the one asking to open the GPS settings.
        assertEquals("GPS设置", text(latestDialog().getWindow().getDecorView(), R.id.tv_dialog_gps_setting_title));
        // A start of TrackService has still been requested through the application.
        assertEquals(TrackService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void losingGpsEmptiesTheSatelliteRingEvenMidAnimation() throws Exception {
        HomeActivity home = launch(HomeActivity.class);
        CircleProgressImageView ring = (CircleProgressImageView) home.findViewById(R.id.iv_home_ride_circle_gps);
        // Progress 8 sets the ring animating, and the 200 ms sleep catches it mid-way.
        ring.setProgress(8);
        Thread.sleep(200);

        // A GPS status of false broadcast from the service must drop the ring to empty.
        home.sendBroadcast(new Intent(TrackService.REFRESH_GPS_ACTION).putExtra(TrackService.DATA_GPS_STATUS, false));
        idle();
        // Waits long enough for any running animation to have ended before the value is read.
        Thread.sleep(1200);
        // progress is private, so it is read by reflection; the delta of 0 demands exactly 0.
        Field progress = CircleProgressImageView.class.getDeclaredField("progress");
        progress.setAccessible(true);
        assertEquals(0, progress.getDouble(ring), 0);
    }

    @Test
    public void aPressedButtonGetsItsOwnSizeModeBack() throws Exception {
        HomeActivity home = launch(HomeActivity.class);
        View locate = home.findViewById(R.id.tv_home_ride_map_location);
        long down = SystemClock.uptimeMillis();
        // A down at (5, 5) and an up 300 ms later, each followed by a sleep and an idle so the
        // press and release effects run.
        locate.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Thread.sleep(300);
        idle();
        locate.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, 5, 5, 0));
        Thread.sleep(300);
        idle();

        // After release the view's width and height are back to WRAP_CONTENT, the size mode it
        // started with.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, locate.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, locate.getLayoutParams().height);
    }

    @Test
    public void rideRecordsFixesBreaksAndEndsOnTheFinishScreen() throws Exception {
        HomeActivity home = launch(HomeActivity.class);
        beginRide(home);
        // The three fixes are 0.0002 degrees of latitude apart, about 22.2 m each, so the two
        // steps make about 0.0444 km.
        gpsFix(39.9, 116.4);
        gpsFix(39.9002, 116.4);
        gpsFix(39.9004, 116.4);
        // The sleep and the idle let the distance display catch up before it is read.
        Thread.sleep(1100);
        idle();
        Route route = IcyclingGlobal.getInstance().getCurrentRoute();
        assertEquals(0.0444, route.getTotalDistance(), 0.001);
        // The display uses the same two-decimal form as doubleToString3.
        assertEquals(StrUtils.doubleToString3(route.getTotalDistance()), text(home, R.id.tv_home_distance));

        click(home, R.id.btn_home_startOrStop);
        // While paused, the button reads "continue".
        assertEquals("继续", text(home, R.id.btn_home_startOrStop));
        // A fix that arrives during the break must add no distance.
        gpsFix(39.9006, 116.4);
        click(home, R.id.btn_home_startOrStop);
        route = IcyclingGlobal.getInstance().getCurrentRoute();
        assertEquals(0.0444, route.getTotalDistance(), 0.001);
        // The break lasted at least one second.
        assertTrue(route.getBreakTime() >= 1);

        click(home, R.id.btn_home_end);
        // Runs four seconds of the looper so the end sequence, including its map image, can
        // finish.
        idleFor(4000);
        Intent finish = shadowOf(home).getNextStartedActivity();
        assertEquals(FinishActivity.class.getName(), finish.getComponent().getClassName());
        assertTrue(finish.getBooleanExtra(FinishActivity.IS_FROM_RIDE_PAGE, false));
        // The BITMAP extra says a map image was kept in IcyclingGlobal, which the next line
        // checks.
        assertTrue(finish.getBooleanExtra(FinishActivity.BITMAP, false));
        assertNotNull(IcyclingGlobal.getInstance().getBitmap());
    }
}
