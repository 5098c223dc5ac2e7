package com.aldedor.android.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.aldedor.android.R
import unnamed.isServiceHostUrl

class SSOActivity : BaseActivity() {

    override val coordinatorLayout: CoordinatorLayout?
        get() = findViewById(R.id.mainCoordinatorLayout)

    private var progressBar: ProgressBar? = null
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_sso)
        progressBar = findViewById(R.id.pbDownloadSSO)

        // Allow cookies for sso to work
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().setAcceptCookie(true)

        webView = findViewById(R.id.wvSSO)
        webView!!.clearCache(true)
        webView!!.clearHistory()

        // Enable js
        val settings = webView!!.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true

        // The name HTMLOUT must match the window.HTMLOUT call in loadTokenFromPage.
        webView!!.addJavascriptInterface(MyJavaScriptInterface(), "HTMLOUT")
        webView!!.webViewClient = SSOWebViewClient()

        progressBar!!.visibility = View.VISIBLE

        // Get SSO url and load it
        val url = intent?.extras?.getString("URL", "")
        if (url != null) {
            webView!!.loadUrl(url)
        }
    }

    // Web client that listens for changes in the page to know when cookies are loaded and login is finished
    private inner class SSOWebViewClient : WebViewClient() {

        private fun loadTokenFromPage() {
            // Reads the text of the element with id 'token' and hands it to showHTML.
            webView!!.loadUrl("javascript:window.HTMLOUT.showHTML(document.getElementById('token').innerText);")
        }

        override fun onPageFinished(view: WebView, url: String) {
            val cookies = CookieManager.getInstance().getCookie(url)
            // Pages outside Keepit, such as the identity provider's, only hide the progress bar.
            if (url.isServiceHostUrl()) {
                // SSO userid cookie is not formatted as we want, parse it and retrieve the token
                // A page with no cookies stored gives null.
                if (cookies?.contains("ssouserid=") == true) {
                    // The token is the text after the last colon of the ssouserid cookie's value.
                    // For example, "ssouserid=u1:abc; lang=en" splits "u1:abc" into ["u1", "abc"],
                    // giving "abc".
                    val split = cookies.substringAfter("ssouserid=").substringBefore(";").split(":")
                    if (split.size > 1) {
                        val token = split.lastOrNull()
                        if (token != null) {
                            deliverToken(token)
                        } else {
                            loadTokenFromPage()
                        }
                    } else {
                        loadTokenFromPage()
                    }
                } else {
                    loadTokenFromPage()
                }
            }
            progressBar!!.visibility = View.GONE
        }
    }

    // JS interface to communicate with JS code and retrieve the login token
    inner class MyJavaScriptInterface {

        @JavascriptInterface
        @SuppressWarnings("unused")
        fun showHTML(pass: String) {
            // JavascriptInterface calls arrive on a WebView background thread, so the view access
            // and finish() must run on the UI thread.
            runOnUiThread {
                val currentUrl = webView?.url
                // The page is checked again because the call could come from any page loaded at
                // that moment.
                if (currentUrl != null && currentUrl.isServiceHostUrl()) {
                    deliverToken(pass)
                }
            }
        }
    }

    private fun deliverToken(pass: String) {
        val intent = Intent()

        intent.putExtra(
            "pass",
            pass
        )
        setResult(RESULT_OK, intent)
        finish()
    }
}
