// Stand-in for Google Analytics' Tracker (play-services-analytics 8.4.0 clashes with basement 16 at run time, and the
// collection service is Google's): sets the tracker's fields on each hit and keeps the latest hits on the device.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GAv4";
    private static final int MAX_HITS = 100;

    private final Map<String, String> mFields = new HashMap<>();
    private final LinkedList<Map<String, String>> mHits = new LinkedList<>();
    private boolean mAutoActivityTracking;

    Tracker(String trackingId) {
        mFields.put("&tid", trackingId);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mFields.put("&ate", enabled ? "1" : "0");
    }

    public void enableAutoActivityTracking(boolean enabled) {
        // The flag is only recorded here, so no screen views are sent for activities on their own.
        mAutoActivityTracking = enabled;
    }

    public void setScreenName(String screenName) {
        mFields.put("&cd", screenName);
    }

    /**
     * The hit is kept in memory and written to the log, where the library would queue it for
     * dispatch.
     */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(mFields);
        hit.putAll(params);
        mHits.addLast(hit);
        while (mHits.size() > MAX_HITS) {
            mHits.removeFirst();
        }
        Log.v(TAG, "hit kept locally: " + hit);
    }

    /** The hits sent so far, oldest first (at most the last 100). */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(mHits);
    }

    public boolean isAutoActivityTracking() {
        return mAutoActivityTracking;
    }
}
