/*
 * Subscribes the device to the "PushAdmin" topic on each token refresh when isPushAllowed()
 * permits, reading flags from the preferences object that MainActivity holds statically.
 */
package com.dorvatec.weding;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    SharedPreferences preferences = MainActivity.sharedPreferences;

    @Override
    public void onTokenRefresh() {
        if(isPushAllowed()) {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            Log.d("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);
            FirebaseMessaging.getInstance().subscribeToTopic("PushAdmin");
        } else {
            Log.d("MyFirebaseIIDService", "Push Status: Disabled");
        }
    }


    /**
     * With askPush true, isPushEnabled must be stored true (default false); otherwise
     * isBroadcastEnabled decides, defaulting to true, so askPush false with nothing stored yields
     * true.
     */
    public boolean isPushAllowed(){
        boolean askPush = getResources().getBoolean(R.bool.askPush);
        if(askPush) {
            boolean isPushEnabled = preferences.getBoolean("isPushEnabled", false);
            if(!isPushEnabled) {
                return false;
            }
        }
        return preferences.getBoolean("isBroadcastEnabled", true);
    }
}
