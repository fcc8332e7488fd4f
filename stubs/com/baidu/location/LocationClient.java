// Stand-in for the Baidu location SDK: reports the location given by the stub.location setting.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The system property stub.location gives the device's place as "latitude,longitude,city,address",
 * e.g. "39.9087,116.3975,北京市,北京市东城区东长安街". It is read at each fix; while it is unset the
 * fix fails (locType TypeCriteriaException). start() and each requestLocation() while started give
 * one fix, delivered later on the main thread to the listeners registered at that time.
 */
public class LocationClient {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        mListeners.remove(listener);
    }

    public void start() {
        mStarted = true;
        postFix();
    }

    public void stop() {
        mStarted = false;
        mHandler.removeCallbacksAndMessages(null);
    }

    public void requestLocation() {
        if (mStarted) {
            postFix();
        }
    }

    private void postFix() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BDLocation location = locate();
                for (BDLocationListener listener : new ArrayList<>(mListeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    private BDLocation locate() {
        BDLocation location = new BDLocation();
        String setting = System.getProperty("stub.location");
        if (setting != null) {
            String[] parts = setting.split(",", 4);
            location.locType = BDLocation.TypeNetWorkLocation;
            location.latitude = Double.parseDouble(parts[0].trim());
            location.longitude = Double.parseDouble(parts[1].trim());
            if (mOption.isNeedAddress) {
                location.city = parts.length > 2 ? parts[2] : null;
                location.addrStr = parts.length > 3 ? parts[3] : null;
            }
        }
        return location;
    }
}
