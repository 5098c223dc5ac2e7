/*
 * handle does nothing when the current activity is a BaseActivity; otherwise it runs
 * KeepitCoreReceiver's two static steps in order. The handler keeps only the context, which only
 * stopWork needs.
 */
package unnamed;

import android.content.Context;

import com.aldedor.android.KeepitApplication;
import com.aldedor.android.activity.BaseActivity;
import com.aldedor.android.keepitcore.receiver.KeepitCoreReceiver;

/**
 * Ends the session on a forced logout when no screen is resumed, through KeepitCoreReceiver's own
 * steps: the backup and pending requests stop, then the filter state and the session are cleared.
 */
public class LogoutHandler {
    private final Context context;

    public LogoutHandler(Context context) {
        this.context = context;
    }

    public void handle() {
        KeepitApplication application = KeepitApplication.getInstance();
        // A resumed screen has its own KeepitCoreReceiver, which does the same and restarts it.
        if (application.getCurrentActivity() instanceof BaseActivity) {
            return;
        }
        // Work is stopped before the session is cleared, in the order the class comment gives.
        KeepitCoreReceiver.stopWork(context);
        KeepitCoreReceiver.clearSession();
    }
}
