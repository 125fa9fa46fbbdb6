// Stand-in for the Baidu map SDK's offline city record: cityType 1 is a province holding
// childCities, 2 a city; size is in bytes.
package com.baidu.mapapi.map;

import java.util.ArrayList;

public class MKOLSearchRecord {
    public int cityID;
    public String cityName;
    public int size;
    public int cityType;
    public ArrayList<MKOLSearchRecord> childCities;
}
