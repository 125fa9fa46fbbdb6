/*
 * Describes one marked point along a route: ids, coordinates, arrival and leave times, a distance,
 * a name and a RouteRecordType kind. It is Parcelable. The type is written as its int code and
 * rebuilt through RouteRecordType.valueOf(int), so the enum's codes are part of the parcel format.
 * Write and read order must match field by field.
 */
package com.briralix.icycling.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RouteRecord implements Parcelable {

    private String  mLocationId;
    private String  mRouteId;
    private double  mLongitude;
    private double  mLatitude;
    private String  mArrivedTime;
    private String  mLeaveTime;
    /**
     * Defaults to REST, which is also the fallback setType uses for an unknown code.
     */
    private RouteRecordType mType = RouteRecordType.REST;
    private double distance;
    private String name;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flag ) {
        // The type goes first as its int code. Route id is written before location id here, and
        // createFromParcel must read them in that same order.
        dest.writeInt( mType.value() );
        dest.writeString( mRouteId );
        dest.writeString( mLocationId );
        dest.writeDouble( mLongitude );
        dest.writeDouble( mLatitude );
        dest.writeString( mArrivedTime );
        dest.writeString( mLeaveTime );
        dest.writeDouble( distance );
        dest.writeString( name );
    }

    public String getLocationId() {
        return mLocationId;
    }

    public void setLocationId( String mLocationId ) {
        this.mLocationId = mLocationId;
    }

    /**
     * @return the mRouteId
     */
    public String getRouteId() {
        return mRouteId;
    }

    /**
     * @param mRouteId
     *            the mRouteId to set
     */
    public void setRouteId( String mRouteId ) {
        this.mRouteId = mRouteId;
    }

    /**
     * @return the mLongitude
     */
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * @param mLongitude
     *            the mLongitude to set
     */
    public void setLongitude( double mLongitude ) {
        this.mLongitude = mLongitude;
    }

    /**
     * @return the mLatitude
     */
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * @param mLatitude
     *            the mLatitude to set
     */
    public void setLatitude( double mLatitude ) {
        this.mLatitude = mLatitude;
    }

    /**
     * @return the mArrivedTime
     */
    public String getArrivedTime() {
        return mArrivedTime;
    }

    /**
     * @param mArrivedTime
     *            the mArrivedTime to set
     */
    public void setArrivedTime( String mArrivedTime ) {
        this.mArrivedTime = mArrivedTime;
    }

    @Override
    public String toString() {
        // Debug text covering only ids, coordinates and arrival time, ending in CRLF.
        return "{mLocationId:" + mLocationId
            + " mRouteId:" + mRouteId
            + " mLongitude:" + mLongitude
            + " mLatitude:" + mLatitude
            + " mArrivedTime:" + mArrivedTime
            + "}\r\n";
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance( double distance ) {
        this.distance = distance;
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public String getLeaveTime() {
        return mLeaveTime;
    }

    public void setLeaveTime( String mLeaveTime ) {
        this.mLeaveTime = mLeaveTime;
    }

    public RouteRecordType getType() {
        return mType;
    }

    /**
     * Takes the int code rather than the enum. For example, 2 becomes END, and any code outside 0
     * to 3 becomes REST instead of failing.
     */
    public void setType( int mType ) {
        this.mType = RouteRecordType.valueOf( mType );
    }
    
    public static final Parcelable.Creator<RouteRecord> CREATOR = new Creator<RouteRecord>() {
        @Override
        public RouteRecord[] newArray( int size ) {
            return new RouteRecord[size];
        }

        @Override
        public RouteRecord createFromParcel( Parcel source ) {
            RouteRecord location = new RouteRecord();

            // Reads in writeToParcel's order: int type, route id, location id, two doubles,
            // arrival time, leave time, distance, then name.
            location.setType( source.readInt() );
            location.setRouteId( source.readString() );
            location.setLocationId( source.readString() );
            location.setLongitude( source.readDouble() );
            location.setLatitude( source.readDouble() );
            location.setArrivedTime( source.readString() );
            location.setLeaveTime( source.readString() );
            location.setDistance( source.readDouble() );
            location.setName( source.readString() );

            return location;
        }
    };
}
