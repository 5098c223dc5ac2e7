/*
 * Answers two package-name questions for the app: its own, taken from the context the application
 * class holds, and which installed browser the Custom Tabs library picks for custom tabs, or null
 * when none can.
 */
package unnamed

import android.content.Context
import androidx.browser.customtabs.CustomTabsClient
import com.aldedor.android.KeepitApplication

/**
 * Package names: this app's own, and that of a browser that can show custom tabs.
 */
object PackageNameResolver {

    @JvmStatic
    fun getApplicationId(): String = KeepitApplication.getAppContext().packageName

    /**
     * The default browser if it supports custom tabs, else the first that does, or null if none.
     */
    @JvmStatic
    fun getCustomTabsPackage(context: Context): String? = CustomTabsClient.getPackageName(context, null)
}
