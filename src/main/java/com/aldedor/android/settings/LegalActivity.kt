/*
 * Shows a web page from the launching intent's "url" extra inside a WebView. The title comes from
 * the "title" extra as a string resource id, and the up arrow closes the screen. Views are looked
 * up once and kept in viewCache. Page links open within the WebView through its WebViewClient,
 * while downloads are handed off through openUrl.
 */
package com.aldedor.android.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.aldedor.android.R


class LegalActivity : AppCompatActivity() {

    /**
     * Only the URL is used: the other download details are ignored, and the link goes to whichever
     * app handles ACTION_VIEW for it.
     */
    private fun openUrl(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {

        val webpage = Intent(Intent.ACTION_VIEW)
        webpage.data = Uri.parse(url)
        startActivity(webpage)
    }

    @JvmField
    val viewCache = mutableMapOf<Int, View>()
    fun findViewCached(id: Int): View? {
        // getOrPut stores only views that were found; a missing view returns null and is looked up
        // again on the next call.
        return viewCache.getOrPut(id) { findViewById(id) ?: return null }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal)

        val url = intent.extras?.getString("url")
        // Null only when the intent carries no extras at all.
        val title = intent.extras?.getInt("title")

        setSupportActionBar(findViewCached(R.id.toolbar) as Toolbar?)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        if (title != null) {
            (findViewCached(R.id.tvTitle) as TextView?)?.setText(title)
        }
        (findViewCached(R.id.wvLegal) as WebView).webViewClient = WebViewClient()
        // Downloads are handed over to an external viewer
        (findViewCached(R.id.wvLegal) as WebView).setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            openUrl(
                url,
                userAgent,
                contentDisposition,
                mimetype,
                contentLength
            )
        }

        val webSettings: WebSettings = (findViewCached(R.id.wvLegal) as WebView).settings
        webSettings.javaScriptEnabled = true

        if (url != null) {
            (findViewCached(R.id.wvLegal) as WebView).loadUrl(url)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The toolbar's up arrow closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
