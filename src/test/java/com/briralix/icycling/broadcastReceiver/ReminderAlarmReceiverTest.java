/*
 * Checks the reminder chain end to end. The test reads from the alarm manager the alarms the home
 * screen and a started ride schedule, sends each saved broadcast intent, and checks the posted
 * notification's text. For the weekly total it also checks the screen the notification opens. fire
 * reads the notification under id 1001, so each call sees the one just posted in place of the
 * previous reminder. The holiday reminder is sent as a bare broadcast built in the test, and its
 * text formats the first entry of StrUtils.getNextHoliday().
 */
package com.briralix.icycling.broadcastReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.briralix.icycling.AppTest;
import com.briralix.icycling.R;
import com.briralix.icycling.activity.HomeActivity;
import com.briralix.icycling.util.StrUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.Map;

public class ReminderAlarmReceiverTest extends AppTest {

    /**
     * Sends the intent as a broadcast and idles, so the receiver runs before the notification
     * manager is read.
     */
    private static Notification fire(Intent alarm) {
        RuntimeEnvironment.getApplication().sendBroadcast(alarm);
        idle();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1001);
    }

    private static String contentText(Notification notification) {
        // Reads the content text through the notification's extras.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void remindersScheduledByTheAppBecomeNotificationsThatOpenHome() throws Exception {
        HomeActivity home = launch(HomeActivity.class);
        beginRide(home);
        Map<String, Intent> alarms = new HashMap<String, Intent>();
        AlarmManager alarmManager = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        // Keyed by action, since each reminder has its own action constant.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            alarms.put(intent.getAction(), intent);
        }

        assertEquals(home.getString(R.string.weekend_reminder),
                contentText(fire(alarms.get(ReminderAlarmReceiver.REMINDER_WEEKEND))));
        assertEquals(home.getString(R.string.tenday_reminder),
                contentText(fire(alarms.get(ReminderAlarmReceiver.REMINDER_TEN))));
        assertEquals(home.getString(R.string.thirty_reminder),
                contentText(fire(alarms.get(ReminderAlarmReceiver.REMINDER_THIRTY))));
        Notification weekAddUp = fire(alarms.get(ReminderAlarmReceiver.REMINDER_WEEK_ADDUP));
        assertEquals(home.getString(R.string.week_addup_reminder), contentText(weekAddUp));
        // The content intent must open HomeActivity with SHOW_WEEK_ADDUP set.
        Intent open = shadowOf(weekAddUp.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra(HomeActivity.SHOW_WEEK_ADDUP, false));

        Notification holiday = fire(new Intent(ReminderAlarmReceiver.REMINDER_HOLIDAY));
        assertEquals(String.format(home.getString(R.string.holiday_reminder), StrUtils.getNextHoliday().get(0)),
                contentText(holiday));
    }
}
