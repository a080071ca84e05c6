/*
 * Stand-in for Google Play services' LocationServices (com.google.android.gms.location): the API
 * token for GoogleApiClient.Builder.addApi and the fused location provider, which here hands on to
 * the platform LocationManager (see FusedLocationProviderApi). Only the members the app calls.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
