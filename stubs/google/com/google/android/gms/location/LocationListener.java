/*
 * Stand-in for Google Play services' fused LocationListener (com.google.android.gms.location): what
 * the app implements to get locations from LocationServices.FusedLocationApi.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
