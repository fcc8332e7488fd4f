// Stand-in for the Baidu map SDK: the map shown by a MapView, its status (centre and zoom), the
// device position dot and the listeners. The map opens on Beijing at zoom 16.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

public class BaiduMap {

    private final MapView mMapView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private MapStatus mMapStatus = new MapStatus(new LatLng(39.9087, 116.3975), 16);
    boolean mMyLocationEnabled;
    MyLocationData mMyLocationData;
    private OnMapClickListener mOnMapClickListener;
    private OnMapStatusChangeListener mOnMapStatusChangeListener;

    BaiduMap(MapView mapView) {
        mMapView = mapView;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        mMapView.invalidate();
    }

    public void setMyLocationData(MyLocationData data) {
        mMyLocationData = data;
        mMapView.invalidate();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        mOnMapStatusChangeListener = listener;
    }

    /** For the map as it is now, sized as the MapView. */
    public Projection getProjection() {
        return new Projection(mMapStatus, mMapView.getWidth(), mMapView.getHeight(),
                mMapView.getResources().getDisplayMetrics().density);
    }

    /**
     * Moves the map on the main thread, after this call returns; the status listener hears start,
     * change and finish as for a drag.
     */
    public void animateMapStatus(final MapStatusUpdate update) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                startMove();
                moveTo(update.target);
                endMove();
            }
        });
    }

    void startMove() {
        if (mOnMapStatusChangeListener != null) {
            mOnMapStatusChangeListener.onMapStatusChangeStart(mMapStatus);
        }
    }

    /** Pans the map as a finger moving by (dx, dy) pixels drags it. */
    void moveBy(float dx, float dy) {
        Projection projection = getProjection();
        moveTo(projection.fromWorld(projection.centerX - dx, projection.centerY - dy));
    }

    private void moveTo(LatLng target) {
        mMapStatus = new MapStatus(target, mMapStatus.zoom);
        mMapView.invalidate();
        if (mOnMapStatusChangeListener != null) {
            mOnMapStatusChangeListener.onMapStatusChange(mMapStatus);
        }
    }

    void endMove() {
        if (mOnMapStatusChangeListener != null) {
            mOnMapStatusChangeListener.onMapStatusChangeFinish(mMapStatus);
        }
    }

    /** A tap at (x, y) on the map view. */
    void click(float x, float y) {
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    /** Drops moves still waiting to run. */
    void destroy() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi mapPoi);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }
}
