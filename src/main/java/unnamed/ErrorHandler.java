package unnamed;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;
import com.aldedor.android.keepitcore.receiver.KeepitCoreReceiver;

import java.net.HttpURLConnection;

/**
 * Class handles error response for server request.
 */
abstract class ErrorHandler {

    /**
     *  Generic error handler method.
     *  Basic generic http error status handling.
     */
    static void handleError(Context context, VolleyError error) {
        // A null type means a 401 never forces a logout through this entry point.
        handleErrorFor(context, error, null);
    }
    /**
     *  Sends force logout on 401 for device auth, refreshes resources on 402/403,
     *  and shows a message when there is no connection.
     */
    static void handleErrorFor(Context context, VolleyError error, AuthHeaderProvider.AuthType type) {

        // Errors that carry an HTTP response are handled by status code only, and other codes are
        // ignored. The no-connection message is shown only when there is no response.
        if(error != null && error.networkResponse != null) {
            switch (error.networkResponse.statusCode) {
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    if(type != null && type.equals(AuthHeaderProvider.AuthType.DEVICE)) {
                        KeepitCoreReceiver.sendForceLogoutBroadcast(context);
                    }
                    break;
                case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
                case HttpURLConnection.HTTP_FORBIDDEN:
                    KeepitApplication.getInstance().getNetworkManager().refreshResources();
                    break;
            }
        }

        else if (error instanceof NoConnectionError) {
            NotificationReceiver.show(context.getString(R.string.error_no_connection), NotificationReceiver.TYPE_INFO);
        }
    }
}
