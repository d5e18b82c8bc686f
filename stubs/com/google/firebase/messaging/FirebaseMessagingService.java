// Stand-in for Firebase Messaging's com.google.firebase.messaging.FirebaseMessagingService. No
// messaging server reaches it: whoever starts the service with the MESSAGING_EVENT action hands it
// a message (the intent's extras, read as a RemoteMessage), which goes to onMessageReceived; the
// NEW_TOKEN action with a "token" extra goes to onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onDeletedMessages() {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                    onDeletedMessages();
                } else {
                    onMessageReceived(new RemoteMessage(intent.getExtras()));
                }
            } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
