/*
 * Decides, on a thread of its own, whether any listed device is this phone. It probes each Android
 * PC device's system_uuid one at a time, waiting up to a minute per probe, and reports 1 for a
 * match or 0 otherwise. A probe error ends the scan, and only the error is reported.
 */
package unnamed;

import com.android.volley.VolleyError;

import io.realm.RealmList;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

class SystemUuidScanner implements ResponseCallback<RealmList<Device>> {
    final DeviceSyncClient client;
    final ResponseCallback callback;

    SystemUuidScanner(DeviceSyncClient client, ResponseCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    private void scanDevices(RealmList<Device> response, ResponseCallback callback) {
        String uuid = client.getAndroidId();
        int[] foundDevice = new int[1];
        foundDevice[0] = 0;

        for (Device device : response) {
            final boolean[] failed = new boolean[1];
            failed[0] = false;
            // Only PC devices with the Android subtype are probed; all others are skipped.
            if (device.getType().equals(ServiceType.PC.getKey()) && device.getSubType() != null && device.getSubType().equals(AccountProvider.ANDROID.getKey())) {
                // probe device for system UUID
                final Semaphore semaphore = new Semaphore(0);

                client.getDeviceSystemUuid(new SystemUuidMatcher(this, uuid, device.getGuid(), foundDevice, semaphore, callback, failed), device.getGuid());

                try {
                    semaphore.tryAcquire(1, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A probe error stops the scan of the remaining devices; the matcher has already
                // reported it, so no result follows.
                if (failed[0])
                    return;
            }
        }

        // The loop keeps probing after a match, so a later match would store its guid as the
        // device id instead.
        callback.onResponse(foundDevice[0]);
    }

    @Override
    public void onError(VolleyError error) {
        callback.onError(error);
    }

    @Override
    public void onResponse(final RealmList<Device> response) {
        // A null list returns without calling the callback.
        if (response == null)
            return;

        // The scan blocks on semaphores, so it runs off the thread that delivered the device list.
        Thread t = new Thread(() -> {
            scanDevices(response, callback);
        });

        t.start();
    }
}
