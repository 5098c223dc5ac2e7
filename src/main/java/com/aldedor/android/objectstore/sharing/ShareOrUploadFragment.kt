/*
 * Shows a share screen with two choices: online drives or public links. Each button first checks a
 * feature flag in the network manager's resources. If the feature is off, it shows a
 * product-unavailable message; if it is on, it passes the request to the hosting activity through
 * ShareListener. The activity also gets the title resource when the view is created.
 */
package com.aldedor.android.objectstore.sharing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.aldedor.android.KeepitApplication
import com.aldedor.android.R
import unnamed.KeepitResources
import unnamed.NotificationReceiver
import unnamed.TitleHost

class ShareOrUploadFragment : Fragment(), TitleHost {

    private var listener: ShareListener? = null
    /**
     * The network manager's resources are looked up only on the first button click, not when the
     * fragment is built.
     */
    private val keepitResourcesLazy = lazy {
        KeepitApplication.getInstance().networkManager.resources
    }
    private val keepitResources: KeepitResources get() = keepitResourcesLazy.value

    override fun getTitle(): Int = R.string.share

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_share_or_upload, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The host activity must implement ShareListener, or this cast throws ClassCastException;
        // a null activity leaves the listener null, and clicks then do nothing past the flag
        // check.
        listener = activity as ShareListener?

        listener?.setTitle(getTitle())

        requireView().findViewById<LinearLayout>(R.id.onlineDrivesButton)
            .setOnClickListener(this::onOnlineDrivesButtonClick)
        requireView().findViewById<LinearLayout>(R.id.publicLinksButton)
            .setOnClickListener(this::onPublicLinksButtonClick)
    }

    private fun onOnlineDrivesButtonClick(view: View) {
        onOnlineDrivesClicked()
    }

    private fun onPublicLinksButtonClick(view: View) {
        onPublicLinksClicked()
    }

    private fun onPublicLinksClicked() {
        // The flag is checked before the listener is called, so a disabled feature never reaches
        // the activity.
        if (!keepitResources.publicLinksEnabled) {
            NotificationReceiver.NotificationReceiverFactory.showProductUnavailable(
                getString(R.string.product_public_links)
            )
            return
        }
        listener?.onPublicLinksRequested()
    }

    private fun onOnlineDrivesClicked() {
        if (!keepitResources.onlineDrivesEnabled) {
            NotificationReceiver.NotificationReceiverFactory.showProductUnavailable(
                getString(R.string.product_online_drives)
            )
            return
        }
        listener?.onOnlineDrivesRequested()
    }

    /**
     * Implemented by the host activity; setTitle takes a string resource id, not a literal title.
     */
    interface ShareListener {
        fun onPublicLinksRequested()
        fun onOnlineDrivesRequested()
        fun setTitle(title: Int)
    }

    companion object {
        private val TAG = ShareOrUploadFragment::class.java.canonicalName!!
        fun getLogTag(): String = TAG
    }
}
