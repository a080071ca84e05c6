/*
 * Logs each lifecycle callback and does nothing else.
 */
package com.ixranix.android.atraf;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class GCMJobIntentService extends IntentService {

    public GCMJobIntentService() {
        super("GCMJobIntentService");
        Log.d("MSG", "GCMJobIntentService()");
    }

    @Override
    public void onCreate() {
        Log.d("MSG", "onCreate()");
    }

    @Override
    public void onDestroy() {
        Log.d("MSG", "onDestroy()");
    }

    @Override
    public void onStart(Intent intent, int startid) {
        Log.d("MSG", "onStart()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("MSG", "onStartCommand()");
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("MSG", "onHandleIntent()");
    }
}
