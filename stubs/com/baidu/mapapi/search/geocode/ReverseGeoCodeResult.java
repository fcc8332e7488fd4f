// Stand-in for the Baidu search SDK: what the stand-in GeoCoder says about a point.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {

    LatLng location;
    String address;
    AddressComponent addressDetail;
    List<PoiInfo> poiList;

    /** The point asked about. */
    public LatLng getLocation() {
        return location;
    }

    public String getAddress() {
        return address;
    }

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }

    /** Places near the point, nearest first. */
    public List<PoiInfo> getPoiList() {
        return poiList;
    }

    public static class AddressComponent {
        public String city;
    }
}
