// Stand-in for the Google Analytics v2 service, which no registry serves: only the members the app
// calls. Its trackers write each hit to the log and send nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public Tracker getTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
