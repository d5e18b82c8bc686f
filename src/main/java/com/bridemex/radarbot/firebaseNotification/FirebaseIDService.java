/*
 * Handles instance-ID token refreshes by reading the current token, logging that a refresh
 * happened, and passing the token to sendTokenToServer.
 */
package com.bridemex.radarbot.firebaseNotification;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Only the fact of a refresh is logged, not the token value.
        Log.d("FirebaseIDService", "Refreshed token");

        sendTokenToServer(refreshedToken);
    }

    private void sendTokenToServer(String token) {
    }
}
