/*
 * Covers the home screen's start-up and back-key handling. The tests check the tab set and per-tab
 * titles, the reminder alarms it schedules, the double-back exit while a ride records, and the
 * prompt about a ride left recording. unfinishedRide sets up that leftover state before launch, by
 * saving a route and setting the riding flag and route id, so the screen finds it during start-up.
 * Alarm times are compared in local time through assertLocalTime, which requires an exact weekday
 * and hour with zero minutes.
 */
package com.briralix.icycling.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TabHost;

import com.briralix.icycling.AppTest;
import com.briralix.icycling.IcyclingApplication;
import com.briralix.icycling.R;
import com.briralix.icycling.broadcastReceiver.ReminderAlarmReceiver;
import com.briralix.icycling.dialog.CustomDialog;
import com.briralix.icycling.model.Route;
import com.briralix.icycling.service.TrackService;
import com.briralix.icycling.util.DbUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HomeActivityTest extends AppTest {

    private static String title(HomeActivity home) {
        return text(home.getSupportActionBar().getCustomView(), R.id.tv_action_bar_title);
    }

    /** A ride still marked as recording, as a killed process leaves it. */
    private static Route unfinishedRide(double distance) {
        // Started ten minutes ago; the distance passed in decides whether start-up prompts or
        // drops the ride silently.
        Route route = saveRoute(new Date(System.currentTimeMillis() - 600000), distance, 600, 20);
        IcyclingApplication.setIsRiding(true);
        IcyclingApplication.setRouteId(route.getRouteId());
        return route;
    }

    private static void assertLocalTime(long time, int dayOfWeek, int hour) {
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(time);
        assertEquals(dayOfWeek, local.get(Calendar.DAY_OF_WEEK));
        assertEquals(hour, local.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, local.get(Calendar.MINUTE));
    }

    @Test
    public void startShowsThreeTabsOnTheRideTabAndSchedulesReminders() {
        // Sets the local now to a Wednesday at 15:00, so the next Saturday 10:00 and Sunday 20:00
        // both fall later in the same week.
        setLocalNow(Calendar.WEDNESDAY, 15);
        HomeActivity home = launch(HomeActivity.class);
        TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);

        assertEquals(3, tabs.getTabWidget().getTabCount());
        // Tab 1, the ride tab, is current at start, and the action bar title follows each tab
        // switch.
        assertEquals(1, tabs.getCurrentTab());
        assertEquals("骑行", title(home));
        tabs.setCurrentTab(0);
        assertEquals("记录", title(home));
        tabs.setCurrentTab(2);
        assertEquals("设置", title(home));

        Map<String, Long> alarmTimes = new HashMap<String, Long>();
        AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        // Maps each alarm's broadcast action to its trigger time, so a later alarm with the same
        // action would overwrite an earlier one.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarmTimes.put(shadowOf(alarm.operation).getSavedIntent().getAction(), alarm.triggerAtTime);
        }
        assertLocalTime(alarmTimes.get(ReminderAlarmReceiver.REMINDER_WEEKEND), Calendar.SATURDAY, 10);
        assertLocalTime(alarmTimes.get(ReminderAlarmReceiver.REMINDER_WEEK_ADDUP), Calendar.SUNDAY, 20);
    }

    @Test
    public void backTwiceWithinThreeSecondsLeavesWhileARideRecords() throws InterruptedException {
        HomeActivity home = launch(HomeActivity.class);
        IcyclingApplication.setIsRiding(true);
        // Registers TrackService as a running service, so the screen sees recording as live and
        // not only through the flag.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(home, TrackService.class);
        shadowOf((ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));

        // Each press comes 3.3 s after the previous one, outside the three-second window, so each
        // is taken as a first press and only warns; ShadowToast.reset makes the check see only
        // this press's toast.
        for (int warning = 0; warning < 3; warning++) {
            Thread.sleep(warning == 0 ? 0 : 3300);
            ShadowToast.reset();
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertFalse(home.isFinishing());
            assertEquals("再按一次退出，关闭记录服务", ShadowToast.getTextOfLatestToast());
        }

        // A press right after the third warning is inside the window, so it exits and stops the
        // recording.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
        assertFalse(IcyclingApplication.isOnRiding());
    }

    @Test
    public void backLeavesAtOnceWhenNoRideRecords() {
        HomeActivity home = launch(HomeActivity.class);

        // With no ride recording, a single back press finishes the screen.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertTrue(home.isFinishing());
    }

    @Test
    public void anUnfinishedRideFoundAtStartUpCanBeDiscarded() {
        Route route = unfinishedRide(1.5);

        HomeActivity home = launch(HomeActivity.class);
        CustomDialog dialog = (CustomDialog) latestDialog();
        assertEquals("您有未完成的骑行记录，是否保存", text(dialog.getWindow().getDecorView(),
                R.id.tv_dialog_gps_setting_content));
        // Cancel discards: the route is deleted, the riding flag cleared and the route id reset to
        // empty.
        dialog.findViewById(R.id.tv_dialog_gps_setting_cancel).performClick();

        assertNull(DbUtils.getInstance().getRoute(route.getRouteId()));
        assertFalse(IcyclingApplication.isOnRiding());
        assertEquals("", IcyclingApplication.getRouteId());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anUnfinishedRideFoundAtStartUpCanBeSavedOnTheFinishScreen() {
        Route route = unfinishedRide(1.5);

        HomeActivity home = launch(HomeActivity.class);
        // Confirming leads to FinishActivity, started within the 4000 ms of idling, with
        // isBreaking() set.
        latestDialog().findViewById(R.id.tv_dialog_gps_setting_open).performClick();
        idleFor(4000);

        Intent finish = shadowOf(home).getNextStartedActivity();
        assertEquals(FinishActivity.class.getName(), finish.getComponent().getClassName());
        assertTrue(IcyclingApplication.isBreaking());
    }

    @Test
    public void aStartUpRideWithNoDistanceIsDroppedSilently() {
        // A leftover ride with zero distance is deleted during launch and the riding flag cleared.
        Route route = unfinishedRide(0);

        launch(HomeActivity.class);

        assertNull(DbUtils.getInstance().getRoute(route.getRouteId()));
        assertFalse(IcyclingApplication.isOnRiding());
    }
}
