// Stand-in for the Baidu location SDK's BDLocation: one fix. Speed is in km/h; an altitude of
// Double.MIN_VALUE means none.
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    private double mLatitude;
    private double mLongitude;
    private double mAltitude = Double.MIN_VALUE;
    private float mSpeed;
    private float mRadius;
    private int mSatelliteNumber;
    private int mLocType;

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public double getAltitude() {
        return mAltitude;
    }

    public void setAltitude(double altitude) {
        mAltitude = altitude;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
    }

    public float getRadius() {
        return mRadius;
    }

    public void setRadius(float radius) {
        mRadius = radius;
    }

    public int getSatelliteNumber() {
        return mSatelliteNumber;
    }

    public void setSatelliteNumber(int satelliteNumber) {
        mSatelliteNumber = satelliteNumber;
    }

    public int getLocType() {
        return mLocType;
    }

    public void setLocType(int locType) {
        mLocType = locType;
    }
}
