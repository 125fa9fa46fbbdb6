/*
 * Hosts three tab fragments under a FragmentTabHost, keeps the action-bar title in step with the
 * selected tab, and schedules reminder broadcasts when created. When started with the week-summary
 * extra, onResume totals the previous week's stored routes per day and shows them in a dialog.
 * When the tracking service is running, the back key needs a second press within three seconds,
 * tracked by a static flag that a timer resets. Finishing through the back key clears the ride
 * state, and destroying the screen stops the service.
 */
package com.briralix.icycling.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.briralix.icycling.IcyclingApplication;
import com.briralix.icycling.IcyclingGlobal;
import com.briralix.icycling.R;
import com.briralix.icycling.broadcastReceiver.ReminderAlarmReceiver;
import com.briralix.icycling.dialog.WeekAddUpDialog;
import com.briralix.icycling.fragment.RecordFragment;
import com.briralix.icycling.fragment.RideFragment;
import com.briralix.icycling.fragment.SettingFragment;
import com.briralix.icycling.model.Route;
import com.briralix.icycling.service.TrackService;
import com.briralix.icycling.util.DbUtils;
import com.briralix.icycling.util.StrUtils;
import com.briralix.icycling.widget.IcyclingTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity extends BaseFragmentActivity {
    private FragmentTabHost mTabHost;
    /**
     * Static, so it is shared by every instance: true means one warning press has already
     * happened. The timer task resets it after three seconds, and onDestroy resets it as well.
     */
    private static Boolean isExit = false;
    /**
     * Once onDestroy cancels this timer, it takes no more tasks.
     */
    private Timer exitTimer = new Timer();
    public final static String SHOW_WEEK_ADDUP = "show_week_addup";

    /**
     * The three arrays are parallel by index, so tab i uses the tag, icon and fragment class at i.
     * They must keep the same length, since initFragment loops over the tag array's length.
     */
    private final String[] mTabTagArray = new String[] { "record", "ride",
            "setting" };
    private final int[] mTabIconArray = new int[] { R.drawable.icon_record,
            R.drawable.icon_ride, R.drawable.icon_setting };
    private final Class[] mFragmentClassArray = new Class[] { RecordFragment.class, RideFragment.class,
            SettingFragment.class };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IcyclingApplication.setIsNotifyPower(true);
        IcyclingApplication.setIsAutoRiding(false);
        setContentView(R.layout.activity_home);

        // Must run before any setActionBarTitle call, because the title view is looked up inside
        // the custom view installed here.
        initActionBar();
        setActionBarTitle(getResources().getString(R.string.ride));
        // Selects tab 1, which matches the ride title set just above.
        initFragment();
        initAlarm();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(getIntent().getExtras() != null &&
                getIntent().getExtras().getBoolean(SHOW_WEEK_ADDUP,false)) {
            Calendar calendar = Calendar.getInstance();
            // The method returns before the extra is removed, so a later resume can still show the
            // summary.
            if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && calendar.get(Calendar.HOUR_OF_DAY) >= 20) {
                return;
            }
            // Removing the extra first means this intent shows the dialog only once, even though
            // onResume runs again after every pause.
            getIntent().removeExtra(SHOW_WEEK_ADDUP);
            List<Route> routeList = DbUtils.getInstance()
                    .getRoutesBetweenTimes(
                            StrUtils.LongStringToDate(
                                    StrUtils.getMondayDate(1)).getTime() ,
                            // up to this Monday 00:00: getWeekSunday(1) keeps the clock time
                            // and would leave out the rest of that Sunday
                            StrUtils.LongStringToDate(StrUtils.getMondayDate(0))
                                    .getTime());
            // Seven placeholder routes stand for Monday through Sunday of the previous week. Only
            // the first and the last get a date label, and their totals start at the Route
            // defaults.
            List<Route> weekRouteList = new ArrayList<Route>();
            for(int i =0 ; i < 7 ;i++) {
                Route route = new Route();
                if(i == 0) {
                    route.setCreatedTime(StrUtils.fromString1dateToString6(StrUtils.getMondayDate(1)));
                } else if ( i == 6) {
                    route.setCreatedTime(StrUtils.fromString1dateToString6(StrUtils.getWeekSunday(1)));
                }
                weekRouteList.add(route);
            }

            for (int i = 0; i < routeList.size(); i++) {
                // The day index is the whole number of days since the week start. For example, a
                // route created 2.5 days after Monday 00:00 gives 216,000,000 / 86,400,000 = 2,
                // which is Wednesday.
                int num = (int) (routeList.get(i).getCreatedLongTime() - StrUtils
                        .LongStringToDate(StrUtils.getMondayDate(1)).getTime())
                        / (1000 * 3600 * 24);
                // Routes whose index falls outside 0 to 6 are dropped.
                if (num >=0 && num <= 6) {

                    Route weekRoute = weekRouteList.get(num);
                    // Distance and time add up for each day, while top speed keeps the day's
                    // maximum.
                    weekRoute.setTotalDistance(weekRoute.getTotalDistance()
                            + routeList.get(i).getTotalDistance());
                    weekRoute.setTotalTime(weekRoute.getTotalTime()
                            + routeList.get(i).getTotalTime());
                    if (weekRoute.getTopSpeed() < routeList.get(i)
                            .getTopSpeed()) {
                        weekRoute.setTopSpeed(routeList.get(i).getTopSpeed());
                    }
                }
            }
            WeekAddUpDialog weekAddUp = new WeekAddUpDialog(this, weekRouteList);
            weekAddUp.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mTabHost = null;
        // The exit timer's thread goes with this screen; a cancelled reset of isExit is done now.
        exitTimer.cancel();
        isExit = false;
        // Recording ends with this screen: the service is stopped whenever the activity is
        // destroyed while it runs.
        if (IcyclingApplication.isServiceRunning(this, TrackService.class.getName())) {
            stopService(new Intent(IcyclingApplication.getInstance(), TrackService.class));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Other keys get no handling here, and the method returns false for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first press while the service runs shows a warning and arms the flag. If the
            // service is not running, or a second press comes within three seconds, the else
            // branch runs.
            if (!isExit && IcyclingApplication.isServiceRunning(this, TrackService.class.getName())) {
                isExit = true;
                Toast.makeText(this, "再按一次退出，关闭记录服务", Toast.LENGTH_SHORT).show();
                // A TimerTask runs only once, so each warning schedules its own.
                exitTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        isExit = false;
                    }
                }, 3000);
            } else {
                // Clears the riding and breaking flags, the route id and the current route, so
                // that nothing still marks a ride as in progress.
                IcyclingApplication.setIsRiding(false);
                IcyclingApplication.setIsBreaking(false);
                IcyclingApplication.setRouteId("");
                IcyclingGlobal.getInstance().setCurrentRoute(new Route());
                finish();
            }
        }
        return false;
    }

    private void initFragment() {

        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // The tab host must be set up with the fragment manager and the content container before
        // addTab is called.
        mTabHost.setup(this, getSupportFragmentManager(),
                R.id.fl_home_tabcontent);

        int count = mTabTagArray.length;

        for (int i = 0; i < count; i++) {

            // Each indicator is a separate view inflated for its index, and the tab widget's child
            // i gets the same background.
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTabTagArray[i]).setIndicator(getTabItemView(i));
            mTabHost.addTab(tabSpec, mFragmentClassArray[i], null);
            mTabHost.getTabWidget().getChildAt(i)
                    .setBackgroundResource(R.drawable.btn_tab);

        }
        mTabHost.setCurrentTab(1);
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                // The switch uses the tab's position, not its tag, so the titles follow the array
                // order of 0 to 2.
                switch (mTabHost.getCurrentTab()) {
                    case 0:
                        setActionBarTitle(getResources().getString(R.string.record));
                        break;
                    case 1:
                        setActionBarTitle(getResources().getString(R.string.ride));
                        break;
                    case 2:
                        setActionBarTitle(getResources().getString(R.string.setting));
                    default:
                        break;
                }

            }
        });

    }

    private View getTabItemView(int index) {
        // The view is inflated without a parent, and only its icon changes from tab to tab.
        View view = LayoutInflater.from(this)
                .inflate(R.layout.view_tab_item, null);
        ImageView iv = (ImageView) view.findViewById(R.id.iv_tab_bkg);
        iv.setImageResource(mTabIconArray[index]);
        return view;
    }

    private void initActionBar() {

        getSupportActionBar().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.img_bar));
        getSupportActionBar().setLogo(R.drawable.ic_launcher);
        getSupportActionBar().setCustomView(R.layout.view_action_bar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
    }

    private void setActionBarTitle(String title) {
        // The title view is found again on every call, so this works only after initActionBar has
        // installed the custom view.
        IcyclingTextView mTitle = (IcyclingTextView) getSupportActionBar()
                .getCustomView().findViewById(R.id.tv_action_bar_title);
        mTitle.setText(title);
    }

    private void initAlarm() {
        AlarmManager appAlarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // All three reminders use request code 0 but different actions, so their PendingIntents
        // stay distinct. Cancelling before each set replaces an alarm left by an earlier launch.
        Intent intentweekend = new Intent(ReminderAlarmReceiver.REMINDER_WEEKEND);
        // Ten hours after the start of this week's Saturday, e.g. 10:00 Saturday. It is set only
        // while still ahead, as a past time would make AlarmManager fire at once.
        long intervaltimeweekend = StrUtils.LongStringToDate(
                StrUtils.getSaturdayDate(0)).getTime()
                + 10 * 3600 * 1000;

        PendingIntent senderweekend = PendingIntent
                .getBroadcast(this, 0, intentweekend,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        appAlarm.cancel(senderweekend);
        if (System.currentTimeMillis() < intervaltimeweekend) {
            appAlarm.set(AlarmManager.RTC_WAKEUP, intervaltimeweekend, senderweekend);
        }

        // The holiday alarm is set only when getNextHoliday returns exactly two dates and the fire
        // time is still ahead.
        ArrayList<String> holidays = StrUtils.getNextHoliday();
        if(holidays != null && holidays.size() == 2 &&
                System.currentTimeMillis() < StrUtils.ShortStringToDate(holidays.get(1)).getTime() - 14//14h
                * 3600 * 1000) {

            String holidayend = holidays.get(1);

            Intent intentholiday = new Intent(ReminderAlarmReceiver.REMINDER_HOLIDAY);

            // The alarm fires 14 hours before the start of the second date's day. For example, if
            // that day starts at 00:00, it fires at 10:00 on the day before.
            long intervaltimeholiday = StrUtils.ShortStringToDate(holidayend)
                    .getTime()
                    - 14 * 3600 * 1000;
            PendingIntent senderholiday = PendingIntent
                    .getBroadcast(this, 0, intentholiday,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            appAlarm.cancel(senderholiday);
            appAlarm.set(AlarmManager.RTC_WAKEUP, intervaltimeholiday, senderholiday);

        }

        Intent intentweekaddup = new Intent(ReminderAlarmReceiver.REMINDER_WEEK_ADDUP);
        // Twenty hours after the start of this week's Sunday, i.e. Sunday 20:00, the same cut-off
        // that onResume uses to skip the summary.
        // getWeekSunday keeps the clock time, so only its day is taken. Like the weekend one, it is
        // set only while still ahead.
        long intervaltimeweekaddup = StrUtils.ShortStringToDate(
                StrUtils.fromString1dateToString6(StrUtils.getWeekSunday(0))).getTime()
                + 20 * 3600 * 1000;
        PendingIntent senderweekaddup = PendingIntent
                .getBroadcast(this, 0, intentweekaddup,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        appAlarm.cancel(senderweekaddup);
        if (System.currentTimeMillis() < intervaltimeweekaddup) {
            appAlarm.set(AlarmManager.RTC_WAKEUP, intervaltimeweekaddup, senderweekaddup);
        }
    }
}
