/*
 * Holds one ride's identity, timing, speeds, distance, calories, bounding box, image path and
 * offline flag as plain fields behind getters and setters. Only the two time setters have logic:
 * when their text matches the full date-time pattern they also parse it through StrUtils into
 * epoch milliseconds, so the string and long forms agree. The long setters can still change either
 * long time on its own, without touching the string.
 */
package com.briralix.icycling.model;

import com.briralix.icycling.util.StrUtils;

import java.io.Serializable;

/**
 * One ride, stored in the route table and passed between screens in a Bundle. The long times
 * follow the string times whenever those are in the yyyy-MM-dd HH:mm:ss form, so a ride saved by
 * the service can be selected by its creation time.
 */
public class Route implements Serializable {

    /**
     * Fixed at 1, so Java serialization's version check passes across changes that keep the fields
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A regex for a four-digit year, two-digit month, day, hour, minute and second, joined by '-',
     * one space and ':'. A day alone, slashes instead of dashes, or a time without seconds does
     * not match.
     */
    private static final String LONG_TIME_FORM = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}";

    private String  mRouteId;
    private String  mRouteName;
    private String  mCreatedTime;
    /**
     * Epoch milliseconds; it stays 0 until a matching created time or setCreatedLongTime sets it.
     */
    private long    mCreatedLongTime;
    private String  mTargetId;
    private double  mAvgSpeed;
    private double  mTopSpeed;
    private String  mArrivedTime;
    private long    mArrivedLongTime;
    private long    mCycleTime;
    private long    mTotalTime;
    private long    mRestTime;
    private long    mBreakTime;
    private double  mTotalDistance;
    private double  mTotalCalorie;
    private double  mMinLat;
    private double  mMinLng;
    private double  mMaxLat;
    private double  mMaxLng;
    private String  mImagePath;
    private boolean mOffline;

    public String getRouteId() {
        return mRouteId;
    }

    public void setRouteId( String mRouteId ) {
        this.mRouteId = mRouteId;
    }

    public String getRouteName() {
        return mRouteName;
    }

    public void setRouteName( String mRouteName ) {
        this.mRouteName = mRouteName;
    }

    public String getCreatedTime() {
        return mCreatedTime;
    }

    /**
     * Also sets the created long time when the text is a full date and time; any other text,
     * such as a yyyy/MM/dd day, leaves the long time as it was.
     */
    public void setCreatedTime( String mCreatedTime ) {
        this.mCreatedTime = mCreatedTime;
        // Only text that the pattern fully matches is parsed, so LongStringToDate is never given
        // null or another format. A failed match keeps the previous long time, so the two fields
        // can then disagree.
        if ( isLongTimeForm( mCreatedTime ) ) {
            mCreatedLongTime = StrUtils.LongStringToDate( mCreatedTime ).getTime();
        }
    }

    public long getCreatedLongTime() {
        return mCreatedLongTime;
    }

    public void setCreatedLongTime( long mCreatedLongTime ) {
        this.mCreatedLongTime = mCreatedLongTime;
    }

    public String getTargetId() {
        return mTargetId;
    }

    public void setTargetId( String mTargetId ) {
        this.mTargetId = mTargetId;
    }

    public double getAvgSpeed() {
        return mAvgSpeed;
    }

    public void setAvgSpeed( double mAvgSpeed ) {
        this.mAvgSpeed = mAvgSpeed;
    }

    public double getTopSpeed() {
        return mTopSpeed;
    }

    public void setTopSpeed( double mTopSpeed ) {
        this.mTopSpeed = mTopSpeed;
    }

    public String getArrivedTime() {
        return mArrivedTime;
    }

    /**
     * Also sets the arrived long time, by the same rule as setCreatedTime.
     */
    public void setArrivedTime( String mArrivedTime ) {
        this.mArrivedTime = mArrivedTime;
        // Same rule as the created time: text that does not match leaves mArrivedLongTime
        // unchanged.
        if ( isLongTimeForm( mArrivedTime ) ) {
            mArrivedLongTime = StrUtils.LongStringToDate( mArrivedTime ).getTime();
        }
    }

    public long getArrivedLongTime() {
        return mArrivedLongTime;
    }

    public void setArrivedLongTime( long mArrivedLongTime ) {
        this.mArrivedLongTime = mArrivedLongTime;
    }

    public long getCycleTime() {
        return mCycleTime;
    }

    public void setCycleTime( long mCycleTime ) {
        this.mCycleTime = mCycleTime;
    }

    public long getTotalTime() {
        return mTotalTime;
    }

    public void setTotalTime( long mTotalTime ) {
        this.mTotalTime = mTotalTime;
    }

    public long getRestTime() {
        return mRestTime;
    }

    public void setRestTime( long mRestTime ) {
        this.mRestTime = mRestTime;
    }

    public long getBreakTime() {
        return mBreakTime;
    }

    public void setBreakTime( long mBreakTime ) {
        this.mBreakTime = mBreakTime;
    }

    public double getTotalDistance() {
        return mTotalDistance;
    }

    public void setTotalDistance( double mTotalDistance ) {
        this.mTotalDistance = mTotalDistance;
    }

    public double getTotalCalorie() {
        return mTotalCalorie;
    }

    public void setTotalCalorie( double mTotalCalorie ) {
        this.mTotalCalorie = mTotalCalorie;
    }

    public double getMinLat() {
        return mMinLat;
    }

    public void setMinLat( double mMinLat ) {
        this.mMinLat = mMinLat;
    }

    public double getMinLng() {
        return mMinLng;
    }

    public void setMinLng( double mMinLng ) {
        this.mMinLng = mMinLng;
    }

    public double getMaxLat() {
        return mMaxLat;
    }

    public void setMaxLat( double mMaxLat ) {
        this.mMaxLat = mMaxLat;
    }

    public double getMaxLng() {
        return mMaxLng;
    }

    public void setMaxLng( double mMaxLng ) {
        this.mMaxLng = mMaxLng;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public void setImagePath( String mImagePath ) {
        this.mImagePath = mImagePath;
    }

    public void setOffline( boolean mOffline ) {
        this.mOffline = mOffline;
    }

    /**
     * String.matches needs the whole string to fit, not just a part of it; null is rejected first
     * because calling matches on null would throw.
     */
    private static boolean isLongTimeForm( String time ) {
        return time != null && time.matches( LONG_TIME_FORM );
    }
}
