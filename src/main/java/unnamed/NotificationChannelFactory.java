/*
 * A stateless static helper. It needs API 26, because NotificationChannel does not exist on older
 * platforms.
 */
package unnamed;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
    /**
     * Passes the three arguments unchanged to the platform NotificationChannel constructor (API 26).
     */
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
