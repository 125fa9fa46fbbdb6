// Stand-in for the Baidu map SDK's offline download state of one city: status 1 downloading,
// 3 paused, 4 finished; ratio is the percent done.
package com.baidu.mapapi.map;

public class MKOLUpdateElement {
    public static final int DOWNLOADING = 1;
    public static final int SUSPENDED = 3;
    public static final int FINISHED = 4;

    public int cityID;
    public String cityName;
    public int size;
    public int status;
    public int ratio;
}
