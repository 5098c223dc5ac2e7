/*
 * Persists one "what's new shown" flag in the private AppConfig preferences; callers get the store
 * through the companion, a SynchronizedLazy over the private constructor.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences

class AppConfigStore private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("AppConfig", Context.MODE_PRIVATE)

    companion object : SynchronizedLazy<AppConfigStore, Context>(::AppConfigStore)

    var isWhatsNewShown: Boolean
        get() = prefs.getBoolean("whatsNewWasShown_1.15.9", false)
        set(value) {
            // apply() updates memory at once and writes to disk asynchronously.
            prefs.edit().putBoolean("whatsNewWasShown_1.15.9", value).apply()
        }
}
