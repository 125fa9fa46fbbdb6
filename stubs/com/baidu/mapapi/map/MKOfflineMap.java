// Stand-in for the Baidu map SDK's offline map engine. It offers a small table of provinces and
// cities and fetches nothing: a started city's download advances by itself on the main looper
// until it is finished. The downloads are kept for the whole process, so what one screen
// downloaded is there for the next.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MKOfflineMap {
    /** Milliseconds between two steps of a download, and the percent each step adds. */
    static final int STEP_MILLIS = 500;
    static final int STEP_RATIO = 10;

    /** id, name, size in bytes, parent province id (0 for none); a province has size 0. */
    private static final Object[][] CITIES = {
        {1, "北京市", 9437184, 0},
        {2, "上海市", 8388608, 0},
        {10, "广东省", 0, 0},
        {11, "广州市", 7340032, 10},
        {12, "深圳市", 6291456, 10},
        {20, "江苏省", 0, 0},
        {21, "南京市", 5242880, 20},
        {22, "苏州市", 4194304, 20},
    };

    private static final Map<Integer, MKOLUpdateElement> sDownloads =
            new LinkedHashMap<Integer, MKOLUpdateElement>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MKOfflineMapListener mListener;

    private final Runnable mStep = new Runnable() {
        @Override
        public void run() {
            boolean downloading = false;
            for (MKOLUpdateElement element : sDownloads.values()) {
                if (element.status == MKOLUpdateElement.DOWNLOADING) {
                    element.ratio = Math.min(100, element.ratio + STEP_RATIO);
                    if (element.ratio == 100) {
                        element.status = MKOLUpdateElement.FINISHED;
                    } else {
                        downloading = true;
                    }
                    if (mListener != null) {
                        mListener.onGetOfflineMapState(0, element.cityID);
                    }
                }
            }
            if (downloading) {
                mHandler.postDelayed(this, STEP_MILLIS);
            }
        }
    };

    public boolean init(MapController controller, MKOfflineMapListener listener) {
        mListener = listener;
        return true;
    }

    /** Returns how many cities have been downloaded or started. */
    public int scan() {
        return sDownloads.size();
    }

    /** The provinces and the cities outside them, each province with its cities. */
    public ArrayList<MKOLSearchRecord> getOfflineCityList() {
        ArrayList<MKOLSearchRecord> top = new ArrayList<MKOLSearchRecord>();
        Map<Integer, MKOLSearchRecord> provinces = new LinkedHashMap<Integer, MKOLSearchRecord>();
        for (Object[] row : CITIES) {
            MKOLSearchRecord record = new MKOLSearchRecord();
            record.cityID = (Integer) row[0];
            record.cityName = (String) row[1];
            record.size = (Integer) row[2];
            int parent = (Integer) row[3];
            if (record.size == 0) {
                record.cityType = 1;
                record.childCities = new ArrayList<MKOLSearchRecord>();
                provinces.put(record.cityID, record);
                top.add(record);
            } else {
                record.cityType = 2;
                if (parent == 0) {
                    top.add(record);
                } else {
                    MKOLSearchRecord province = provinces.get(parent);
                    province.childCities.add(record);
                    province.size += record.size;
                }
            }
        }
        return top;
    }

    /** Null when no city has been started. */
    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        return sDownloads.isEmpty() ? null : new ArrayList<MKOLUpdateElement>(sDownloads.values());
    }

    public MKOLUpdateElement getUpdateInfo(int cityID) {
        return sDownloads.get(cityID);
    }

    /** Starts or resumes a city's download; a province or a finished city cannot start. */
    public boolean start(int cityID) {
        Object[] row = findCity(cityID);
        if (row == null || (Integer) row[2] == 0) {
            return false;
        }
        MKOLUpdateElement element = sDownloads.get(cityID);
        if (element == null) {
            element = new MKOLUpdateElement();
            element.cityID = cityID;
            element.cityName = (String) row[1];
            element.size = (Integer) row[2];
            sDownloads.put(cityID, element);
        } else if (element.status == MKOLUpdateElement.FINISHED) {
            return false;
        }
        element.status = MKOLUpdateElement.DOWNLOADING;
        mHandler.removeCallbacks(mStep);
        mHandler.postDelayed(mStep, STEP_MILLIS);
        return true;
    }

    public boolean pause(int cityID) {
        MKOLUpdateElement element = sDownloads.get(cityID);
        if (element == null || element.status != MKOLUpdateElement.DOWNLOADING) {
            return false;
        }
        element.status = MKOLUpdateElement.SUSPENDED;
        return true;
    }

    public boolean remove(int cityID) {
        return sDownloads.remove(cityID) != null;
    }

    /** Pauses what is still downloading; what is done stays. */
    public void destroy() {
        mHandler.removeCallbacks(mStep);
        for (MKOLUpdateElement element : sDownloads.values()) {
            if (element.status == MKOLUpdateElement.DOWNLOADING) {
                element.status = MKOLUpdateElement.SUSPENDED;
            }
        }
        mListener = null;
    }

    private static Object[] findCity(int cityID) {
        for (Object[] row : CITIES) {
            if ((Integer) row[0] == cityID) {
                return row;
            }
        }
        return null;
    }
}
