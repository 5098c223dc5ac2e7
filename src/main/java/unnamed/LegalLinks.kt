/*
 * Opens the privacy policy or terms page in a custom tab with a white toolbar. CustomTabsLauncher
 * receives a LegalLinkCallback, which starts LegalActivity with the title resource and URL as
 * extras when no custom tab can be shown.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.annotation.StringRes
import androidx.browser.customtabs.CustomTabsIntent
import com.aldedor.android.R
import com.aldedor.android.settings.LegalActivity

object LegalLinks {

    fun openPrivacyPolicy(activity: Activity) {
        openCustomTab(activity, "https://www.vendor.example/mobile-app-privacy-policy", R.string.privacy_policy)
    }

    fun openTermsOfService(activity: Activity) {
        openCustomTab(activity, "https://www.vendor.example/terms-of-service-privacy", R.string.terms_and_conditions)
    }

    private fun openCustomTab(activity: Activity, url: String, @StringRes titleRes: Int) {
        val builder = CustomTabsIntent.Builder()
        builder.setInstantAppsEnabled(true)
        builder.setToolbarColor(Color.WHITE)

        try {
            // Any exception thrown while launching is printed and swallowed, so the user sees no
            // error and no page.
            CustomTabsLauncher.openCustomTab(activity, builder.build(), Uri.parse(url), LegalLinkCallback(titleRes, url))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Opens the page in the in-app legal screen when no custom tab can be shown
    class LegalLinkCallback(
        @param:StringRes @field:StringRes private val titleRes: Int,
        private val url: String
    ) : CustomTabsLauncher.CustomTabFallback {
        override fun openUri(activity: Activity, uri: Uri) {
            val intent = Intent(activity, LegalActivity::class.java)
            // The extra holds the string resource ID as an Int, not the resolved text, so
            // LegalActivity must read it as an int.
            intent.putExtra("title", titleRes)
            intent.putExtra("url", url)
            activity.startActivity(intent)
        }
    }
}
