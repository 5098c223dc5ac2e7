/*
 * Passes a device-creation result or error unchanged to the wrapped callback. retryCreateDevice
 * wraps the caller's callback in one for each retry under a new name.
 */
package unnamed;

import com.android.volley.VolleyError;

class ForwardingCallback implements ResponseCallback<String> {
    final DeviceSyncClient outer;
    final ResponseCallback callback;

    ForwardingCallback(DeviceSyncClient outer, ResponseCallback callback) {
        this.outer = outer;
        this.callback = callback;
    }

    @Override
    public void onError(VolleyError error) {
        callback.onError(error);
    }

    @Override
    public void onResponse(String deviceId) {
        callback.onResponse(deviceId);
    }
}
