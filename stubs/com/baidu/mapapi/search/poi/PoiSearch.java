// Stand-in for the Baidu search SDK: searches the stand-in's place list (PlaceList) for places in a
// city whose name or address contains the keyword, answering on the main thread.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceList;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener mListener;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        mListener = listener;
    }

    /** A city given as "北京" matches the places of 北京市. */
    public void searchInCity(PoiCitySearchOption option) {
        List<PoiInfo> found = new ArrayList<>();
        for (PoiInfo place : PlaceList.all()) {
            if (place.city.startsWith(option.city)
                    && (place.name.contains(option.keyword) || place.address.contains(option.keyword))) {
                found.add(place);
            }
        }
        final PoiResult result = new PoiResult();
        if (!found.isEmpty()) {
            result.error = SearchResult.ERRORNO.NO_ERROR;
            result.allPoi = found;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onGetPoiResult(result);
                }
            }
        });
    }

    /** Drops answers not yet delivered; the listener hears nothing more. */
    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }
}
