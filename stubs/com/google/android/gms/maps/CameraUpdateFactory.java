// Stand-in for Google Maps' CameraUpdateFactory (play-services-maps is served only in AndroidX builds).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current) {
                return new CameraPosition(latLng, current.zoom);
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return newCameraPosition(new CameraPosition(latLng, zoom));
    }

    public static CameraUpdate newCameraPosition(final CameraPosition camera) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current) {
                return camera;
            }
        });
    }

    /** Centres the bounds and takes the largest zoom at which they fit in width x height less padding on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        double[] sw = Projection.world(bounds.southwest);
        double[] ne = Projection.world(bounds.northeast);
        double spanX = Math.abs(ne[0] - sw[0]);
        double spanY = Math.abs(sw[1] - ne[1]);
        double fitX = spanX > 0 ? (width - 2.0 * padding) / spanX : Double.MAX_VALUE;
        double fitY = spanY > 0 ? (height - 2.0 * padding) / spanY : Double.MAX_VALUE;
        double fit = Math.min(fitX, fitY);
        // Zoom is held to the fixed range 2 to 21, not to the map's own minimum and maximum as in
        // the library.
        float zoom = fit <= 0 ? MIN_ZOOM
                : (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.log(fit) / Math.log(2)));
        LatLng center = Projection.latLng((sw[0] + ne[0]) / 2, (sw[1] + ne[1]) / 2);
        return newCameraPosition(new CameraPosition(center, zoom));
    }
}
