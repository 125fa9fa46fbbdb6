/*
 * In-memory singleton for the whole process that holds ride data: the current route, its cached
 * locations, a rest start time kept as a string, a screenshot bitmap and a random source. Nothing
 * here is persisted, so all of it is lost when the process dies.
 */
package com.briralix.icycling;

import android.graphics.Bitmap;

import com.briralix.icycling.model.Route;
import com.briralix.icycling.model.RouteLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class IcyclingGlobal {

    private static IcyclingGlobal instance;

    private Random mRandom = new Random();
    
    private Route mCurrentRoute = new Route();

    private String mRouteRestStartTime = "0";
    
    private List<RouteLocation> mCacheLocations = new ArrayList<RouteLocation>();
    
    private Bitmap mShotCutBitmap;
    
    /**
     * Every construction replaces the shared instance, so only the most recently built object is
     * returned by getInstance().
     */
    public IcyclingGlobal() {
        instance = this;
    }
    
    public static IcyclingGlobal getInstance() {
        if (instance == null) {
            instance = new IcyclingGlobal();
        }
        
        return instance;
    }
    
    public String getRouteRestStartTime() {
        return mRouteRestStartTime;
    }

    public void setRouteRestStartTime(String mRouteRestStartTime) {
        this.mRouteRestStartTime = mRouteRestStartTime;
    }
    

    public int getRandomInt() {
        // nextInt(n) returns 0 to n-1, so results run from 0 to Integer.MAX_VALUE - 11, that is
        // 2147483636.
        return mRandom.nextInt(Integer.MAX_VALUE - 10);
    }

    public Route getCurrentRoute() {
        return mCurrentRoute;
    }

    public void setCurrentRoute(Route mCurrentRoute) {
        this.mCurrentRoute = mCurrentRoute;
    }
    
    public RouteLocation getRouteLastLocation() {
        // Returns null both when the list was set to null and when it is empty; otherwise returns
        // the element at the last index.
        if (mCacheLocations == null || mCacheLocations.size() == 0) {
            return null;
        }
        
        return mCacheLocations.get(mCacheLocations.size() - 1);
    }

    public List<RouteLocation> getCacheLocations() {
        return mCacheLocations;
    }

    public void setCacheLocations(List<RouteLocation> mCacheLocations) {
        this.mCacheLocations = mCacheLocations;
    }
    
    public Bitmap getBitmap() {
        return mShotCutBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mShotCutBitmap = bitmap;
    }
}
