/*
 * Loads the saved sound alert setting into GCMIntentService.soundAlert when the app starts, if a
 * data file name is set.
 */
package com.ixranix.android.atraf;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;

public class AtrafApplication extends MultiDexApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		if (AtrafMain.atrafDataFile!=null) {
			SharedPreferences prefs = this.getSharedPreferences(AtrafMain.atrafDataFile, Context.MODE_PRIVATE);
			
			
			// Only "0" turns alerts off; any other saved value, or none, gives 1.
			String soundAlert = prefs.getString("soundAlert", "");
            if (soundAlert!=null && soundAlert!="") {
            	if (soundAlert.equals("0")) GCMIntentService.soundAlert = 0;
            	else GCMIntentService.soundAlert = 1;
            } else GCMIntentService.soundAlert = 1;
            

		}

	}
}
