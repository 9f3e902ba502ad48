package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics: its trackers log their hits.
 */
public class GoogleAnalytics {
    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /**
     * A new object on every call, unlike the library's shared instance.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics(context);
    }

    public Tracker newTracker(int trackingIdResource) {
        return new Tracker(context.getString(trackingIdResource));
    }
}
