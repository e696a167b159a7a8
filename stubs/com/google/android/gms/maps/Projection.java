// Stand-in for Google Maps' Projection (play-services-maps is served only in AndroidX builds):
// Web Mercator between map points and pixels of the map view, for the camera at the time it was taken.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    /** Size in pixels of the whole world at zoom 0, as with the library's 256-pixel tiles. */
    static final double TILE_SIZE = 256;

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
    }

    public Point toScreenLocation(LatLng location) {
        // Only the camera's target and zoom are used, where the library's projection also allows
        // for bearing and tilt.
        double scale = Math.pow(2, mCamera.zoom);
        double[] center = world(mCamera.target);
        double[] p = world(location);
        return new Point((int) Math.round((p[0] - center[0]) * scale + mWidth / 2.0),
                (int) Math.round((p[1] - center[1]) * scale + mHeight / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = Math.pow(2, mCamera.zoom);
        double[] center = world(mCamera.target);
        return latLng((point.x - mWidth / 2.0) / scale + center[0], (point.y - mHeight / 2.0) / scale + center[1]);
    }

    /** World coordinates at zoom 0: x and y in [0, TILE_SIZE]. */
    static double[] world(LatLng p) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
        return new double[] {
                (p.longitude + 180.0) / 360.0 * TILE_SIZE,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE };
    }

    static LatLng latLng(double x, double y) {
        double n = Math.PI - 2 * Math.PI * y / TILE_SIZE;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), x / TILE_SIZE * 360.0 - 180.0);
    }
}
