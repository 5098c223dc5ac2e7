/*
 * Runs one import at a time as a foreground service. ACTION_START_IMPORT registers a local
 * receiver, posts the progress notification and starts a worker thread on the shared restore plan.
 * The receiver ends the service when the importer broadcasts finish or cancel, and on finish it
 * also posts the result notification. cancelImport stops the service, and onDestroy then
 * unregisters the receiver and interrupts the worker.
 */
package com.aldedor.android.objectstore.restore

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kotlin.concurrent.thread
import unnamed.BackupTreeLoader
import unnamed.LocalBroadcastReceiver
import unnamed.NotificationHelper
import unnamed.ObjectImporter

/**
 * Foreground service that runs the import chosen in the restore screen (the shared
 * BackupTreeLoader) on a worker thread, under notification 1025. ObjectImporter reports the end
 * with ACTION_IMPORT_FINISH or ACTION_IMPORT_CANCELED.
 */
class ForegroundImportService : Service() {
    private var receiver: LocalBroadcastReceiver? = null
    private var importThread: Thread? = null

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Any other action, as on a restart with a null intent, stops the service: there is no
     * import to resume.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_START_IMPORT) {
            startImporting()
        } else {
            stopForeground(true)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun startImporting() {
        // A second start while the worker runs is ignored, so the receiver and the thread are not
        // duplicated.
        if (importThread?.isAlive == true) {
            return
        }
        receiver = object : LocalBroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The ongoing notification is removed before the result is posted under the same
                // id; in the other order the removal would take the result with it.
                stopForeground(true)
                stopSelf()
                // The result replaces the ongoing notification under the same id.
                if (intent.action == ACTION_IMPORT_FINISH) {
                    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                        .notify(NOTIFICATION_ID, NotificationHelper.createImportNotification(this@ForegroundImportService))
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(ACTION_IMPORT_FINISH)
            addAction(ACTION_IMPORT_CANCELED)
        }
        // Registered before the thread starts, so even an import that ends at once has its
        // broadcast received.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver!!, filter)

        // A service started through startForegroundService has to call startForeground shortly
        // afterwards, or the system treats the start as failed.
        startForeground(NOTIFICATION_ID, NotificationHelper.createImportInProgressNotification(this))

        // The plan is fetched on the main thread and handed to the worker.
        val plan = BackupTreeLoader.getInstance(this)
        importThread = thread {
            ObjectImporter(plan).run()
        }
    }

    /**
     * Interrupting the worker cancels the import; ObjectImporter then sends ACTION_IMPORT_CANCELED.
     */
    override fun onDestroy() {
        receiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
        }
        importThread?.let {
            if (it.isAlive) it.interrupt()
        }
        super.onDestroy()
    }

    companion object {
        const val NOTIFICATION_ID = 1025
        const val ACTION_START_IMPORT = "com.aldedor.android.objectstore.restore.ACTION_START_IMPORT"
        const val ACTION_IMPORT_FINISH = "com.aldedor.android.objectstore.restore.ACTION_IMPORT_FINISH"
        const val ACTION_IMPORT_CANCELED = "com.aldedor.android.objectstore.restore.ACTION_IMPORT_CANCELED"

        @JvmStatic
        fun startImport(context: Context) {
            val intent = Intent(context, ForegroundImportService::class.java).setAction(ACTION_START_IMPORT)
            // ContextCompat uses startForegroundService where the platform has it and plain
            // startService otherwise.
            ContextCompat.startForegroundService(context, intent)
        }

        @JvmStatic
        fun cancelImport(context: Context) {
            context.stopService(Intent(context, ForegroundImportService::class.java))
        }
    }
}
