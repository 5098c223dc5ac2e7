/*
 * Turns each battery broadcast into one static flag that isBatteryLow reads. register subscribes a
 * new receiver and immediately feeds it the current sticky state.
 */
package com.aldedor.android.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/**
 * Keeps the battery state for the backup jobs, which do not start while the battery is low and
 * not charging. It is registered at run time, because ACTION_BATTERY_CHANGED reaches no manifest
 * receiver.
 */
class BatteryLevelReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BATTERY_CHANGED) {
            return
        }
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        // Integer arithmetic avoids rounding: level 14 of scale 100 gives 1400 < 1500, which is
        // low when unplugged; level 30 of 200 gives 3000, not below 3000, so exactly 15 % is not
        // low.
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        // An intent without a level leaves the battery counted as not low.
        batteryLow = !plugged && level >= 0 && scale > 0 && level * 100 < LOW_PERCENT * scale
    }

    companion object {
        /** The level, in percent, below which the system itself reports a low battery. */
        const val LOW_PERCENT = 15

        @Volatile
        private var batteryLow = false

        fun isBatteryLow(): Boolean = batteryLow

        /**
         * The sticky ACTION_BATTERY_CHANGED is delivered at once, so the state is known right
         * after this call.
         */
        fun register(context: Context): BatteryLevelReceiver {
            val receiver = BatteryLevelReceiver()
            val sticky = context.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            // With no sticky intent the null action makes onReceive return, and the flag keeps its
            // previous value.
            receiver.onReceive(context, sticky)
            return receiver
        }
    }
}
