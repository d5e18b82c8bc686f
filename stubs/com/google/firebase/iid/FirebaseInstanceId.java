// Stand-in for Firebase Instance ID's com.google.firebase.iid.FirebaseInstanceId: the instance id
// and token are made on this device once and kept in the app's shared preferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "com.google.android.gms.appid";
    private static FirebaseInstanceId instance;

    private final SharedPreferences prefs;

    private FirebaseInstanceId(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    private synchronized String stored(String key, String value) {
        String current = prefs.getString(key, null);
        if (current == null) {
            current = value;
            prefs.edit().putString(key, current).apply();
        }
        return current;
    }

    public String getId() {
        return stored("id", UUID.randomUUID().toString().replace("-", "").substring(0, 22));
    }

    /**
     * This never returns null, unlike the real getToken, which gives null until a token has come
     * from the server that this stub never contacts.
     */
    public String getToken() {
        return stored("token", getId() + ":" + UUID.randomUUID().toString().replace("-", ""));
    }
}
