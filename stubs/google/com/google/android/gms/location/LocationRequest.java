/*
 * Stand-in for Google Play services' LocationRequest (com.google.android.gms.location): holds the
 * update interval the fused provider stand-in passes on to the platform LocationManager. The
 * priority is accepted but not used: the stand-in listens to every enabled provider. Only the
 * members the app calls.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    /** Milliseconds between updates. */
    long interval;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }
}
