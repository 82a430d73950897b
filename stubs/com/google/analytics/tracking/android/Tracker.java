// Stand-in for the Google Analytics v2 tracker: each hit is written to the log with the tracker's id.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
    private static final String TAG = "GAV2";
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void trackView(String appScreen) {
        Log.i(TAG, trackingId + " view: " + appScreen);
    }

    public void trackEvent(String category, String action, String label, Long value) {
        Log.i(TAG, trackingId + " event: " + category + ", " + action + ", " + label + ", " + value);
    }
}
