/*
 * Concrete, so it can be registered as is and ignore every broadcast; all behaviour comes from
 * subclass overrides.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the receivers that screens and services register on LocalBroadcastManager and fill in
 * anonymously. Subclasses may call super.onReceive, which does nothing.
 */
public class LocalBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
