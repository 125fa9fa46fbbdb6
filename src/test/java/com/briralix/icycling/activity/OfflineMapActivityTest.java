/*
 * Exercises the offline map screen's list: opening a province into its cities, downloading with a
 * one-time warning off WiFi, pausing and resuming, viewing local maps, and deleting. It also
 * checks that a finished download shows on a fresh screen. Download state lives in a static map
 * inside MKOfflineMap that every activity and test shares, so noDownloadsYet empties it before
 * each test. row and rowCount read the list through its adapter, and row builds a fresh row view
 * on each call.
 */
package com.briralix.icycling.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.briralix.icycling.AppTest;
import com.briralix.icycling.R;
import com.briralix.icycling.dialog.CustomDialog;

import org.junit.Before;
import org.junit.Test;

import java.util.Map;

public class OfflineMapActivityTest extends AppTest {

    @Before
    public void noDownloadsYet() throws Exception {
        // Reflection reaches the private static field; without clearing it, a city downloaded in
        // one test would start the next test already downloaded.
        java.lang.reflect.Field downloads = com.baidu.mapapi.map.MKOfflineMap.class.getDeclaredField("sDownloads");
        downloads.setAccessible(true);
        ((Map<?, ?>) downloads.get(null)).clear();
    }

    private static View row(OfflineMapActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.lv_offline_map);
        // A null convertView makes the adapter build a new view, so the row reflects the adapter's
        // current data rather than an old row on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static int rowCount(OfflineMapActivity activity) {
        return ((ListView) activity.findViewById(R.id.lv_offline_map)).getAdapter().getCount();
    }

    @Test
    public void downloadsACityOfAProvincePausesResumesAndDeletesIt() {
        OfflineMapActivity offline = launch(OfflineMapActivity.class);
        // Four top-level rows, the third of which (index 2) is a province.
        assertEquals(4, rowCount(offline));
        assertEquals("广东省", text(row(offline, 2), R.id.tv_offline_map_city_name));

        // Clicking the province replaces the list with its two cities.
        row(offline, 2).findViewById(R.id.rl_offline_map_list_cell).performClick();
        assertEquals(2, rowCount(offline));
        assertEquals("广州市", text(row(offline, 0), R.id.tv_offline_map_city_name));

        // not on WiFi: a warning first, once
        row(offline, 0).findViewById(R.id.btn_offline_map_item_download).performClick();
        CustomDialog warning = (CustomDialog) latestDialog();
        warning.findViewById(R.id.tv_dialog_gps_setting_open).performClick();
        idleFor(1200);
        String progress = text(row(offline, 0), R.id.tv_offline_map_item_content);
        // After 1200 ms of idling the row shows 20%.
        assertEquals("(20%)", progress);

        row(offline, 0).findViewById(R.id.btn_offline_map_item_stop).performClick();
        idleFor(2000);
        // While stopped, another 2000 ms leave the progress text as it was.
        assertEquals(progress, text(row(offline, 0), R.id.tv_offline_map_item_content));
        row(offline, 0).findViewById(R.id.btn_offline_map_item_stop).performClick();
        // The same dialog is still the latest, so resuming shows no second warning.
        assertSame(warning, latestDialog());
        idleFor(5000);
        assertEquals("(已下载)", text(row(offline, 0), R.id.tv_offline_map_item_content));

        shadowOf(offline).clickMenuItem(R.id.menu_local_offline_map);
        // The local maps menu lists only the downloaded city.
        assertEquals(1, rowCount(offline));
        assertEquals("本地地图", text(offline.getSupportActionBar().getCustomView(), R.id.tv_action_bar_title));
        row(offline, 0).findViewById(R.id.btn_offline_map_item_delete).performClick();
        // Deleting asks for confirmation, and the list empties once it is confirmed.
        latestDialog().findViewById(R.id.tv_dialog_gps_setting_open).performClick();
        assertEquals(0, rowCount(offline));
    }

    @Test
    public void whatWasDownloadedStaysForTheNextScreen() {
        OfflineMapActivity first = launch(OfflineMapActivity.class);
        // The first top-level row downloads straight from the list, after the same warning.
        row(first, 0).findViewById(R.id.btn_offline_map_item_download).performClick();
        latestDialog().findViewById(R.id.tv_dialog_gps_setting_open).performClick();
        idleFor(6000);

        // A new activity reads the same static download state, so the city shows as downloaded
        // with its delete button visible.
        OfflineMapActivity next = launch(OfflineMapActivity.class);
        assertEquals("(已下载)", text(row(next, 0), R.id.tv_offline_map_item_content));
        assertEquals(View.VISIBLE, row(next, 0).findViewById(R.id.btn_offline_map_item_delete).getVisibility());
    }
}
