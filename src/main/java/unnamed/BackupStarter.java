/*
 * prepare clears the BackupScheduler instance and then schedules it again. start enqueues a
 * BackupWorkerJob, replacing any backup job still pending.
 */
package unnamed;

import android.content.Context;

/**
 * Starts a backup after the settings changed.
 */
public class BackupStarter {
    /**
     * Watches the content of the types now enabled, and stops watching the others.
     */
    public static void prepare(Context context) {
        BackupScheduler.getInstance(context).clear();
        BackupScheduler.schedule(context);
    }

    public static void start(Context context) {
        BackupWorkerJob.enqueue(context);
    }
}
