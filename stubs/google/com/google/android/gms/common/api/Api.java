/*
 * Stand-in for Google Play services' Api (com.google.android.gms.common.api): the type of
 * LocationServices.API, which the app passes to GoogleApiClient.Builder.addApi. It carries nothing.
 */
package com.google.android.gms.common.api;

public final class Api {
}
