/*
 * Takes Firebase Cloud Messaging data messages that announce firmware and writes them through
 * FirmwareManager. A message must carry "type", "version" and "link" values. If a firmware record
 * for that product already exists it is updated, otherwise one is inserted, and then
 * isNewerVersion is called with the received version. Messages without a data payload and
 * sent-message callbacks are only logged.
 */
package mps.mps_bike.main;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import mps.mps_bike.db.FirmwareManager;

public class MPSFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d("MPSFirebaseMsgService", "onMessageReceived:" + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Only the data payload is read; notification content is ignored.
            Map<String, String> firebaseData =  remoteMessage.getData();
            String product = firebaseData.get("type");
            String verName = firebaseData.get("version");
            String verLink = firebaseData.get("link");

            // All three values are required. If any is missing nothing is stored and the three
            // values are logged, nulls included.
            if (product != null && verName != null && verLink != null) {
                FirmwareManager firmwareManager = FirmwareManager.getInstance(this);
                // The product value picks the record, so a repeated announcement for the same
                // product replaces its version and link instead of adding a row.
                if (firmwareManager.findFirmware(product) != null) {
                    firmwareManager.updateFirmware(product, verName, verLink);
                }
                else {
                    firmwareManager.insertFirmware(product, verName, verLink);
                }
                firmwareManager.isNewerVersion(verName);
            }
            else {
                Log.e("MPSFirebaseMsgService", "data null, to check the sent FCM: "+
                        product+", "+verName+", "+verLink);
            }
        }
    }
    /**
     * Called when a message is sent.
     *
     * @param msgId a String that uniquely identifies the message.
     */
    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
        Log.d("MPSFirebaseMsgService", "onMessageSent:" + msgId);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

}
