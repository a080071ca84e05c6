/*
 * Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm): no GCM servers here,
 * so register makes a registration id (a random UUID) at once and keeps it in the app's shared
 * preferences; getRegistrationId gives "" until then. The device and manifest checks accept all.
 * Only the members the app calls.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFS = "gcm_registrar";
    private static final String REGISTRATION_ID = "registration_id";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static synchronized void register(Context context, String... senderIds) {
        if (!isRegistered(context))
            setRegistrationId(context, UUID.randomUUID().toString());
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(REGISTRATION_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        prefs(context).edit().putString(REGISTRATION_ID, registrationId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
