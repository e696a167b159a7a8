// Stand-in for Google Analytics' GoogleAnalytics (play-services-analytics 8.4.0 clashes with basement 16 at run time,
// and the collection service is Google's): hands out Trackers that keep their hits on the device.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private int mLocalDispatchPeriod = 1800;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** Seconds between dispatches. Nothing is dispatched from this stand-in; the value is kept for getLocalDispatchPeriod. */
    public void setLocalDispatchPeriod(int seconds) {
        mLocalDispatchPeriod = seconds;
    }

    public int getLocalDispatchPeriod() {
        return mLocalDispatchPeriod;
    }

    /**
     * These Trackers keep their hits on the device, whereas the library's send them to Google
     * Analytics.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
