/*
 * Checks that Route's millisecond created and arrived times follow full "yyyy-MM-dd HH:mm:ss"
 * strings, while a string in another form or null leaves the earlier values in place.
 */
package com.briralix.icycling.model;

import static org.junit.Assert.assertEquals;

import com.briralix.icycling.AppTest;
import com.briralix.icycling.util.StrUtils;

import org.junit.Test;

public class RouteTest extends AppTest {

    @Test
    public void longTimesFollowFullDateTimesOnly() {
        Route route = new Route();
        route.setCreatedTime("2026-12-14 08:30:00");
        route.setArrivedTime("2026-12-14 09:45:10");
        assertEquals(StrUtils.LongStringToDate("2026-12-14 08:30:00").getTime(), route.getCreatedLongTime());
        assertEquals(StrUtils.LongStringToDate("2026-12-14 09:45:10").getTime(), route.getArrivedLongTime());

        route.setCreatedTime("2026/12/14");
        route.setArrivedTime(null);
        // The slash date and the null keep 08:30:00 and 09:45:10 rather than resetting them.
        assertEquals(StrUtils.LongStringToDate("2026-12-14 08:30:00").getTime(), route.getCreatedLongTime());
        assertEquals(StrUtils.LongStringToDate("2026-12-14 09:45:10").getTime(), route.getArrivedLongTime());
    }
}
