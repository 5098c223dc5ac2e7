/*
 * Tells whether a URL string's host is the service domain or one of its subdomains; malformed
 * input throws MalformedURLException.
 */
@file:JvmName("UrlUtils")

package unnamed

import java.net.URL
import java.util.regex.Pattern

fun String.isServiceHostUrl(): Boolean {
    val url = URL(this)
    val regex = "^([0-9a-z\\-]+\\.)*vaultapp\\.example$"
    val pattern = Pattern.compile(regex)
    val matcher = pattern.matcher(url.host)
    return matcher.matches()
}
