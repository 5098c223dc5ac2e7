/*
 * Builds, but does not post, the notifications for import, backup and share uploads. Each builder
 * first registers its channel on Android O and later. Every notification gets the green accent,
 * the icon from BackupNotificationReceiver and a PendingIntent with request code 0. Import and
 * backup taps reopen MainActivity on a fresh task, with an action that tells it why it was opened.
 * Share taps go to SharingActivity or to an intent the caller supplies. cancelNotification removes
 * a posted notification by its ID.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.aldedor.android.KeepitApplication
import com.aldedor.android.R
import com.aldedor.android.activity.MainActivity
import com.aldedor.android.objectstore.backup.BackupNotificationReceiver
import com.aldedor.android.objectstore.sharing.SharingActivity

object NotificationHelper {

    /**
     * Ongoing-import notification on channel 1025. Its intent matches the one
     * createImportNotification builds on the matching build: same component, same action, request
     * code 0 and FLAG_UPDATE_CURRENT. Both therefore resolve to the same PendingIntent.
     */
    fun createImportInProgressNotification(context: Context): Notification {

        val intent = Intent(context, MainActivity::class.java)
        intent.action = "com.aldedor.android.objectstore.restore.IMPORT_NOTIFICATION"
        // NEW_TASK with CLEAR_TASK clears the app's existing task before MainActivity starts, so
        // the tap does not return to whatever screen was on top.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists adds no second channel, so repeating this
            // on every call leaves one channel; its importance is fixed when it is first created.
            val channel = NotificationChannel("com.aldedor.android.NOTIFICATION_CHANEL_ID_1025", "Vendor channel",
                    NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager?.createNotificationChannel(channel)
        }

        val builder = NotificationCompat.Builder(context, "com.aldedor.android.NOTIFICATION_CHANEL_ID_1025")

        // Only the build whose application ID is exactly "com.aldedor.android" gets body text.
        // Other builds show the title alone.
        if (PackageNameResolver.getApplicationId() == "com.aldedor.android") {
            builder.setContentText(context.getString(R.string.notif_import_in_progress_text))
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setColorized(true)
        }

        builder.setColor(FormatUtils.getColor(R.color.green))
                .setSmallIcon(BackupNotificationReceiver.getNotificationIcon())
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getString(R.string.notif_import_in_progress_title))

        return builder.build()
    }

    /**
     * Finished-import notification on the same channel as the in-progress one; here the
     * PendingIntent is built only for the matching application ID.
     */
    fun createImportNotification(context: Context): Notification {

        val intent = Intent(context, MainActivity::class.java)
        intent.action = "com.aldedor.android.objectstore.restore.IMPORT_NOTIFICATION"
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("com.aldedor.android.NOTIFICATION_CHANEL_ID_1025", "Vendor channel",
                    NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager?.createNotificationChannel(channel)
        }

        val builder = NotificationCompat.Builder(context, "com.aldedor.android.NOTIFICATION_CHANEL_ID_1025")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setColorized(true)
        }

        builder.setColor(FormatUtils.getColor(R.color.green))
                .setSmallIcon(BackupNotificationReceiver.getNotificationIcon())
                .setContentTitle(context.getString(R.string.import_finished))

        // The matching build does not auto-cancel, and a tap reopens MainActivity with the import
        // action. Other builds auto-cancel on tap, and their content intent names no target.
        if (PackageNameResolver.getApplicationId() == "com.aldedor.android") {
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            // Reuses the in-progress body string as the text of the finished notification.
            builder.setContentText(context.getString(R.string.notif_import_in_progress_text))
                    .setContentIntent(pendingIntent)
        } else {
            builder.setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, 0, Intent(), 0))
        }

        return builder.build()
    }

    /**
     * Backup notification on channel 1024 with a title the caller supplies; it auto-cancels on tap
     * and opens MainActivity with the backup-click action.
     */
    fun createBackupNotification(context: Context, contentTitle: String): Notification {

        val intent = Intent(context, MainActivity::class.java)
        intent.action = "com.aldedor.android.backup.BACKUP_NOTIFICATION_CLICK"
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("com.aldedor.android.NOTIFICATION_CHANEL_ID_1024", "Vendor channel",
                    NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager?.createNotificationChannel(channel)
        }

        val builder = NotificationCompat.Builder(context, "com.aldedor.android.NOTIFICATION_CHANEL_ID_1024")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setColorized(true)
        }

        builder.setColor(FormatUtils.getColor(R.color.green))
                .setSmallIcon(BackupNotificationReceiver.getNotificationIcon())
                .setContentTitle(contentTitle)

        val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
        builder.setAutoCancel(true)
                .setContentIntent(pendingIntent)

        return builder.build()
    }

    /**
     * Cancels through the application context, so no caller Context is needed; unlike the nullable
     * casts in the builders, this cast assumes the service exists.
     */
    fun cancelNotification(notificationId: Int) {
        (KeepitApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(notificationId)
    }

    /**
     * Upload progress on the low-importance channel, so repeated updates make no sound. The
     * defaults give an empty determinate bar out of 100; progress 40 with maxProgress 100 fills 40
     * percent. Repeated calls reuse request code 0 with FLAG_UPDATE_CURRENT, so the latest
     * intent's extras replace earlier ones.
     */
    fun createShareProgressNotification(
        context: Context,
        maxProgress: Int = 100,
        progress: Int = 0,
        intent: Intent = Intent(context, SharingActivity::class.java)
    ): Notification {

        // Overwrites the flags and action on whatever intent is passed, changing a caller's own
        // instance in place.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.action = "com.aldedor.android.objectstore.sharing.SHARE_NOTIFICATION"

        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel's importance is fixed once the channel exists. Sharing ID 1026 with the
            // default-importance share channels would leave one of the two at the wrong level.
            val channel = NotificationChannel("com.aldedor.android.NOTIFICATION_CHANEL_ID_LOW_1026", "Vendor channel",
                    NotificationManager.IMPORTANCE_LOW)
            notificationManager?.createNotificationChannel(channel)
        }

        val builder = NotificationCompat.Builder(context, "com.aldedor.android.NOTIFICATION_CHANEL_ID_LOW_1026")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setColorized(true)
        }

        builder.setColor(FormatUtils.getColor(R.color.green))
                .setSmallIcon(BackupNotificationReceiver.getNotificationIcon())
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getString(R.string.notif_share_uploading))
                .setProgress(maxProgress, progress, false)

        return builder.build()
    }

    /**
     * Upload-finished notification on default-importance channel 1026; it auto-cancels, and its
     * content intent wraps an empty Intent.
     */
    fun createShareCompletedNotification(context: Context): Notification {

        val pendingIntent = PendingIntent.getActivity(context, 0, Intent(), PendingIntent.FLAG_UPDATE_CURRENT)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("com.aldedor.android.NOTIFICATION_CHANEL_ID_1026", "Vendor channel",
                    NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager?.createNotificationChannel(channel)
        }

        val builder = NotificationCompat.Builder(context, "com.aldedor.android.NOTIFICATION_CHANEL_ID_1026")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setColorized(true)
        }

        builder.setColor(FormatUtils.getColor(R.color.green))
                .setSmallIcon(BackupNotificationReceiver.getNotificationIcon())
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getString(R.string.notif_share_uploaded_completed))
                .setAutoCancel(true)

        return builder.build()
    }

    /**
     * Sharing-finished notification with a title and body text; like the progress variant, it
     * rewrites the passed intent's flags and action before wrapping it.
     */
    fun createShareSuccessNotification(context: Context, notificationIntent: Intent): Notification {

        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        notificationIntent.action = "com.aldedor.android.objectstore.sharing.SHARE_NOTIFICATION"

        val pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("com.aldedor.android.NOTIFICATION_CHANEL_ID_1026", "Vendor channel",
                    NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager?.createNotificationChannel(channel)
        }

        val builder = NotificationCompat.Builder(context, "com.aldedor.android.NOTIFICATION_CHANEL_ID_1026")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setColorized(true)
        }

        builder.setColor(FormatUtils.getColor(R.color.green))
                .setSmallIcon(BackupNotificationReceiver.getNotificationIcon())
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getString(R.string.notif_share_sharing_completed))
                .setContentText(context.getString(R.string.notif_share_sharing_completed_text))
                .setAutoCancel(true)

        return builder.build()
    }

}
