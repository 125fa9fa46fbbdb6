/*
 * Checks the weekly summary dialog that HomeActivity shows. It covers which rides count toward a
 * week, how distance, time and average speed are summed, how each day's point image is sized, and
 * that a closed dialog is not shown again on relaunch or resume. Each test fixes the local clock,
 * stores rides relative to a week's Monday, launches HomeActivity and reads the newest dialog.
 */
package com.briralix.icycling.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.briralix.icycling.AppTest;
import com.briralix.icycling.IcyclingApplication;
import com.briralix.icycling.R;
import com.briralix.icycling.activity.HomeActivity;
import com.briralix.icycling.util.StrUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;

import java.util.Calendar;
import java.util.Date;

public class WeekAddUpDialogTest extends AppTest {

    /**
     * One hour in milliseconds; being a long, it makes day * 24 * HOUR in rideOn use long
     * arithmetic.
     */
    private static final long HOUR = 3600 * 1000L;

    /** A ride at 10:00 on the given day (0 is Monday) of the week that lies weeksBack before this one. */
    private static void rideOn(int weeksBack, int day, double distance, long seconds) {
        // Parses the Monday string of the chosen week into a Date, so day and hour offsets can be
        // added in milliseconds.
        long monday = StrUtils.LongStringToDate(StrUtils.getMondayDate(weeksBack)).getTime();
        // Example: weeksBack 1 and day 2 give last week's Wednesday at 10:00.
        saveRoute(new Date(monday + day * 24 * HOUR + 10 * HOUR), distance, seconds, 30);
    }

    private static int pointSize(WeekAddUpDialog dialog, int id) {
        // The width of the bitmap behind a day's point image is the size the dialog chose for that
        // day.
        return ((BitmapDrawable) ((ImageView) dialog.findViewById(id)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void rideTabOnSundayEveningSumsUpThisWeekOnce() {
        // At Sunday 21:00 both of this week's 10:00 rides already lie in the past.
        setLocalNow(Calendar.SUNDAY, 21);
        rideOn(0, 0, 20, 3600);
        rideOn(0, 2, 10, 1800);
        rideOn(1, 2, 99, 1800);

        HomeActivity home = launch(HomeActivity.class);
        WeekAddUpDialog dialog = (WeekAddUpDialog) latestDialog();
        // 20 + 10 km gives 30; last week's 99 km ride is left out.
        assertEquals("30", text(dialog.getWindow().getDecorView(), R.id.tv_week_addup_distance));
        // 3600 + 1800 seconds is 5400, shown as one and a half hours.
        assertEquals("01:30:00", text(dialog.getWindow().getDecorView(), R.id.tv_week_addup_time));
        // 30 km over 1.5 h gives 20 km/h.
        assertEquals("20", text(dialog.getWindow().getDecorView(), R.id.tv_week_addup_average_speed));
        assertTrue(IcyclingApplication.isShownThisWeekAddUp());
        dialog.findViewById(R.id.btn_week_addup_exit).performClick();

        // A second launch leaves the same dialog as the newest one, so the summary is not shown
        // twice in one week.
        launch(HomeActivity.class);
        assertSame(dialog, latestDialog());
    }

    @Test
    public void weeklyReminderOpensLastWeekBucketedByDay() {
        // A Wednesday morning launch with the reminder extra makes the dialog cover last week, not
        // the current one.
        setLocalNow(Calendar.WEDNESDAY, 9);
        rideOn(1, 0, 5, 1200);
        rideOn(1, 2, 35, 3600);
        // Two rides on the same day fall into one bucket, so Wednesday sums to 35.5 km.
        rideOn(1, 2, 0.5, 600);
        rideOn(1, 6, 60, 7200);
        // This week's ride must not show up in last week's summary.
        rideOn(0, 0, 99, 3600);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra(HomeActivity.SHOW_WEEK_ADDUP, true);
        HomeActivity home = launch(HomeActivity.class, intent);
        WeekAddUpDialog dialog = (WeekAddUpDialog) latestDialog();

        // 5 + 35 + 0.5 + 60 km, all from last week.
        assertEquals("100.5", text(dialog.getWindow().getDecorView(), R.id.tv_week_addup_distance));
        // Monday with 5 km and Tuesday with no ride both get width 8, Wednesday's 35.5 km gets 26
        // and Sunday's 60 km gets 44.
        assertEquals(8, pointSize(dialog, R.id.iv_week_addup_point_one));
        assertEquals(26, pointSize(dialog, R.id.iv_week_addup_point_three));
        assertEquals(8, pointSize(dialog, R.id.iv_week_addup_point_two));
        assertEquals(44, pointSize(dialog, R.id.iv_week_addup_point_seven));
        // The date label runs from last week's Monday to its Sunday, joined by a tilde.
        assertEquals(StrUtils.fromString1dateToString6(StrUtils.getMondayDate(1)) + "~"
                + StrUtils.fromString1dateToString6(StrUtils.getWeekSunday(1)),
                text(dialog.getWindow().getDecorView(), R.id.tv_week_addup_date));

        dialog.findViewById(R.id.btn_week_addup_exit).performClick();
        // Pausing and resuming the activity must not bring the dialog back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        assertSame(dialog, latestDialog());
    }
}
