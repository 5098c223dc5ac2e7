/*
 * Returns a new, empty Notification.BubbleMetadata.Builder from its no-argument constructor.
 */
package unnamed;

import android.app.Notification;

public abstract class BubbleMetadataFactory {
    public static Notification.BubbleMetadata.Builder createBubbleMetadataBuilder() {
        return new Notification.BubbleMetadata.Builder();
    }

}
