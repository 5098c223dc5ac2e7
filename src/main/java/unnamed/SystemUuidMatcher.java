/*
 * Handles one device's system_uuid probe for SystemUuidScanner. A value equal to this phone's
 * Android ID makes that device current: its guid goes into the session, the push token is sent,
 * and found[0] becomes 1. The semaphore is released in both outcomes so the scanning thread
 * resumes.
 */
package unnamed;

import com.android.volley.VolleyError;

import java.util.concurrent.Semaphore;

class SystemUuidMatcher implements ResponseCallback<String> {
    final SystemUuidScanner scanner;
    final String systemUuid;
    final String deviceGuid;
    /**
     * One-element arrays shared with the scanner, written here and read by the scanning thread
     * after it acquires the semaphore.
     */
    final int[] found;
    final Semaphore done;
    final ResponseCallback callback;
    final boolean[] failed;

    SystemUuidMatcher(SystemUuidScanner scanner, String systemUuid,
                      String deviceGuid, int[] found, Semaphore done, ResponseCallback callback, boolean[] failed) {
        this.scanner = scanner;
        this.systemUuid = systemUuid;
        this.deviceGuid = deviceGuid;
        this.found = found;
        this.done = done;
        this.callback = callback;
        this.failed = failed;
    }

    @Override
    public void onError(VolleyError error) {
        callback.onError(error);
        // Setting this flag makes the scanner stop without reporting, since onError has already
        // reached the callback.
        failed[0] = true;
        done.release();
    }

    @Override
    public void onResponse(String deviceUuid) {
        if (deviceUuid.equals(systemUuid)) {
            scanner.client.session.setDeviceId(deviceGuid);
            scanner.client.setApnsToken();
            found[0] = 1;
        }
        done.release();
    }

}
