/*
 * Stand-in for Firebase's FirebaseAnalytics (com.google.firebase.analytics): accepts events, null
 * parameters included, and sends nothing. Only the members the app calls.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public class FirebaseAnalytics {

    /** Event names. */
    public static class Event {
        public static final String SIGN_UP = "sign_up";
    }

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
    }
}
