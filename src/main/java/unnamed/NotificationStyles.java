package unnamed;

import android.app.Notification;
import android.app.Person;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Wraps the API 28 MessagingStyle(Person) constructor behind a RequiresApi guard.
 */
public abstract class NotificationStyles {
    @RequiresApi(api = Build.VERSION_CODES.P)
    public static Notification.MessagingStyle createMessagingStyle(Person user) {
        return new Notification.MessagingStyle(user);
    }
}
