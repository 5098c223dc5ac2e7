package com.aldedor.android.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class StartUpReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {

        // Throws NullPointerException when the intent or its action is null.
        val result = intent?.action?.let {
            Intent.ACTION_BOOT_COMPLETED == it
        }!!

    }
}
