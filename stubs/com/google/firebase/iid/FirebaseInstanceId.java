// Stands in for Firebase's FirebaseInstanceId: this app instance's push token, made here at random.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            // Firebase's getToken may give null until a token is fetched; here it never does.
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    synchronized void refresh() {
        token = null;
    }
}
