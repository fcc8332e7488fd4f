// Stand-in for the Baidu map SDK: a plain FrameLayout that draws its BaiduMap as a grid that pans
// under a drag, with a dot at the device position; a tap reports the point tapped.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

/**
 * Unlike the Baidu MapView, which renders map tiles and zooms on a pinch or double tap, this view
 * draws only a grid and the location dot, and a touch either pans the map by a drag or reports a
 * tap, so the zoom never changes.
 */
public class MapView extends FrameLayout {

    private final BaiduMap mMap = new BaiduMap(this);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mTouchSlop;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mDragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public BaiduMap getMap() {
        return mMap;
    }

    /** Nothing runs in the background while the map is shown, so there is nothing to resume. */
    public void onResume() {
    }

    /**
     * Empty here, whereas the Baidu MapView pauses its map rendering on this call.
     */
    public void onPause() {
    }

    public void onDestroy() {
        mMap.destroy();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        Projection projection = mMap.getProjection();
        canvas.drawColor(0xFFF1EEE8);

        // Grid lines every 64dp, fixed to the world so they move with the map.
        float step = 64 * density;
        mPaint.setColor(0xFFD6D0C4);
        mPaint.setStrokeWidth(density);
        for (float x = (float) ((getWidth() / 2.0 - projection.centerX) % step); x < getWidth(); x += step) {
            canvas.drawLine(x, 0, x, getHeight(), mPaint);
        }
        for (float y = (float) ((getHeight() / 2.0 - projection.centerY) % step); y < getHeight(); y += step) {
            canvas.drawLine(0, y, getWidth(), y, mPaint);
        }

        MyLocationData data = mMap.mMyLocationData;
        if (mMap.mMyLocationEnabled && data != null) {
            Point point = projection.toScreenLocation(new LatLng(data.latitude, data.longitude));
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(point.x, point.y, 9 * density, mPaint);
            mPaint.setColor(0xFF3385FF);
            canvas.drawCircle(point.x, point.y, 6 * density, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
                    mDragging = true;
                    mMap.startMove();
                }
                if (mDragging) {
                    mMap.moveBy(x - mLastX, y - mLastY);
                    mLastX = x;
                    mLastY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mMap.endMove();
                } else {
                    mMap.click(x, y);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mMap.endMove();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
