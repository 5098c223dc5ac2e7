package unnamed;

import android.app.Notification;

/**
 * Wraps the MessagingStyle constructor that takes the user's display name.
 */
public abstract class MessagingStyleFactory {
    public static Notification.MessagingStyle create(CharSequence user) {
        return new Notification.MessagingStyle(user);
    }
}
