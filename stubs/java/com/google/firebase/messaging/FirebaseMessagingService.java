// Plain stand-in for Firebase Cloud Messaging's service, whose support-library versions are not served: the app
// subclasses it, and whoever plays FCM's part (the tests) calls onNewToken and onMessageReceived on it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
