/*
 * Launches a uri in a custom tab tied to the package that PackageNameResolver finds, or hands it
 * to the fallback.
 */
package unnamed

import android.app.Activity
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Opens a page in a custom tab, or hands it to the fallback when no browser can show one.
 */
object CustomTabsLauncher {

    @JvmStatic
    fun openCustomTab(activity: Activity, customTabsIntent: CustomTabsIntent, uri: Uri, fallback: CustomTabFallback?) {
        val packageName = PackageNameResolver.getCustomTabsPackage(activity)
        if (packageName == null) {
            // When the fallback is null and no package is found, nothing opens.
            fallback?.openUri(activity, uri)
        } else {
            // Setting the package sends the intent to that browser instead of letting the system
            // choose.
            customTabsIntent.intent.setPackage(packageName)
            customTabsIntent.launchUrl(activity, uri)
        }
    }

    interface CustomTabFallback {
        fun openUri(activity: Activity, uri: Uri)
    }
}
