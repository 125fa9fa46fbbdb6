// Part of the stand-in for the Baidu location SDK: turns the host's WGS-84 fixes into the
// coordinate type the client was asked for, by the published conversions (WGS-84 to GCJ-02, then
// GCJ-02 to BD-09); a point outside China stays as it is.
package com.baidu.location;

class CoordinateConverter {
    private static final double KRASOVSKY_A = 6378245.0;
    private static final double KRASOVSKY_EE = 0.00669342162296594323;

    /** Returns {latitude, longitude} in coorType: "gcj02", "bd09ll", or WGS-84 for anything else. */
    static double[] fromWgs84(double lat, double lon, String coorType) {
        boolean inChina = lon >= 72.004 && lon <= 137.8347 && lat >= 0.8293 && lat <= 55.8271;
        if (!inChina || !("gcj02".equals(coorType) || "bd09ll".equals(coorType))) {
            return new double[] {lat, lon};
        }
        double x = lon - 105.0;
        double y = lat - 35.0;
        double common = (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + common
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + common
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = Math.toRadians(lat);
        double magic = 1 - KRASOVSKY_EE * Math.sin(radLat) * Math.sin(radLat);
        double gcjLat = lat + dLat * 180.0 / ((KRASOVSKY_A * (1 - KRASOVSKY_EE)) / (magic * Math.sqrt(magic)) * Math.PI);
        double gcjLon = lon + dLon * 180.0 / (KRASOVSKY_A / Math.sqrt(magic) * Math.cos(radLat) * Math.PI);
        if ("gcj02".equals(coorType)) {
            return new double[] {gcjLat, gcjLon};
        }
        double xPi = Math.PI * 3000.0 / 180.0;
        double z = Math.sqrt(gcjLon * gcjLon + gcjLat * gcjLat) + 0.00002 * Math.sin(gcjLat * xPi);
        double theta = Math.atan2(gcjLat, gcjLon) + 0.000003 * Math.cos(gcjLon * xPi);
        return new double[] {z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }
}
