/*
 * Previews a mail item by fetching its HTML body through the network manager and rendering it in a
 * WebView. onCreateView captures the WebView and progress bar. onViewCreated configures the
 * WebView and starts the fetch. The callback then wraps the body in a minimal HTML page. The
 * progress bar is visible while the request runs and is hidden on both success and error; an error
 * shows nothing else.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import com.android.volley.VolleyError
import com.aldedor.android.KeepitApplication
import com.aldedor.android.R
import com.aldedor.android.preview.PreviewFragment

class MailPreviewFragment : PreviewFragment() {

    private var webView: WebView? = null
    private var progressBar: ProgressBar? = null

    private fun loadMail() {
        progressBar?.visibility = View.VISIBLE
        // The fragment itself is passed as the request tag, together with the item to fetch.
        KeepitApplication.getInstance().getNetworkManager().getMailHtml(object : ResponseCallback<String> {
            override fun onResponse(mailContent: String) {
                progressBar?.visibility = View.GONE
                loadHtml(mailContent)
            }

            override fun onError(error: VolleyError) {
                progressBar?.visibility = View.GONE
            }
        }, previewItem, this)
    }

    private fun loadHtml(mailContent: String) {
        // The wrapper sets a UTF-8 charset and a device-width viewport, and the mail body is
        // inserted as-is between the body tags.
        val html = "<!DOCTYPE html><html lang=\"en\"><head>  " +
                "<meta charset=\"utf-8\">  " +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=yes\"></head>" +
                "<body>" + mailContent + "</body></html>"
        webView?.loadData(html, "text/html", "UTF-8")
    }

    override fun clearViewCache() {
        cache.clear()
    }

    override fun getPreviewContainer(): ViewGroup? {
        // Returns the WebView's parent view group, or null before onCreateView has run.
        return webView?.parent as ViewGroup?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.preview_mail_layout, container, false) as ViewGroup
        webView = layout.findViewById(R.id.webView)
        progressBar = layout.findViewById(R.id.preview_image_progress_bar)
        return layout
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This is the same fragment object passed to getMailHtml, so its pending fetch is
        // dropped once the views are gone.
        KeepitApplication.getInstance().cancelPending(this)
        clearViewCache()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts at 100 percent scale and fits wide mails to the screen width. Pinch zoom is
        // enabled while the on-screen zoom buttons stay hidden, and JavaScript is off. webView!!
        // throws if the layout has no webView.
        webView!!.setInitialScale(100)
        val webSettings = webView!!.settings
        webSettings.minimumFontSize = 18
        webSettings.javaScriptEnabled = false
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        loadMail()
    }

    /**
     * Emptied by clearViewCache on every onDestroyView.
     */
    val cache: MutableMap<Any?, Any?> = LinkedHashMap()
}
