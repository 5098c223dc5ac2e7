/*
 * Creates a messaging-style notification message from text, a timestamp and a sender given as
 * plain text.
 */
package unnamed;

import android.app.Notification;

public abstract class NotificationMessageFactory {
    public static Notification.MessagingStyle.Message createMessage(CharSequence text, long timestamp, CharSequence sender) {
        return new Notification.MessagingStyle.Message(text, timestamp, sender);
    }
}
