// Stand-in for the Baidu map SDK: converts between points on the map view (pixels from its top
// left corner) and latitude/longitude, with the Web Mercator projection of the current map status.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {

    /** Width and height of the whole world in pixels, and the map centre in world pixels. */
    final double worldSize, centerX, centerY;
    private final int mWidth, mHeight;

    Projection(MapStatus status, int width, int height, float density) {
        worldSize = 256 * density * Math.pow(2, status.zoom);
        centerX = worldX(status.target.longitude);
        centerY = worldY(status.target.latitude);
        mWidth = width;
        mHeight = height;
    }

    public LatLng fromScreenLocation(Point point) {
        return fromWorld(centerX + point.x - mWidth / 2.0, centerY + point.y - mHeight / 2.0);
    }

    /** The point at world pixel (x, y). */
    LatLng fromWorld(double x, double y) {
        double longitude = x / worldSize * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(latitude, longitude);
    }

    Point toScreenLocation(LatLng latLng) {
        return new Point((int) Math.round(worldX(latLng.longitude) - centerX + mWidth / 2.0),
                (int) Math.round(worldY(latLng.latitude) - centerY + mHeight / 2.0));
    }

    private double worldX(double longitude) {
        return (longitude + 180) / 360 * worldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
