/*
 * Checks StrUtils' formatting, parsing and date helpers. They cover duration and date strings, a
 * length count, this week's and last week's bounds, the next holiday taken from string resources,
 * the day count since a first ride, and the kilometre distance between coordinates. The checks
 * that depend on time read the real clock, so they bound the values rather than fix them.
 */
package com.briralix.icycling.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briralix.icycling.AppTest;
import com.briralix.icycling.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class StrUtilsTest extends AppTest {

    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void timeAndDateForms() {
        // 3725 s is 1 h 2 min 5 s; 360000 s is 100 h, so hours are not wrapped at two digits.
        assertEquals("01:02:05", StrUtils.getTime(3725));
        assertEquals("100:00:00", StrUtils.getTime(360000));
        // 5400 s gives one hour and thirty minutes, while 2700 s has no hour part and shows
        // minutes only.
        assertEquals("1小时30分钟", StrUtils.timeToHourAndMinutes(5400));
        assertEquals("45分钟", StrUtils.timeToHourAndMinutes(2700));
        assertEquals("2026/12/14 08:05", StrUtils.dateToString5("2026-12-14 08:05:09"));
        assertEquals("2026/12/14", StrUtils.fromString1dateToString6("2026-12-14 08:05:09"));
        assertEquals("12月14日", StrUtils.getMonthAndDay("2026-12-14 08:05:09"));
        // The two times are 90 seconds apart; a start that is not in the full form gives 0.
        assertEquals(90, StrUtils.calculateTime("2026-12-14 08:00:00", "2026-12-14 08:01:30"));
        assertEquals(0, StrUtils.calculateTime("2026/12/14", "2026-12-14 08:01:30"));
        // The value is rounded to two decimals, so 12.345678 gives "12.35".
        assertEquals("12.35", StrUtils.doubleToString3(12.345678));
    }

    @Test
    public void lengthCountsEachChineseCharacterAsTwo() {
        // Two Chinese characters at 2 each plus two Latin letters at 1 each make 6.
        assertEquals(6, StrUtils.getLengthOfStr("骑行ab"));
    }

    @Test
    public void weekBoundsRunFromMondayMidnightToSunday() {
        Calendar monday = Calendar.getInstance();
        monday.setTime(StrUtils.LongStringToDate(StrUtils.getMondayDate(0)));
        assertEquals(Calendar.MONDAY, monday.get(Calendar.DAY_OF_WEEK));
        // Hour, minute and second add up to 0, so Monday starts at midnight.
        assertEquals(0, monday.get(Calendar.HOUR_OF_DAY) + monday.get(Calendar.MINUTE) + monday.get(Calendar.SECOND));
        long sinceMonday = System.currentTimeMillis() - monday.getTimeInMillis();
        // Now lies within the seven days after this Monday's midnight.
        assertTrue(sinceMonday >= 0 && sinceMonday < 7 * DAY);

        Calendar sunday = Calendar.getInstance();
        sunday.setTime(StrUtils.LongStringToDate(StrUtils.getWeekSunday(0)));
        assertEquals(Calendar.SUNDAY, sunday.get(Calendar.DAY_OF_WEEK));
        // Sunday lies six to seven days after Monday midnight.
        assertTrue(sunday.getTimeInMillis() - monday.getTimeInMillis() >= 6 * DAY);
        assertTrue(sunday.getTimeInMillis() - monday.getTimeInMillis() < 7 * DAY);

        // Last week's Monday is seven days earlier, allowing an hour either way for a clock change
        // between the weeks.
        assertEquals(7 * DAY, monday.getTimeInMillis()
                - StrUtils.LongStringToDate(StrUtils.getMondayDate(1)).getTime(), 3600 * 1000L);
        Calendar saturday = Calendar.getInstance();
        saturday.setTime(StrUtils.LongStringToDate(StrUtils.getSaturdayDate(0)));
        // Saturday is five days after Monday, with the same one-hour slack.
        assertEquals(5 * DAY, saturday.getTimeInMillis() - monday.getTimeInMillis(), 3600 * 1000L);
    }

    @Test
    public void nextHolidayIsTheEarliestOneStillAhead() {
        // Pairs of name and date string resources, one pair per holiday.
        int[][] holidays = {{R.string.yuandan_name, R.string.yuandan}, {R.string.chunjie_name, R.string.chunjie},
            {R.string.qingming_name, R.string.qingming}, {R.string.laodong_name, R.string.laodong},
            {R.string.duanwu_name, R.string.duanwu}, {R.string.zhongqiu_name, R.string.zhongqiu},
            {R.string.guoqing_name, R.string.guoqing}};
        ArrayList<String> next = StrUtils.getNextHoliday();
        long nextTime = StrUtils.ShortStringToDate(next.get(1)).getTime();

        // The chosen holiday lies in the future.
        assertTrue(nextTime > System.currentTimeMillis());
        for (int[] holiday : holidays) {
            String date = RuntimeEnvironment.getApplication().getString(holiday[1]);
            long time = StrUtils.ShortStringToDate(date).getTime();
            // No listed holiday falls between now and the chosen one, so it is the earliest still
            // ahead, and its name must match its date.
            assertTrue(time <= System.currentTimeMillis() || time >= nextTime);
            if (date.equals(next.get(1))) {
                assertEquals(RuntimeEnvironment.getApplication().getString(holiday[0]), next.get(0));
            }
        }
    }

    @Test
    public void daysSinceTheFirstRideFollowLocalMidnights() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        Calendar first = Calendar.getInstance();
        first.add(Calendar.DAY_OF_MONTH, -9);
        // one side of 08:00 for the ride and the other for now, where UTC's day differs from the local one
        first.set(Calendar.HOUR_OF_DAY, first.get(Calendar.HOUR_OF_DAY) >= 8 ? 6 : 12);
        first.set(Calendar.MINUTE, 40);

        // Nine days back plus today gives ten days.
        assertEquals(10, StrUtils.getDaysToNow(StrUtils.dateToString(first.getTime())));
    }

    @Test
    public void distanceIsInKilometres() {
        // One degree of latitude is about 111.12 km; the same point gives 0, and swapping the two
        // ends gives the same value.
        assertEquals(111.12, StrUtils.distance(39.9, 116.4, 40.9, 116.4), 0.01);
        assertEquals(0, StrUtils.distance(39.9, 116.4, 39.9, 116.4), 0);
        assertEquals(StrUtils.distance(39.9, 116.4, 39.9, 116.5), StrUtils.distance(39.9, 116.5, 39.9, 116.4), 1e-9);
    }
}
