/*
 * Stand-in for Google Play services' FusedLocationProviderApi (com.google.android.gms.location),
 * the type of LocationServices.FusedLocationApi. There is no fused provider here, so it hands on to
 * the platform LocationManager of the Context given to GoogleApiClient.Builder, using the gps and
 * network providers that are enabled:
 * - getLastLocation: the newest last known location of those providers, or null.
 * - requestLocationUpdates: registers a platform listener on them (main looper) that passes each
 *   update on to the app's LocationListener, and posts the last known location, if any, to the main
 *   looper at once. Updates stop with removeLocationUpdates or once the client is disconnected.
 * Platform SecurityExceptions reach the caller. Only the members the app calls.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    /** The platform listener registered for each app listener. */
    private final Map<LocationListener, Forwarder> forwarders = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = locationManager(client);
        Location newest = null;
        for (String provider : PROVIDERS) {
            if (!locationManager.isProviderEnabled(provider))
                continue;
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime()))
                newest = location;
        }
        return newest;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager locationManager = locationManager(client);
        final Forwarder forwarder = new Forwarder(client, locationManager, listener);
        synchronized (forwarders) {
            forwarders.put(listener, forwarder);
        }
        try {
            for (String provider : PROVIDERS) {
                if (locationManager.isProviderEnabled(provider))
                    locationManager.requestLocationUpdates(provider, request.interval, 0, forwarder, Looper.getMainLooper());
            }
            final Location last = getLastLocation(client);
            if (last != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        forwarder.onLocationChanged(last);
                    }
                });
            }
        } catch (RuntimeException e) {
            forwarder.stop();
            throw e;
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forwarder forwarder;
        synchronized (forwarders) {
            forwarder = forwarders.get(listener);
        }
        if (forwarder != null)
            forwarder.stop();
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Passes platform updates on to one app listener while it is registered. */
    private final class Forwarder implements android.location.LocationListener {

        private final GoogleApiClient client;
        private final LocationManager locationManager;
        private final LocationListener listener;
        private volatile boolean active = true;

        Forwarder(GoogleApiClient client, LocationManager locationManager, LocationListener listener) {
            this.client = client;
            this.locationManager = locationManager;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!active)
                return;
            if (!client.isConnected()) {
                stop();
                return;
            }
            listener.onLocationChanged(location);
        }

        void stop() {
            active = false;
            synchronized (forwarders) {
                if (forwarders.get(listener) == this)
                    forwarders.remove(listener);
            }
            locationManager.removeUpdates(this);
        }
    }
}
