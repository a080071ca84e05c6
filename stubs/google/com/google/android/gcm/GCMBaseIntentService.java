/*
 * Stand-in for the GCM client library's GCMBaseIntentService (com.google.android.gcm): an
 * IntentService that hands c2dm intents to the subclass's callbacks. RECEIVE goes to onMessage;
 * REGISTRATION stores the "registration_id" extra (see GCMRegistrar) and calls onRegistered, or
 * calls onError with the "error" extra. Only the members the app calls or overrides.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMBaseIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            onMessage(this, intent);
        } else if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(this, registrationId);
                onRegistered(this, registrationId);
            } else if (error != null) {
                onError(this, error);
            }
        }
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    /** Returns true: try again. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }
}
