// Stands in for Firebase Cloud Messaging's RemoteMessage: the sender and data pairs of a push message.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String from;
    private final Map<String, String> data = new HashMap<>();

    // "from" is the sender; every other string extra is a data pair
    public RemoteMessage(Bundle bundle) {
        from = bundle.getString("from");
        for (String key : bundle.keySet()) {
            String value = bundle.getString(key);
            // Firebase also keeps reserved keys, such as collapse_key, out of getData.
            if (!key.equals("from") && value != null) {
                data.put(key, value);
            }
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return Collections.unmodifiableMap(data);
    }
}
