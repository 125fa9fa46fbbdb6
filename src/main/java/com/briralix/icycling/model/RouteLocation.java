/*
 * Holds one recorded position on a route: ids, coordinates, altitude, arrival time, weight,
 * satellite count and speed. It can be passed between Android components as a Parcelable.
 * writeToParcel and CREATOR.createFromParcel must handle the same fields in the same order,
 * because a Parcel stores values by position rather than by name.
 */
package com.briralix.icycling.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RouteLocation implements Parcelable {

    private String  mLocationId;
    private String  mRouteId;
    private double  mLongitude;
    private double  mLatitude;
    private double  mAltitude;
    private String  mArrivedTime;
    private int     mWeight;
    private int     mSatelliteNumber;
    private float   mSpeed;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flag ) {
        // This field order is the parcel format. Any field added or moved must change the same way
        // in createFromParcel, or every later value lands in the wrong field.
        dest.writeString( mLocationId );
        dest.writeString( mRouteId );
        dest.writeDouble( mLongitude );
        dest.writeDouble( mLatitude );
        dest.writeDouble( mAltitude );
        dest.writeString( mArrivedTime );
        dest.writeInt( mWeight );
        dest.writeInt( mSatelliteNumber );
        dest.writeFloat( mSpeed );
    }
    public float getSpeed() {
        return mSpeed;
    }

    public void setSpeed(final float mSpeed) {
        this.mSpeed = mSpeed;
    }

    public String getLocationId() {
        return mLocationId;
    }

    public void setLocationId( String mLocationId ) {
        this.mLocationId = mLocationId;
    }

    public String getRouteId() {
        return mRouteId;
    }

    public void setRouteId( String mRouteId ) {
        this.mRouteId = mRouteId;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude( double mLongitude ) {
        this.mLongitude = mLongitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude( double mLatitude ) {
        this.mLatitude = mLatitude;
    }

    public String getArrivedTime() {
        return mArrivedTime;
    }

    public void setArrivedTime( String mArrivedTime ) {
        this.mArrivedTime = mArrivedTime;
    }

    public int getWeight() {
        return mWeight;
    }

    public void setWeight( int mWeight ) {
        this.mWeight = mWeight;
    }
    
    public void setSatelliteNumber( int number ){
        mSatelliteNumber = number;
    }
    
    public int getSatelliteNumber() {
        return mSatelliteNumber;
    }

    @Override
    public String toString() {
        // Debug text ending in CRLF, so concatenated locations print one per line.
        return "{mLocationId:" + mLocationId
            + " mRouteId:" + mRouteId
            + " mLongitude:" + mLongitude
            + " mLatitude:" + mLatitude
            + " mArrivedTime:" + mArrivedTime
            + " mWeight:" + mWeight
            + " mSatelliteNumber:" + mSatelliteNumber
            + " mAltitude:" + mAltitude 
            + "}\r\n";
    }

    public double getAltitude() {
        return mAltitude;
    }

    public void setAltitude(double mAltitude) {
        this.mAltitude = mAltitude;
    }
    
    /**
     * Recreates a location from a Parcel for the Parcelable machinery.
     */
    public static final Parcelable.Creator<RouteLocation> CREATOR = new Creator<RouteLocation>() {
        @Override
        public RouteLocation[] newArray( int size ) {
            return new RouteLocation[size];
        }

        @Override
        public RouteLocation createFromParcel( Parcel source ) {
            // Values are read through the setters in exactly the order writeToParcel wrote them:
            // two strings, three doubles, a string, two ints, then a float.
            RouteLocation location = new RouteLocation();

            location.setLocationId( source.readString() );
            location.setRouteId( source.readString() );
            location.setLongitude( source.readDouble() );
            location.setLatitude( source.readDouble() );
            location.setAltitude( source.readDouble() );
            location.setArrivedTime( source.readString() );
            location.setWeight( source.readInt() );
            location.setSatelliteNumber( source.readInt() );
            location.setSpeed( source.readFloat() );

            return location;
        }
    };

}
