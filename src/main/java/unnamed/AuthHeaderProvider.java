/*
 * Builds HTTP Basic Authorization header maps, either from the device credentials in app
 * preferences (chosen by the AuthType given at construction) or from a username and password the
 * caller supplies. Each call makes a new map and also stores it in the headers field, so that
 * field holds the map built last.
 */
package unnamed;

import android.util.Base64;

import com.aldedor.android.KeepitApplication;

import java.util.HashMap;
import java.util.Map;

public class AuthHeaderProvider {

    private AppPreferences account = AppPreferences.getInstance(KeepitApplication.getAppContext());
    private AuthType authType;
    private Map headers;

    public AuthHeaderProvider() {

    }

    AuthHeaderProvider(AuthType authType) {
        this();
        this.authType = authType;
    }

    public Map deviceAuthHeaders() {
        String username;
        String password;

        // Only DEVICE reads stored credentials; the default branch leaves both empty, which
        // encodes the string ":".
        switch (authType) {
            case DEVICE:
                username = account.getDeviceUsername();
                password = account.getDevicePassword();
                break;
            default:
                username = "";
                password = "";
        }

        headers = new HashMap();
        // Joins the credentials as username:password and Base64-encodes them with NO_WRAP, so the
        // header value has no line breaks.
        headers.put("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));

        return headers;
    }

    public Map<String, String> basicAuthHeaders(String username, String password) {
        headers = new HashMap();
        headers.put("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));

        return headers;
    }

    public enum AuthType {
        DEVICE
    }
}
