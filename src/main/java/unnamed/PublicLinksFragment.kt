/*
 * Lists public link shares from the local Realm, newest first by creation time, and keeps the list
 * in step with them. onCreateView opens a Realm instance and starts an async query whose change
 * listener feeds applyChanges, which drives the adapter; onDestroyView removes those listeners and
 * closes the instance. The root view and adapter outlive view recreation, so the setup in
 * onViewCreated runs once. The first setup and each swipe ask the network manager to update public
 * links, and only the spinner is handled here. Taps open folders through the host activity or
 * files in PreviewActivity.
 */
package unnamed

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.VolleyError
import com.aldedor.android.KeepitApplication
import com.aldedor.android.R
import com.aldedor.android.preview.PreviewActivity
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmResults
import io.realm.Sort
import unnamed.BrowsingFragment.FolderListener as BrowsingCallback

class PublicLinksFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener,
    OrderedRealmCollectionChangeListener<RealmResults<Share>>, PublicLinksAdapter.PublicLinksListener {
    private var rootView: ViewGroup? = null

    /**
     * Reassigned on every onCreateView, because each view gets a fresh Realm instance.
     */
    private lateinit var publicLinks: RealmResults<Share>

    private lateinit var realm: Realm

    private var adapter: PublicLinksAdapter? = null

    /**
     * Taken from the host context in onViewCreated, so the host must implement the folder listener
     * or the cast throws.
     */
    private lateinit var browsingCallback: BrowsingCallback

    /**
     * Looked up on every access, so these getters only work once rootView has been inflated.
     */
    private val swipeRefresh: SwipeRefreshLayout get() = rootView!!.findViewById(R.id.swipeRefresh)

    private val recyclerView: RecyclerView get() = rootView!!.findViewById(R.id.recyclerView)

    private fun openFolder(share: Share) {
        // Finds the device whose guid matches the share's device id. If there is none, the tap
        // does nothing.
        val folder = realm.where(Device::class.java).equalTo("guid", share.deviceId).findFirst() ?: return
        // Passes the device's latest backup date with the share's path and title, so the browser
        // opens that folder inside the newest backup.
        browsingCallback.onFolderSelected(folder.guid, folder.backupLatest!!.date, share.path, share.title)
    }

    private fun openPreview(share: Share) {
        // This action tells PreviewActivity that it was opened from public links, and the share's
        // guid in the extras says which item to show.
        val intent = Intent("com.aldedor.android.activity.ACTION_PREVIEW_FROM_PUBLICLINKS")
        intent.setClass(context!!, PreviewActivity::class.java)
        intent.putExtra("guid", share.guid)
        startActivity(intent)
    }

    private fun refreshShares() {
        swipeRefresh.isRefreshing = true

        // Both outcomes only stop the spinner. The returned list itself is not applied here.
        KeepitApplication.getInstance().networkManager.updatePublicLinks(object : ResponseCallback<Any?> {
            override fun onResponse(result: Any?) {
                handleShares(result as RealmList<Share>)
            }

            override fun onError(error: VolleyError) {
                swipeRefresh?.isRefreshing = false
            }

            fun handleShares(response: RealmList<Share>) {
                swipeRefresh?.isRefreshing = false
            }
        }, canonicalName)
    }

    override fun onContextMenu(share: Share) {
        val fragment: DialogFragment = FragmentFactory.create(share)
        fragment.show(activity!!.supportFragmentManager, PublicLinkContextDialog.CONTEXT_TAG)
    }

    override fun getTitle(): Int {
        return R.string.drawer_public_links
    }

    override fun onOpen(share: Share) {
        // Invalid shares are ignored. Valid ones split into folder browsing and file preview.
        if (!share.isValidShare) {
            return
        }
        if (share.item.isFolder) {
            openFolder(share)
        } else {
            openPreview(share)
        }
    }

    override fun onChange(links: RealmResults<Share>?, changeSet: OrderedCollectionChangeSet?) {
        applyChanges(links!!, changeSet!!)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration())
        // Sorting by "created" in descending order puts the newest link at index 0, and these are
        // the indices the change sets refer to.
        publicLinks = realm.where(Share::class.java).sort(arrayOf("created"), arrayOf(Sort.DESCENDING)).findAllAsync()
        publicLinks.addChangeListener(this)
        // This is null on first creation; on later ones it points the existing adapter at the new
        // results and redraws the list from them.
        adapter?.setLinks(publicLinks)
        adapter?.notifyDataSetChanged()
        updateTitle()


        // When the view already exists, it is returned as is, so the inflate below runs only once.
        if (rootView != null) {
            return rootView
        }
        rootView = inflater.inflate(R.layout.fragment_public_links, container, false) as ViewGroup
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Listeners are removed before close so that no callback reaches a closed Realm.
        publicLinks.removeAllChangeListeners()
        realm.removeAllChangeListeners()
        realm.close()
    }

    override fun onRefresh() {
        refreshShares()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A non-null adapter means a previous view already wired the refresh listener, recycler
        // and callback, so this is skipped.
        if (adapter != null) {
            return
        }

        swipeRefresh.setOnRefreshListener(this)
        swipeRefresh.setColorSchemeColors(FormatUtils.getColor(R.color.white))
        swipeRefresh.setProgressBackgroundColorSchemeColor(FormatUtils.getColor(R.color.green))
        adapter = PublicLinksAdapter(context)
        adapter!!.setListener(this)
        browsingCallback = context as BrowsingCallback
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        refreshShares()

    }

    fun applyChanges(shares: RealmResults<Share>, changeSet: OrderedCollectionChangeSet) {
        // Initial and update results replace the whole list; otherwise apply the ranges one by one
        if ((changeSet.state == OrderedCollectionChangeSet.State.INITIAL ||
            changeSet.state == OrderedCollectionChangeSet.State.UPDATE) &&
            !shares.isEmpty()) {
            adapter?.setLinks(shares)
            adapter!!.notifyDataSetChanged()
            return
        }

        // Deletions run from last range to first so earlier indices stay valid; with ranges
        // starting at 1 and 5, index 5 is removed before index 1 shifts anything.
        changeSet.deletionRanges.reversed().forEach {
            adapter?.notifyItemRangeRemoved(it.startIndex, it.length)
        }
        // Empty results and other states reach these range updates, so an emptied list gets its
        // removals animated rather than a full reset.
        changeSet.insertionRanges.forEach {
            adapter?.notifyItemRangeInserted(it.startIndex, it.length)
        }
        changeSet.changeRanges.forEach {
            adapter?.notifyItemRangeChanged(it.startIndex, it.length)
        }
    }

    companion object {
        /**
         * Passed with each network request as the caller's name.
         */
        val canonicalName: String = PublicLinksFragment::class.java.canonicalName!!
    }
}
