// Stand-in for Google Maps' GoogleMap (play-services-maps is served only in AndroidX builds, and its renderer is
// Google's service): keeps the camera, map type, markers and listeners in memory and draws no tiles. Taps and long
// presses on the map view reach the click listeners; the my-location layer follows LocationManager.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final int DEFAULT_ANIMATION_MS = 300;
    private static final int MARKER_HIT_DP = 24;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final View mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2f);
    private int mMapType = MAP_TYPE_NORMAL;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnMapClickListener mMapClickListener;
    private OnMapLongClickListener mMapLongClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private OnMyLocationChangeListener mMyLocationChangeListener;
    private Marker mInfoWindowMarker;
    private Runnable mAnimation;
    private CancelableCallback mAnimationCallback;
    private boolean mMyLocationEnabled;
    private Location mMyLocation;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mMyLocation = location;
            if (mMyLocationChangeListener != null) {
                mMyLocationChangeListener.onMyLocationChange(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    GoogleMap(View view) {
        mView = view;
        final GestureDetector detector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(new Point((int) e.getX(), (int) e.getY()));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mMapLongClickListener != null) {
                    mMapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(new Point((int) e.getX(), (int) e.getY())));
                }
            }
        });
        // Only taps and long presses are handled, so the map cannot be dragged, pinched or rotated
        // as the library's can.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }

    /**
     * A tap on a marker whose info window is open counts as a tap on that window; a tap on another marker goes to the
     * marker listener (by default: open its info window and centre it); anywhere else to the map listener.
     */
    private void onTap(Point point) {
        Projection projection = getProjection();
        float slop = MARKER_HIT_DP * mView.getResources().getDisplayMetrics().density;
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            Point p = projection.toScreenLocation(marker.getPosition());
            // A marker counts as hit within 24 dp of its position in each direction, whatever the
            // size of its icon, where the library tests the drawn icon.
            if (Math.abs(p.x - point.x) <= slop && Math.abs(p.y - point.y) <= slop) {
                // A tap near a marker whose window is open counts as a click on that window, where
                // the library tests the area the window actually covers.
                if (marker.isInfoWindowShown() && mInfoWindowClickListener != null) {
                    mInfoWindowClickListener.onInfoWindowClick(marker);
                } else if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
                return;
            }
        }
        if (mInfoWindowMarker != null) {
            mInfoWindowMarker.hideInfoWindow();
            mInfoWindowMarker = null;
        }
        if (mMapClickListener != null) {
            mMapClickListener.onMapClick(projection.fromScreenLocation(point));
        }
    }

    public final CameraPosition getCameraPosition() {
        return mCamera;
    }

    public final void moveCamera(CameraUpdate update) {
        cancelAnimation();
        mCamera = update.apply(mCamera);
    }

    public final void animateCamera(CameraUpdate update) {
        animateCamera(update, DEFAULT_ANIMATION_MS, null);
    }

    public final void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, DEFAULT_ANIMATION_MS, callback);
    }

    /** The camera arrives when the animation ends; a newer camera change cancels it first. */
    public final void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        cancelAnimation();
        final CameraPosition target = update.apply(mCamera);
        mAnimationCallback = callback;
        mAnimation = new Runnable() {
            @Override
            public void run() {
                mAnimation = null;
                mAnimationCallback = null;
                // The camera jumps to the target when the delay ends, where the library moves it
                // through positions in between, so here getCameraPosition keeps the old camera
                // until then.
                mCamera = target;
                if (callback != null) {
                    callback.onFinish();
                }
            }
        };
        mHandler.postDelayed(mAnimation, Math.max(0, durationMs));
    }

    private void cancelAnimation() {
        if (mAnimation != null) {
            mHandler.removeCallbacks(mAnimation);
            mAnimation = null;
            CancelableCallback callback = mAnimationCallback;
            mAnimationCallback = null;
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        return marker;
    }

    /** Called by Marker.remove(). */
    public final void removeMarker(Marker marker) {
        mMarkers.remove(marker);
        if (mInfoWindowMarker == marker) {
            mInfoWindowMarker = null;
        }
    }

    /** Called by Marker.showInfoWindow(): one info window is open at a time. */
    public final void onInfoWindowShown(Marker marker) {
        if (mInfoWindowMarker != null && mInfoWindowMarker != marker) {
            mInfoWindowMarker.hideInfoWindow();
        }
        mInfoWindowMarker = marker;
    }

    public final void clear() {
        for (Marker marker : mMarkers) {
            marker.hideInfoWindow();
        }
        mMarkers.clear();
        mInfoWindowMarker = null;
    }

    public final Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight());
    }

    public final UiSettings getUiSettings() {
        return mUiSettings;
    }

    public final int getMapType() {
        return mMapType;
    }

    public final void setMapType(int type) {
        // The map type is only stored, since no tiles of any type are drawn.
        mMapType = type;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        // The adapter is only stored, since no info window is drawn, where the library asks the
        // adapter for the window's view.
        mInfoWindowAdapter = adapter;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mMapLongClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public final void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mMyLocationChangeListener = listener;
    }

    /** While enabled, fixes from every enabled location provider update getMyLocation() and the listener. */
    public final void setMyLocationEnabled(boolean enabled) {
        LocationManager lm = (LocationManager) mView.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null || enabled == mMyLocationEnabled) {
            return;
        }
        mMyLocationEnabled = enabled;
        try {
            if (enabled) {
                // Fixes come from LocationManager providers once a second rather than from the
                // library's own location source, and no location dot or button is drawn.
                for (String provider : lm.getProviders(true)) {
                    Location last = lm.getLastKnownLocation(provider);
                    if (last != null && (mMyLocation == null || last.getTime() > mMyLocation.getTime())) {
                        mMyLocation = last;
                    }
                    lm.requestLocationUpdates(provider, 1000, 0, mLocationListener, Looper.getMainLooper());
                }
            } else {
                lm.removeUpdates(mLocationListener);
                mMyLocation = null;
            }
        } catch (SecurityException e) {
            throw new SecurityException("my-location layer needs ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION", e);
        }
    }

    public final boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public final Location getMyLocation() {
        if (!mMyLocationEnabled) {
            throw new IllegalStateException("MyLocation layer not enabled");
        }
        return mMyLocation;
    }

    /** Called when the map view goes away: stops location updates and any animation. */
    void release() {
        cancelAnimation();
        setMyLocationEnabled(false);
    }
}
