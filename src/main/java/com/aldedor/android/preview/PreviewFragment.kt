/*
 * Base class for screens that preview one MailItem, chosen by an "action" string in the fragment
 * arguments. During onAttach the item is either looked up in Realm by deviceId, snapshotHash and
 * path, or taken from the arguments as a parcelable. When the item comes from Realm, that Realm
 * stays open until onDetach. Orientation drives the layout: landscape hides the system bars on the
 * subclass's container and tells the host activity, which must implement VisibilityListener, to
 * hide its tools, while portrait restores both. The options menu opens a FragmentFactory dialog
 * for the loaded item, so an item must exist before that entry is tapped.
 */
package com.aldedor.android.preview

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.aldedor.android.R

import io.realm.Realm

import unnamed.AppPreferences
import unnamed.ContextMenuDialog
import unnamed.FragmentFactory
import unnamed.KeepitBaseApplication
import unnamed.MailItem

abstract class PreviewFragment : Fragment() {

    /**
     * Host callback that receives View.GONE in landscape and View.VISIBLE in any other
     * orientation.
     */
    interface VisibilityListener {
        fun setVisibility(visible: Int)
    }

    /**
     * Set in onCreate from the host activity and cleared in onDetach, so only calls between those
     * two points reach the activity.
     */
    private var listener: VisibilityListener? = null

    protected var previewItem: MailItem? = null
        private set

    /**
     * Assigned in loadArguments during onAttach; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var action: String

    /** Holds the item found from browsing readable until the fragment detaches. */
    private var realm: Realm? = null

    private var settings: AppPreferences? = null
    protected fun getSettings(): AppPreferences? = settings

    @JvmField
    val viewCache = mutableMapOf<Int, View>()

    open fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Subclasses return the view that receives the system UI flags; returning null skips the flag
     * change, but the listener is still told the tool visibility.
     */
    abstract fun getPreviewContainer(): ViewGroup?

    override fun onAttach(context: Context) {
        super.onAttach(context)
        settings = AppPreferences.getInstance(context)

        // Requires an arguments bundle; without one this throws NullPointerException at attach
        // time.
        loadArguments(arguments!!)
    }

    private fun loadArguments(args: Bundle) {
        // A missing "action" key throws NullPointerException here as well.
        action = args.getString("action")!!
        when {
            action == "com.aldedor.android.activity.ACTION_PREVIEW_FROM_BROWSING" -> {
                // Looks up the item by deviceId, snapshotHash and path. If no row matches,
                // previewItem stays null, and it also stays null for any action other than these
                // two. The Realm stays open until onDetach, as the menu reads the item later.
                previewItem = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration()).let {
                    realm = it
                    it.where(MailItem::class.java)
                        .equalTo("deviceId", args.getString("deviceId", null))
                        .equalTo("snapshotHash", args.getString("snapshotHash", null))
                        .equalTo("path", args.getString("path", null))
                        .findFirst()
                }
            }
            action == "com.aldedor.android.activity.ACTION_PREVIEW_FROM_FILESTREAM" -> {
                previewItem = args.getParcelable("item")
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val toolVisible: Int

        // Example: landscape hides the bars and sends View.GONE; portrait clears the flags and
        // sends View.VISIBLE; an undefined orientation also sends View.VISIBLE but leaves the
        // flags as they were.
        when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                getPreviewContainer()?.let { hideSystemUi(it) }
                toolVisible = View.GONE
            }

            Configuration.ORIENTATION_PORTRAIT -> {
                getPreviewContainer()?.let { showSystemUi(it) }
                toolVisible = View.VISIBLE
            }

            else -> toolVisible = View.VISIBLE
        }

        listener?.setVisibility(toolVisible)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
        // A host that does not implement VisibilityListener makes this cast throw
        // ClassCastException.
        listener = activity as VisibilityListener?
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.preview, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        realm?.close()
        realm = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_settings -> {
                showPreviewDialog()
            }
        }

        // Returns false even after opening the dialog, so the selection is not reported as
        // consumed.
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Applies the current orientation as soon as the view exists, because
        // onConfigurationChanged otherwise runs only on a later change.
        val configuration = activity!!.resources.configuration
        onConfigurationChanged(configuration)

    }

    /**
     * File-stream items get createWithOptions with true, all others plain create; previewItem!!
     * throws when no item was loaded, for example when the Realm query matched no row.
     */
    private fun showPreviewDialog() {
        val dialogFragment: DialogFragment?
        if (action == "com.aldedor.android.activity.ACTION_PREVIEW_FROM_FILESTREAM") {
            dialogFragment = FragmentFactory.createWithOptions(previewItem!!, true)
        } else {
            dialogFragment = FragmentFactory.create(previewItem!!)
        }

        // A null dialog from the factory means nothing is shown.
        dialogFragment?.show(activity!!.supportFragmentManager, ContextMenuDialog.TAG)
    }

    protected fun hideSystemUi(view: ViewGroup) {
        // Lays the content out behind the bars, hides both the navigation and status bars, and
        // uses sticky immersive mode, so a swipe shows the bars only briefly.
        view.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    protected fun showSystemUi(view: ViewGroup) {
        // Clears every flag set by hideSystemUi.
        view.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }
}
