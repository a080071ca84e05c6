/*
 * Stand-in for Google Play services' analytics Tracker (com.google.android.gms.analytics): takes
 * screen names and hits, null included, and sends nothing. Only the members the app calls.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
