/*
 * Drives HomeActivity's tabs. The records tab lists stored rides with totals and opens the finish
 * screen for a row, and the settings tab opens other activities and clears every record behind a
 * typed confirmation. Rides are saved straight to the database before launch. Tabs are switched
 * through the TabHost and then run until idle, so their views are built before they are read.
 */
package com.briralix.icycling.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.briralix.icycling.AppTest;
import com.briralix.icycling.R;
import com.briralix.icycling.activity.AboutActivity;
import com.briralix.icycling.activity.FinishActivity;
import com.briralix.icycling.activity.HomeActivity;
import com.briralix.icycling.activity.MoreAppActivity;
import com.briralix.icycling.activity.OfflineMapActivity;
import com.briralix.icycling.dialog.DeleteRecordDialog;
import com.briralix.icycling.model.Route;
import com.briralix.icycling.util.DbUtils;

import org.junit.Test;

import java.util.Date;

public class RecordAndSettingTabsTest extends AppTest {

    /**
     * One day in milliseconds, used to date rides in the past.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private static void openTab(HomeActivity home, int index) {
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        // Lets the work posted for the new tab run before its views are read.
        idle();
    }

    @Test
    public void recordsTabListsPastRidesNewestFirstWithTotals() {
        // This ride of 10 km in 1800 s, three days ago, is the first ride, so the day count starts
        // from it.
        saveRoute(new Date(System.currentTimeMillis() - 3 * DAY), 10, 1800, 25);
        Route newest = saveRoute(new Date(System.currentTimeMillis() - DAY), 2.5, 1200, 20);
        HomeActivity home = launch(HomeActivity.class);
        openTab(home, 0);

        ListView list = (ListView) home.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Counting from three days back through today gives four days.
        assertEquals("已骑行4天", text(home, R.id.tv_home_record_total_days));
        // 10 + 2.5 km.
        assertEquals("12.5", text(home, R.id.tv_home_record_total_distance));
        // 1800 + 1200 seconds is 3000, which is fifty minutes.
        assertEquals("00:50:00", text(home, R.id.tv_home_record_total_time));
        // Row 0 is the ride from one day ago, so the list runs newest first.
        View first = list.getAdapter().getView(0, null, list);
        // 1200 seconds is shown as 20 minutes.
        assertEquals("骑行2.5公里，用时20分钟", text(first, R.id.tv_home_record_list_cell_text));

        first.findViewById(R.id.ll_home_record_list_cell).performClick();
        Intent finish = shadowOf(home).getNextStartedActivity();
        assertEquals(FinishActivity.class.getName(), finish.getComponent().getClassName());
        // The route is handed over as a Serializable extra, and its id must match the clicked
        // ride.
        assertEquals(newest.getRouteId(),
                ((Route) finish.getSerializableExtra(FinishActivity.ROUTE)).getRouteId());
    }

    @Test
    public void settingsTabOpensOfflineMapsMoreAppsAndAbout() {
        HomeActivity home = launch(HomeActivity.class);
        openTab(home, 2);

        // getNextStartedActivity takes each intent off the queue, so each click is checked against
        // the activity it started.
        click(home, R.id.tv_setting_offline_map);
        assertEquals(OfflineMapActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        click(home, R.id.tv_setting_more_app);
        assertEquals(MoreAppActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        click(home, R.id.tv_setting_about);
        assertEquals(AboutActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clearingAllRecordsFromSettingsEmptiesTheRecordsTab() {
        saveRoute(new Date(System.currentTimeMillis() - DAY), 2.5, 1200, 20);
        HomeActivity home = launch(HomeActivity.class);
        openTab(home, 2);

        click(home, R.id.tv_setting_clear_record);
        DeleteRecordDialog dialog = (DeleteRecordDialog) latestDialog();
        View clear = dialog.findViewById(R.id.tv_dialog_delete_record_delete);
        // The delete button stays unclickable until the confirmation word is typed.
        assertFalse(clear.isClickable());
        ((android.widget.EditText) dialog.findViewById(R.id.et_dialog_delete_record_input)).setText("delete");
        assertTrue(clear.isClickable());
        clear.performClick();

        // The stored route is gone from the database itself, not only from the screen.
        assertEquals(0, DbUtils.getInstance().getRoutes().size());
        openTab(home, 0);
        // With no rides left, the records tab shows its no-data image and an empty list.
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_home_record_no_data).getVisibility());
        assertEquals(0, ((ListView) home.findViewById(android.R.id.list)).getAdapter().getCount());
    }
}
