/*
 * Keeps one ContentObserver per enabled backup type. The schedule methods create these observers
 * lazily and the cancel methods drop them, all under the instance lock. Each call to
 * scheduleBackup queues job 101 again with a 30-second wait, and clear removes every observer
 * along with that job. A single instance serves the process and holds the application context.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * Watches the content of each enabled backup type and, on a change, schedules a backup (job 101)
 * a little later, so that a burst of changes gives one run.
 */
public class BackupScheduler {
    static final long CHANGE_DELAY = TimeUnit.SECONDS.toMillis(30);

    private static BackupScheduler instance;

    private final Context context;
    /**
     * Observers get this main-thread handler, so their onChange calls arrive on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageObserver imageObserver;
    private VideoObserver videoObserver;
    private ContactsObserver contactsObserver;
    private SmsObserver smsObserver;
    private CalendarObserver calendarObserver;

    private BackupScheduler(Context context) {
        // The application context outlives any activity, so the singleton keeps no activity alive
        // after it is gone; the passed context is used only when that context is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized BackupScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new BackupScheduler(context);
        }
        return instance;
    }

    /**
     * True while a backup waits to run or runs; the upload job stands aside then.
     */
    public static boolean isActive() {
        // Read once into a local; with no instance yet, only a running worker counts.
        BackupScheduler scheduler = instance;
        return BackupWorker.isRunning() || (scheduler != null
                && BackupAlarms.getJobScheduler(scheduler.context).getPendingJob(BackupAlarms.JOB_BACKUP) != null);
    }

    /**
     * Starts watching the content of every enabled type.
     */
    public static void schedule(Context context) {
        AppPreferences settings = AppPreferences.getInstance(context);
        BackupScheduler scheduler = getInstance(context);
        // This only enables types; a type that is turned off is not cancelled here.
        if (settings.isBackupPhotos()) scheduler.schedulePhotosBackup(context);
        if (settings.isBackupVideos()) scheduler.scheduleVideosBackup(context);
        if (settings.isBackupContacts()) scheduler.scheduleContactsBackup(context);
        if (settings.isBackupMessages()) scheduler.scheduleMessagesBackup(context);
        if (settings.isBackupCalendars()) scheduler.scheduleCalendarsBackup(context);
    }

    /**
     * A later change replaces the pending run, so the backup starts once the changes have settled.
     */
    public void scheduleBackup(Context context) {
        if (!AppPreferences.getInstance(context).hasAnyBackupEnabled()) {
            return;
        }
        // Scheduling an id that is already pending replaces that job, so each call restarts the
        // 30-second wait. Example: changes at 0, 10 and 20 s give a run no sooner than 50 s.
        BackupAlarms.getJobScheduler(context).schedule(
                BackupAlarms.newJob(context, BackupAlarms.JOB_BACKUP).setMinimumLatency(CHANGE_DELAY).build());
    }

    public void handleCalendarChange(Context context) {
        // Schedules only while calendar backup is on, and scheduleBackup then also requires that
        // some backup type is on.
        if (AppPreferences.getInstance(context).isBackupCalendars()) {
            scheduleBackup(context);
        }
    }

    /**
     * Stops all watching and drops a pending backup.
     */
    public synchronized void clear() {
        cancelPhotosBackup();
        cancelVideosBackup();
        cancelContactsBackup();
        cancelMessagesBackup();
        cancelCalendarsBackup();
        // Cancelling job 101 leaves the periodic upload job in place.
        BackupAlarms.getJobScheduler(context).cancel(BackupAlarms.JOB_BACKUP);
    }

    public synchronized void schedulePhotosBackup(Context context) {
        // A second call finds the observer already set and does nothing, so schedule may be called
        // on every start; the observer uses the stored application context.
        if (imageObserver == null) {
            imageObserver = new ImageObserver(handler, this.context);
            imageObserver.register();
        }
    }

    public synchronized void cancelPhotosBackup() {
        if (imageObserver != null) {
            imageObserver.unregister();
            imageObserver = null;
        }
    }

    public synchronized void scheduleVideosBackup(Context context) {
        if (videoObserver == null) {
            videoObserver = new VideoObserver(handler, this.context);
            videoObserver.register();
        }
    }

    public synchronized void cancelVideosBackup() {
        if (videoObserver != null) {
            videoObserver.unregister();
            videoObserver = null;
        }
    }

    public synchronized void scheduleContactsBackup(Context context) {
        if (contactsObserver == null) {
            contactsObserver = new ContactsObserver(this.context, handler);
            contactsObserver.register();
        }
    }

    public synchronized void cancelContactsBackup() {
        if (contactsObserver != null) {
            contactsObserver.unregister();
            contactsObserver = null;
        }
    }

    public synchronized void scheduleMessagesBackup(Context context) {
        if (smsObserver == null) {
            smsObserver = new SmsObserver(handler, this.context);
            smsObserver.register();
        }
    }

    public synchronized void cancelMessagesBackup() {
        if (smsObserver != null) {
            smsObserver.unregister();
            smsObserver = null;
        }
    }

    public synchronized void scheduleCalendarsBackup(Context context) {
        if (calendarObserver == null) {
            calendarObserver = new CalendarObserver(handler, this.context);
            calendarObserver.register();
        }
    }

    public synchronized void cancelCalendarsBackup() {
        if (calendarObserver != null) {
            calendarObserver.unregister();
            calendarObserver = null;
        }
    }
}
