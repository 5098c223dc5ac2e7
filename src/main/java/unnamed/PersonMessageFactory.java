/*
 * Creates a messaging-style notification message whose sender is a Person object rather than plain
 * text.
 */
package unnamed;

import android.app.Notification;
import android.app.Person;

public abstract class PersonMessageFactory {
    public static Notification.MessagingStyle.Message createMessage(CharSequence text, long timestamp, Person sender) {
        return new Notification.MessagingStyle.Message(text, timestamp, sender);
    }
}
