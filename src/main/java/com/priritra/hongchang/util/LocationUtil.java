package com.priritra.hongchang.util;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 百度定位
 */
public class LocationUtil {

    /**
     * Makes a location client on the application context that reports city and address with each
     * fix, with the listener registered. The caller starts it (start, requestLocation) and later
     * unregisters the listener and stops it.
     */
    public static LocationClient createLocationClient(Context context, BDLocationListener listener) {
        LocationClient locationClient = new LocationClient(context.getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(listener);
        return locationClient;
    }
}
