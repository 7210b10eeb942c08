package mps.mps_bike.main;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MPSFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Called when the instance ID token is refreshed.
     */
    @Override
    public void onTokenRefresh() {
        // The token is logged in full and passed on unchanged, even if it is null.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("MPSFirebaseIIDService", "refreshed token: " + refreshedToken);

        // sendRegistrationToServer has an empty body, so nothing is sent.
        sendRegistrationToServer(refreshedToken);
    }
    /**
     * Hook for handing on the new token; currently does nothing.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }
}
