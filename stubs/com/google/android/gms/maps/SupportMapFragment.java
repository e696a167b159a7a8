// Stand-in for Google Maps' SupportMapFragment (the served play-services-maps 17+ extends androidx.fragment, the code
// uses the support library's Fragment): shows a blank map view and hands out its GoogleMap once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;
    private final List<OnMapReadyCallback> mPending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        mMap = new GoogleMap(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<OnMapReadyCallback> pending = new ArrayList<>(mPending);
        mPending.clear();
        for (OnMapReadyCallback callback : pending) {
            // Callbacks that were queued run at once inside onViewCreated and are not posted to a
            // later turn.
            callback.onMapReady(mMap);
        }
    }

    @Override
    public void onDestroyView() {
        if (mMap != null) {
            mMap.release();
            mMap = null;
        }
        super.onDestroyView();
    }

    /**
     * Calls back on the main thread, as Google's fragment does: on its next turn when the map view exists (never
     * from inside this call), otherwise as soon as the view is created.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // No main-thread check is made here, while the library's getMapAsync throws when called
        // off the main thread.
        if (mMap != null && getView() != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mMap != null) {
                        callback.onMapReady(mMap);
                    }
                }
            });
        } else {
            mPending.add(callback);
        }
    }
}
