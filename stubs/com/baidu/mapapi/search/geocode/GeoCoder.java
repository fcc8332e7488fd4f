// Stand-in for the Baidu search SDK: reverse-geocodes a point from the stand-in's place list
// (PlaceList), answering on the main thread.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PlaceList;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GeoCoder {

    /** Places this close to the point are listed as its POIs and give its address. */
    private static final double POI_RANGE = 1000;
    /** A point farther than this from every place is in no known city: nothing found. */
    private static final double CITY_RANGE = 50000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener mListener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        mListener = listener;
    }

    public void reverseGeoCode(ReverseGeoCodeOption option) {
        final ReverseGeoCodeResult result = reverseGeoCode(option.location);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onGetReverseGeoCodeResult(result);
                }
            }
        });
    }

    private static ReverseGeoCodeResult reverseGeoCode(final LatLng location) {
        ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        result.location = location;
        List<PoiInfo> places = PlaceList.all();
        Collections.sort(places, new Comparator<PoiInfo>() {
            @Override
            public int compare(PoiInfo a, PoiInfo b) {
                return Double.compare(PlaceList.distance(location, a.location), PlaceList.distance(location, b.location));
            }
        });
        PoiInfo nearest = places.get(0);
        if (PlaceList.distance(location, nearest.location) <= CITY_RANGE) {
            result.error = SearchResult.ERRORNO.NO_ERROR;
            result.addressDetail = new ReverseGeoCodeResult.AddressComponent();
            result.addressDetail.city = nearest.city;
            result.poiList = new ArrayList<>();
            for (PoiInfo place : places) {
                if (PlaceList.distance(location, place.location) <= POI_RANGE) {
                    result.poiList.add(place);
                }
            }
            result.address = result.poiList.isEmpty() ? nearest.city : nearest.address;
        }
        return result;
    }

    /** Drops answers not yet delivered; the listener hears nothing more. */
    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }
}
