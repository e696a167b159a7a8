// Stand-in for Google Maps' OnMapReadyCallback (play-services-maps is served only in AndroidX builds).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
