/*
 * Stand-in for Firebase's FirebaseMessagingService (com.google.firebase.messaging): a plain
 * android.app.Service. Whoever delivers a push (on a device the Play services app, here a test)
 * starts the service with the push intent; onStartCommand hands that intent to handleIntent on the
 * calling thread and then stops the service. The base handleIntent does nothing. Only the members
 * the app calls or overrides.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
            handleIntent(intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Subclasses override this to read the push; they may call super. */
    public void handleIntent(Intent intent) {
    }
}
