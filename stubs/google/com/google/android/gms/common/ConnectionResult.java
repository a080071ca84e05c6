/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): the type the
 * app's onConnectionFailed takes. The stand-in GoogleApiClient never fails to connect, so nothing
 * makes one; the app reads no member of it.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
