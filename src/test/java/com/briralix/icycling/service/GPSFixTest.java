/*
 * Checks that GPSFix.transform shifts a point inside China into Baidu coordinates within 0.0003
 * degrees, and passes a point outside through unchanged.
 */
package com.briralix.icycling.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GPSFixTest {

    @Test
    public void movesAChinesePositionToBaiduCoordinatesAndLeavesOthers() {
        GPSFix fix = new GPSFix();
        fix.transform(39.908692, 116.397477);
        assertEquals(39.91636, fix.mgLat, 0.0003);
        assertEquals(116.41021, fix.mgLon, 0.0003);

        fix.transform(48.8584, 2.2945);
        // A delta of 0 means the point outside China must come back exactly as given.
        assertEquals(48.8584, fix.mgLat, 0);
        assertEquals(2.2945, fix.mgLon, 0);
    }
}
