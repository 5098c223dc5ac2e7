/*
 * Runs one share job at a time as a foreground service, driven by the start and stop helpers in
 * the companion object. Those helpers send an Intent that carries a SharingSnapshot and an action.
 * onStartCommand stores the snapshot in `share` and picks a start path from the action. Each start
 * path registers a local broadcast receiver for item-uploaded and finished events, shows the
 * progress notification through startForeground, and then runs the snapshot's work on a background
 * thread. The receiver keeps notification 1026 up to date and, on finish, stops the service;
 * onDestroy then interrupts the thread and unregisters the receiver.
 */
package com.aldedor.android.objectstore.sharing

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.aldedor.android.KeepitApplication
import com.aldedor.android.R
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import unnamed.LocalBroadcastReceiver
import unnamed.NotificationHelper

class ForegroundShareService : Service() {
    /**
     * Set from the start Intent on every command and read later by the receiver, both for the
     * progress percentage and as an extra in the SharingActivity intents.
     */
    private var share: SharingSnapshot? = null
    private var receiver: LocalBroadcastReceiver? = null
    /**
     * Kept only so onDestroy can interrupt it; interrupting sets a flag, so the running work must
     * check that flag itself to stop early.
     */
    private var sharingThread: Thread? = null

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        sharingThread?.let {
            if (!it.isInterrupted) it.interrupt()
        }
        receiver?.let {
            // The receiver is registered only on a start path, so a service that never started
            // sharing has nothing to unregister here.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
        }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // The system restarts a START_STICKY service with a null Intent, so a missing action ends
        // the service at once instead of leaving it in the foreground with no job.
        if (action == null) {
            stopForeground(true)
            stopSelf()
            return START_STICKY
        }

        // This is overwritten on every command; an Intent without the extra sets it to null, and
        // progress then reads 0.
        share = intent?.extras?.getParcelable("com.aldedor.android.objectstore.sharing.KEY_SHARE")

        // Any other action falls through, and the service keeps running as it was.
        when (action) {
            "com.aldedor.android.objectstore.sharing.ACTION_START_SHARING" -> startSharing()
            "com.aldedor.android.objectstore.sharing.ACTION_START_SHARING_TO_SYSTEM_DRIVE" -> startSystemDriveSharing()
            "com.aldedor.android.objectstore.sharing.ACTION_STOP_SHARING" -> stopSharingService()
        }

        return START_STICKY
    }

    private fun startSharing() {
        receiver = object : LocalBroadcastReceiver() {
            // A Float, so that dividing by the item count gives a fraction instead of truncating
            // to 0.
            private var count = 0f

            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    "com.aldedor.android.objectstore.sharing.ACTION_SHARING_FINISHED" -> handleSharingFinished(intent)
                    "com.aldedor.android.objectstore.sharing.ACTION_ITEM_UPLOADED" -> handleItemUploaded()
                }
            }

            private fun handleSharingFinished(intent: Intent) {
                val isError =
                    intent.getBooleanExtra("com.aldedor.android.objectstore.sharing.KEY_SHARING_IS_ERROR", false)

                // stopForeground(true) takes down the ongoing notification with the same id, so
                // the one posted next stays as a normal, dismissible notification after the
                // service ends.
                stopSharingService()
                val manager = KeepitApplication.getAppContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val notification: Notification = if (isError) {
                    NotificationHelper.createBackupNotification(
                        this@ForegroundShareService,
                        getString(R.string.notif_share_uploaded_error)
                    )
                } else {
                    NotificationHelper.createShareCompletedNotification(this@ForegroundShareService)
                }
                // 1026 is the id used by startForeground and by the progress updates, so each post
                // replaces the previous notification in the same slot.
                manager.notify(1026, notification)
            }

            private fun handleItemUploaded() {
                ++count

                // Percentage of the share's items uploaded so far
                val progress: Int = if (this@ForegroundShareService.share != null) {
                    (count / this@ForegroundShareService.share!!.items.size * 100).roundToInt()
                } else {
                    0
                }

                // Tapping the progress notification opens SharingActivity with the snapshot and
                // the online-drive flag.
                val intent = Intent(this@ForegroundShareService, SharingActivity::class.java).apply {
                    putExtra("com.aldedor.android.objectstore.sharing.KEY_SHARE", this@ForegroundShareService.share)
                    putExtra("com.aldedor.android.objectstore.sharing.KEY_SHARING_TO_ONLINE_DRIVE", true)
                }

                (KeepitApplication.getAppContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(
                    1026,
                    NotificationHelper.createShareProgressNotification(
                        this@ForegroundShareService, progress = progress, intent = intent
                    )
                )
            }
        }

        val filter = IntentFilter().apply {
            addAction("com.aldedor.android.objectstore.sharing.ACTION_SHARING_FINISHED")
            addAction("com.aldedor.android.objectstore.sharing.ACTION_ITEM_UPLOADED")
        }

        // The receiver is registered before the thread starts, so no early broadcast from the work
        // is missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver!!, filter)

        val intent = Intent(this, SharingActivity::class.java).apply {
            putExtra("com.aldedor.android.objectstore.sharing.KEY_SHARE", this@ForegroundShareService.share)
            putExtra("com.aldedor.android.objectstore.sharing.KEY_SHARING_TO_ONLINE_DRIVE", true)
        }
        // After startForegroundService on Android O and above, startForeground must be called
        // soon, or the system stops the app; here it is called directly from onStartCommand.
        startForeground(
            1026, NotificationHelper.createShareProgressNotification(
                this, intent = intent
            )
        )

        sharingThread = thread {
            // onStartCommand runs on the main thread, so the work runs here instead. If `share` is
            // null, the call is skipped and the thread ends at once.
            this.share?.createSnapshot(this)
        }
    }

    /**
     * Mirrors startSharing, with three differences: it runs shareItems, it marks its intents with
     * the system-drive flag, and on success it shows a notification that opens a result screen.
     */
    private fun startSystemDriveSharing() {
        receiver = object : LocalBroadcastReceiver() {
            private var count = 0f

            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    "com.aldedor.android.objectstore.sharing.ACTION_SHARING_FINISHED" -> handleSharingFinished(intent)
                    "com.aldedor.android.objectstore.sharing.ACTION_ITEM_UPLOADED" -> handleItemUploaded()
                }
            }

            private fun handleSharingFinished(intent: Intent) {
                // Carries the snapshot hash from the finished broadcast on to SharingActivity; if
                // the broadcast has no hash, the extra is null.
                val resultIntent = Intent(this@ForegroundShareService, SharingActivity::class.java).apply {
                    putExtra("com.aldedor.android.objectstore.sharing.KEY_SHARE", this@ForegroundShareService.share)
                    putExtra(
                        "com.aldedor.android.objectstore.sharing.KEY_SHARING_SNAPSHOT_HASH",
                        intent.getStringExtra("com.aldedor.android.objectstore.sharing.KEY_SHARING_SNAPSHOT_HASH")
                    )
                }

                val isError =
                    intent.getBooleanExtra("com.aldedor.android.objectstore.sharing.KEY_SHARING_IS_ERROR", false)
                // The error flag goes on the result intent as well, but that intent is used only
                // in the success branch.
                resultIntent.putExtra("com.aldedor.android.objectstore.sharing.KEY_SHARING_IS_ERROR", isError)

                stopSharingService()
                val manager = KeepitApplication.getAppContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                val notification: Notification = if (isError) {
                    NotificationHelper.createBackupNotification(
                        this@ForegroundShareService,
                        getString(R.string.notif_share_sharing_error)
                    )
                } else {
                    NotificationHelper.createShareSuccessNotification(this@ForegroundShareService, resultIntent)
                }

                manager.notify(1026, notification)
            }

            private fun handleItemUploaded() {
                ++count

                // Percentage of the share's items uploaded so far
                val progress: Int = if (this@ForegroundShareService.share != null) {
                    (count / this@ForegroundShareService.share!!.items.size * 100).roundToInt()
                } else {
                    0
                }

                val intent = Intent(this@ForegroundShareService, SharingActivity::class.java).apply {
                    putExtra("com.aldedor.android.objectstore.sharing.KEY_SHARE", this@ForegroundShareService.share)
                    putExtra("com.aldedor.android.objectstore.sharing.KEY_SHARING_TO_SYSTEM_DRIVE", true)
                }

                (KeepitApplication.getAppContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(
                    1026,
                    NotificationHelper.createShareProgressNotification(
                        this@ForegroundShareService, progress = progress, intent = intent
                    )
                )
            }
        }

        val filter = IntentFilter().apply {
            addAction("com.aldedor.android.objectstore.sharing.ACTION_SHARING_FINISHED")
            addAction("com.aldedor.android.objectstore.sharing.ACTION_ITEM_UPLOADED")
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver!!, filter)

        val intent = Intent(this, SharingActivity::class.java).apply {
            putExtra("com.aldedor.android.objectstore.sharing.KEY_SHARE", this@ForegroundShareService.share)
            putExtra("com.aldedor.android.objectstore.sharing.KEY_SHARING_TO_SYSTEM_DRIVE", true)
        }
        startForeground(
            1026, NotificationHelper.createShareProgressNotification(
                this, intent = intent
            )
        )

        sharingThread = thread {
            this.share?.shareItems(this)
        }
    }

    /**
     * stopSelf leads to onDestroy, which interrupts the thread and unregisters the receiver.
     */
    private fun stopSharingService() {
        stopForeground(true)
        stopSelf()
    }

    companion object {
        private val TAG = ForegroundShareService::class.java.canonicalName!!

        fun startSharing(context: Context, share: SharingSnapshot) {
            // A second request is ignored while SharingSnapshot reports a share in progress, so
            // only one job runs at a time.
            if (SharingSnapshot.isSharing()) return
            val intent = Intent(context, ForegroundShareService::class.java).apply {
                action = "com.aldedor.android.objectstore.sharing.ACTION_START_SHARING"
                putExtra("com.aldedor.android.objectstore.sharing.KEY_SHARE", share)
            }
            // Android O and above need startForegroundService for a service started from the
            // background; older versions use plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun startSystemDriveSharing(context: Context, share: SharingSnapshot) {
            if (SharingSnapshot.isSharing()) return
            val intent = Intent(context, ForegroundShareService::class.java).apply {
                action = "com.aldedor.android.objectstore.sharing.ACTION_START_SHARING_TO_SYSTEM_DRIVE"
                putExtra("com.aldedor.android.objectstore.sharing.KEY_SHARE", share)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stopSharing(context: Context) {
            // This goes through stopService, so onStartCommand never sees this action. onDestroy
            // runs directly, and no final notification is posted.
            val intent = Intent(context, ForegroundShareService::class.java).apply {
                action = "com.aldedor.android.objectstore.sharing.ACTION_STOP_SHARING"
            }
            context.stopService(intent)
        }
    }
}
