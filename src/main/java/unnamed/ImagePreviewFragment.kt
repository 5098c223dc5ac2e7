/*
 * Shows one preview item's extra-large thumbnail in a zoomable image view, with a progress bar
 * while it loads. onCreateView binds both views and onViewCreated then starts the request, so
 * loading comes after binding. The request goes to the application's shared queue with this
 * fragment as tag. Success shows the bitmap and failure a placeholder icon; both hide the progress
 * bar and reset zoom to 1. onDestroyView cancels requests under that tag and empties the bitmap
 * cache.
 */
package unnamed

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageRequest
import com.aldedor.android.KeepitApplication
import com.aldedor.android.R
import com.aldedor.android.preview.PreviewFragment
import com.aldedor.android.view.TouchImageView

class ImagePreviewFragment : PreviewFragment() {

    private var progressBar: ProgressBar? = null
    private var imageView: TouchImageView? = null

    internal val cache: MutableMap<String, Bitmap> = LinkedHashMap()

    override fun clearViewCache() {
        cache.clear()
    }

    private fun loadImage() {
        progressBar!!.visibility = View.VISIBLE
        // The API base URL and the item's XL thumbnail path are joined as plain strings.
        val bitmapUrl = "${getSettings()?.apiUrl}${previewItem?.getThumbnailUrl(ThumbnailSize.XL)}"
        // Maximum width and height of 0 tell Volley to decode at full size, so the null scale type
        // is not used.
        ImageRequest(bitmapUrl, { onImageLoaded(it) }, 0, 0, null, null) { onImageError(it) }
            .also { req ->
                KeepitApplication.getInstance().addToQueue(req, this)
            }
    }

    /**
     * Null until onCreateView has bound the image view.
     */
    override fun getPreviewContainer(): ViewGroup? = imageView?.run {
        parent as ViewGroup?
    }

    // Fragment layout management

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.preview_image_layout, container, false).run {
            this as ViewGroup
            imageView = findViewById(R.id.preview_image)
            progressBar = findViewById(R.id.preview_image_progress_bar)
            this
        }

    override fun onDestroyView() {
        super.onDestroyView()
        // Uses the same tag that loadImage registered the request under.
        KeepitApplication.getInstance().cancelPending(this)
        clearViewCache()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadImage()
    }

    // Content loading callbacks

    private fun onImageLoaded(response: Bitmap?) {
        progressBar!!.visibility = View.GONE
        imageView!!.setImageBitmap(response)
        // Zoom returns to 1 so a new image does not keep the previous zoom level.
        imageView!!.setZoom(1.0f)
    }

    private fun onImageError(error: VolleyError) {
        progressBar!!.visibility = View.GONE
        imageView!!.setImageResource(R.mipmap.ic_image)
        imageView!!.setZoom(1.0f)
        error.printStackTrace()
    }
}
