package unnamed;

import android.content.Context;

import com.aldedor.android.KeepitApplication;
import com.aldedor.android.activity.BaseActivity;

/**
 * Ends the session on a forced logout: the backup stops (jobs, content watching), pending requests
 * are dropped, the browsing filter is reset and the session is cleared (device token, Realm,
 * settings).
 */
public class LogoutHandler {
    private final Context context;

    public LogoutHandler(Context context) {
        this.context = context;
    }

    public void handle() {
        KeepitApplication application = KeepitApplication.getInstance();
        // A resumed screen has its own KeepitCoreReceiver, which does all this and restarts it.
        if (application.getCurrentActivity() instanceof BaseActivity) {
            return;
        }
        BackupScheduler.getInstance(context).clear();
        BackupAlarms.cancelAll(context);
        application.cancelPending(null);
        FilterState.getInstance().reset();
        application.getSessionStore().initializeSession();
    }
}
