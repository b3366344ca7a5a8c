/*
 * Handles Firebase instance ID token refreshes: it reads the current token and passes it to
 * Geral.saveFirebaseToken, but only when Geral reports an internet connection. Any failure in
 * either step is only logged under the JIMI tag.
 */
package net.telvovel.jimi;

import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        try {
            // Get updated InstanceID token.
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            // Enviar token para o servidor
            sendRegistrationToServer(refreshedToken);
        } catch (Exception ex) {
            Log.e("JIMI","err024000-" + ex.getMessage());
        }
    }

    private void sendRegistrationToServer(String refreshedToken) {
        try {
            Context mcontext = getBaseContext();
            // When offline, the refreshed token is not saved, and this class does not retry.
            if (Geral.internetConnection(mcontext)){
                Geral.saveFirebaseToken(mcontext,refreshedToken);
            }
        } catch (Exception ex) {
            Log.e("JIMI","err024001-" + ex.getMessage());
        }
    }

}
