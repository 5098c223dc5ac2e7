/*
 * Puts a passcode check in front of every screen that extends it. All such screens share two
 * static values: returnedFromBackground, which the first onResume consumes, and pausedAt, the time
 * of the last pause of any of them. onResume weighs these against the preferences before starting
 * PasscodeLockActivity, and a cancelled check ends the app.
 */
package com.aldedor.android.activity

import android.content.Intent
import android.os.SystemClock
import com.aldedor.android.KeepitApplication

/**
 * A screen behind the passcode lock. With a passcode set, it asks for it (request code 10) on a
 * cold start and when the app comes back from the background; backing out of that check closes
 * the app.
 */
abstract class SecureBaseActivity : BaseActivity() {

    companion object {
        /** Set by ActivityTracker on the first resume after the UI was hidden. */
        @JvmField
        var returnedFromBackground = false

        /** Without "require passcode immediately", a return within this time asks for nothing. */
        private const val GRACE_PERIOD_MILLIS = 60_000L

        /**
         * Measured with elapsedRealtime, so changes to the wall clock do not stretch or shorten
         * the grace period.
         */
        private var pausedAt = 0L
    }

    override fun onResume() {
        super.onResume()
        val fromBackground = returnedFromBackground
        // Cleared at once, so only the first screen resumed after the return sees it.
        returnedFromBackground = false
        if (prefs.passcodeLock.isNullOrEmpty()) return

        // With the setting off, a pause at 0 s and a return at 45 s falls within grace and asks
        // for nothing; a return at 90 s asks.
        val withinGrace = !prefs.isRequirePasscodeImmediately &&
                SystemClock.elapsedRealtime() - pausedAt < GRACE_PERIOD_MILLIS
        if (KeepitApplication.initialized || (fromBackground && !withinGrace)) {
            val intent = Intent(this, PasscodeLockActivity::class.java)
            intent.putExtra("mode", PasscodeLockActivity.PasscodeMode.CHECK)
            startActivityForResult(intent, 10)
        }
    }

    override fun onPause() {
        super.onPause()
        pausedAt = SystemClock.elapsedRealtime()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10 && resultCode == RESULT_CANCELED) {
            killApp()
        }
    }
}
