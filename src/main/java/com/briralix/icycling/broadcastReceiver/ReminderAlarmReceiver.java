/*
 * Turns reminder alarm broadcasts into a status-bar notification. onReceive picks the message by
 * the intent's action, builds a notification with sound and auto-cancel, gives it a custom layout
 * showing the app name, message and current time, and points its tap at the home activity. An
 * action matching none of the reminder constants produces nothing.
 */
package com.briralix.icycling.broadcastReceiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.briralix.icycling.IcyclingApplication;
import com.briralix.icycling.R;
import com.briralix.icycling.activity.HomeActivity;
import com.briralix.icycling.util.Logger;
import com.briralix.icycling.util.StrUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class ReminderAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = ReminderAlarmReceiver.class.getName();
    /**
     * Action strings the alarms are sent with; onReceive compares each against intent.getAction(),
     * and an action matching none of them is ignored.
     */
    public static String REMINDER_WEEKEND = "weekend";
    public static String REMINDER_THIRTY = "thirty";
    public static String REMINDER_TEN = "ten";
    public static String REMINDER_HOLIDAY = "holiday";
    public static String REMINDER_WEEK_ADDUP = "week_addup";
    public static String KEY_HOLIDAY = "key_holiday";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.e(TAG, "onReceive");
        String contentText = "";
        if (intent.getAction().equals(REMINDER_WEEKEND)) {
            contentText = IcyclingApplication.getInstance().getResources().getString(R.string.weekend_reminder);
        } else if (intent.getAction().equals(REMINDER_THIRTY)) {
            contentText = IcyclingApplication.getInstance().getResources().getString(R.string.thirty_reminder);

        } else if (intent.getAction().equals(REMINDER_TEN)) {
            contentText = IcyclingApplication.getInstance().getResources().getString(R.string.tenday_reminder);
        } else if (intent.getAction().equals(REMINDER_WEEK_ADDUP)) {
            contentText = IcyclingApplication.getInstance().getResources().getString(R.string.week_addup_reminder);
        } else if (intent.getAction().equals(REMINDER_HOLIDAY)) {
            // The holiday text needs a list of exactly two entries, of which only the first is put
            // into the holiday_reminder format string; a null list or any other size falls back to
            // a fixed generic word.
            ArrayList<String> holidayArray = StrUtils.getNextHoliday();
            if (holidayArray != null && holidayArray.size() == 2) {
                contentText = String.format(IcyclingApplication.getInstance().getResources()
                        .getString(R.string.holiday_reminder), holidayArray.get(0));
            } else {
                contentText = String.format(IcyclingApplication.getInstance().getResources()
                        .getString(R.string.holiday_reminder), "假期");
            }
        } else {
            // Returning before any notification work means an unrecognised action leaves the
            // status bar unchanged.
            return;
        }
        NotificationManager mNotificationManager = (NotificationManager) IcyclingApplication.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(IcyclingApplication.getInstance())
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(IcyclingApplication.getInstance().getString(R.string.app_name))
                .setContentText(contentText);
        // Only the default sound is requested; vibration and lights are left unset.
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);

        // Set time of the event
        mBuilder.setWhen(System.currentTimeMillis());

        // Tapping the notification also dismisses it.
        mBuilder.setAutoCancel(true);

        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        // Only the weekly summary reminder asks the home activity to show the summary; the other
        // reminders open it plainly.
        if (intent.getAction().equals(REMINDER_WEEK_ADDUP)) {
            notificationIntent.putExtra(HomeActivity.SHOW_WEEK_ADDUP, true);
        }
        // NEW_TASK lets the activity be started from outside an activity context, and CLEAR_TOP
        // removes any activities above an existing home screen so it comes to the front.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.setComponent(new ComponentName(IcyclingApplication.PACK,
                IcyclingApplication._HOMECLASS));
        /* Creates an explicit intent for an Activity in your app */
        // Every reminder's intent matches the others but for its extras, so the extras are
        // updated; else the week summary would open with an earlier reminder's intent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(IcyclingApplication.getInstance(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        Notification notification = mBuilder.build();
        notification.contentIntent = resultPendingIntent;
        // This custom view replaces the builder's standard layout, so the title, text and icon
        // already set on the builder are repeated into it.
        RemoteViews mRemoteViews = new RemoteViews(IcyclingApplication.getInstance().getPackageName(),
                R.layout.notification_view);
        mRemoteViews.setTextViewText(R.id.tv_notification_title,
                IcyclingApplication.getInstance().getString(R.string.app_name));
        mRemoteViews.setTextViewText(R.id.tv_notification_content, contentText);
        mRemoteViews.setImageViewResource(R.id.iv_notification_icon, R.drawable.ic_launcher);
        Calendar calendar = Calendar.getInstance();
        // The hour is unpadded 24-hour time and the minutes are zero-padded, so hour 21 and minute
        // 5 show as 21:05, and hour 9 and minute 30 as 9:30.
        mRemoteViews.setTextViewText(R.id.tv_notification_time,
                String.format("%d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));

        notification.contentView = mRemoteViews;

        // Every reminder uses the same id, so a new one replaces any reminder notification still
        // showing instead of stacking beside it.
        mNotificationManager.notify(IcyclingApplication.mReminderNotificationId, notification);
    }
}
