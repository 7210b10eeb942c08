// Stands in for Firebase Cloud Messaging's receiving service: a push message is an intent to this service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    // the intent's extras are the message; a topic message is kept only while the app subscribes to it
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            RemoteMessage message = new RemoteMessage(extras);
            String from = message.getFrom();
            if (from == null || !from.startsWith("/topics/")
                    || FirebaseMessaging.getInstance().isSubscribed(from.substring(8))) {
                // This runs on the main thread here, while Firebase calls onMessageReceived on a
                // background thread.
                onMessageReceived(message);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onMessageSent(String msgId) {
    }
}
