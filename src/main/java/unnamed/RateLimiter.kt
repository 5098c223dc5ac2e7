/*
 * Reports true on the fifth call when each call comes within 3000 ms of the previous one; a longer
 * pause lets resetTask, run on the main looper, zero the count.
 */
package unnamed

import android.os.Handler
import android.os.Looper

class RateLimiter {
    private val handler = Handler(Looper.getMainLooper())
    private var count = 0
    private val maxCalls = 5
    private val windowMillis = 3000L

    private val resetTask = Runnable { count = 0 }

    fun checkLimit(callback: (Boolean) -> Unit) {
        count++
        handler.removeCallbacks(resetTask)

        // Reaching the limit posts no reset task, so counting starts again from zero at the next
        // call.
        if (count >= maxCalls) {
            count = 0 // Reset count after reaching maxCalls
            callback(true) // Limit reached
        } else {
            handler.postDelayed(resetTask, windowMillis)
            callback(false) // Limit not reached
        }
    }
}
