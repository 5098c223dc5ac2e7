package com.aldedor.android.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import unnamed.AppPreferences
import unnamed.BackupWorkerJob

class StartUpReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {

        // Throws NullPointerException when the intent or its action is null.
        val bootCompleted = intent?.action?.let {
            Intent.ACTION_BOOT_COMPLETED == it
        }!!
        // The process start has scheduled already; a boot also brings a backup run.
        if (bootCompleted && AppPreferences.getInstance(context).hasAnyBackupEnabled()) {
            BackupWorkerJob.enqueue(context)
        }
    }
}
