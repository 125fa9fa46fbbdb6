// Stand-in for the Baidu location SDK's client options; this stand-in uses the scan span and the
// coordinate type.
package com.baidu.location;

public class LocationClientOption {
    int mScanSpan;
    String mCoorType;

    public void setOpenGps(boolean open) {
    }

    public void setPriority(int priority) {
    }

    public void setCoorType(String coorType) {
        mCoorType = coorType;
    }

    public void setPoiExtraInfo(boolean extraInfo) {
    }

    public void setPoiNumber(int number) {
    }

    /** Milliseconds between two reports while started; below 1000, one report at start. */
    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }

    public void disableCache(boolean disable) {
    }
}
