package unnamed;

import android.app.Notification;

public abstract class NotificationStyles2 {
    /**
     * DecoratedMediaCustomViewStyle exists only from API 24; callers must check SDK_INT first.
     */
    public static Notification.DecoratedMediaCustomViewStyle createDecoratedMediaStyle() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }
}
