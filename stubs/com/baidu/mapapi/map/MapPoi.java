// Stand-in for the Baidu map SDK: a place shown on the map. The stand-in map shows none, so
// BaiduMap.OnMapClickListener.onMapPoiClick is never called.
package com.baidu.mapapi.map;

public class MapPoi {
}
