// Stand-in for the Baidu map SDK's offline map listener: type 0 is a download's progress, with
// the city id as num.
package com.baidu.mapapi.map;

public interface MKOfflineMapListener {
    void onGetOfflineMapState(int type, int num);
}
