/*
 * Each factory returns a new platform style object. The messaging style takes the user Person and
 * needs API 28 (P); the decorated media style carries no API annotation here.
 */
package unnamed;

import android.app.Notification;
import android.app.Person;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Wraps the constructors of platform notification styles.
 */
public abstract class NotificationStyles {
    @RequiresApi(api = Build.VERSION_CODES.P)
    public static Notification.MessagingStyle createMessagingStyle(Person user) {
        return new Notification.MessagingStyle(user);
    }

    public static Notification.DecoratedMediaCustomViewStyle createDecoratedMediaStyle() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }
}
