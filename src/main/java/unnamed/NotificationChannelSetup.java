/*
 * An empty static hook: calling it has no effect, and the class holds no state.
 */
package unnamed;

public abstract class NotificationChannelSetup {
    /**
     * Called before a channel is created on API 26 and later. Nothing needs preparing: each
     * notification creates its own channel right before it is posted.
     */
    public static void setup() {
    }
}
