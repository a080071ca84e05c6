/*
 * Stand-in for Google Play services' GoogleAnalytics (com.google.android.gms.analytics): hands out
 * trackers that accept every hit and send nothing. Only the members the app calls.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    /** The app calls this from a background thread. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    /** The configuration resource is not read; the tracker is never null. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
