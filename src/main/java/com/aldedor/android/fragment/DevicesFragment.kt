/*
 * Shows the user's backed-up devices in a swipe-to-refresh, grouped list backed by four live Realm
 * queries, one per service type (PC, cloud, drive, remote drive). Each query's change listener
 * hands its results to the group adapter, then passes the change set to handleChangeSet. That
 * method translates row inserts, deletes and changes into group and child notifications on the
 * filter/sort wrapper. The fragment owns the Realm instance from onCreateView to onDestroyView,
 * and all listeners are removed before it is closed. Tapping a device opens its latest backup at
 * "/" through the host activity, or explains that no backup exists.
 */
package com.aldedor.android.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.aldedor.android.R

import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmResults

import unnamed.AdapterUtils
import unnamed.Analytics
import unnamed.AlertDialogFragment
import unnamed.AppConfigStore
import unnamed.BaseFragment
import unnamed.BrowsingFragment
import unnamed.Device
import unnamed.DeviceGroupAdapter
import unnamed.DeviceItemAnimator
import unnamed.DeviceListAdapter
import unnamed.FilterSortListener
import unnamed.FormatUtils
import unnamed.KeepitBaseApplication
import unnamed.ListDividerDecoration
import unnamed.ServiceType
import unnamed.WhatsNewDialogFragment

class DevicesFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, FilterSortListener.Callback, DeviceListAdapter.OnDeviceActionListener {

    // ------------------------------------------------------------------------------------------------------
    // Member vars
    private var recyclerView: RecyclerView? = null
    private var filterSortListener: FilterSortListener? = null

    /**
     * Adapter for the rows; wrappedAdapter is this adapter wrapped by filterSortListener, and it
     * is the one attached to the RecyclerView.
     */
    private var deviceAdapter: DeviceListAdapter? = null
    private var groupAdapter: DeviceGroupAdapter? = null
    private var wrappedAdapter: RecyclerView.Adapter<*>? = null

    private var refreshLayout: SwipeRefreshLayout? = null
    private var emptyText: TextView? = null
    private var folderListener: BrowsingFragment.FolderListener? = null

    private var realm: Realm? = null
    /**
     * The four queries must stay referenced as fields while observed, and the group-offset
     * arithmetic in observeDevices reads their current sizes.
     */
    private var pcResults: RealmResults<Device>? = null
    private var cloudResults: RealmResults<Device>? = null
    private var driveResults: RealmResults<Device>? = null
    private var remoteDriveResults: RealmResults<Device>? = null

    private fun showWhatsNewIfNeeded() {
        // are we in a release version that we want to show?
        if (listOf("1.15.9", "1.15.9-debug").contains("1.15.9")) {
            val isShown = AppConfigStore.get(requireContext()).isWhatsNewShown
            // dialog hasn't already shown and it's not already been added
            if (!isShown && requireFragmentManager().findFragmentByTag("whats_new") == null) {
                requireFragmentManager().let { WhatsNewDialogFragment().show(it, "whats_new") }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_devices, container, false) as ViewGroup

        getListener()?.let {
            it.setTitle(getString(title))
        }

        // The nullable cast throws if a non-null host activity does not implement FolderListener.
        folderListener = activity as BrowsingFragment.FolderListener?

        realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration())
        // Async query listeners fire on later looper passes, so the adapters built below already
        // exist by the time handleChangeSet runs.
        observeDevices()

        refreshLayout = view.findViewById(R.id.refreshDevices)
        refreshLayout!!.setOnRefreshListener(this)
        refreshLayout!!.setColorSchemeColors(FormatUtils.getColor(R.color.white))
        refreshLayout!!.setProgressBackgroundColorSchemeColor(FormatUtils.getColor(R.color.green))

        emptyText = view.findViewById(R.id.tvNoDevicesText)

        val layoutManager = CustomLayoutManager(context!!)

        recyclerView = view.findViewById(R.id.rvDevices)

        filterSortListener = FilterSortListener(savedInstanceState).also {
            it.setCallback(this)
            it.setNotifyItemChangeEnabled(true)
        }

        groupAdapter = DeviceGroupAdapter(null, context!!)
        deviceAdapter = DeviceListAdapter(groupAdapter, context)
        deviceAdapter!!.setListener(this)
        // Notifications from handleChangeSet go through filterSortListener, so the RecyclerView
        // must get this wrapped adapter rather than deviceAdapter directly.
        wrappedAdapter = filterSortListener!!.createWrappedAdapter(deviceAdapter!!)

        val animator = DeviceItemAnimator().apply {
            supportsChangeAnimations = false
        }

        with(recyclerView!!) {
            setLayoutManager(layoutManager)
            setAdapter(wrappedAdapter)
            itemAnimator = animator
            setHasFixedSize(true)
            addItemDecoration(ListDividerDecoration(ContextCompat.getDrawable(this@DevicesFragment.context!!, R.drawable.device_divider), true))
        }

        filterSortListener!!.attachRecyclerView(recyclerView!!)
        onRefresh()
        showWhatsNewIfNeeded()
        return view
    }

    /**
     * Teardown releases the wrapper and adapters first, then removes Realm listeners and only then
     * closes the Realm, so no change callback runs against a closed instance.
     */
    override fun onDestroyView() {
        filterSortListener?.let {
            it.release()
            filterSortListener = null
        }

        recyclerView?.let {
            it.itemAnimator = null
            it.adapter = null
            recyclerView = null
        }

        wrappedAdapter?.let {
            AdapterUtils.releaseAll(it)
            wrappedAdapter = null
        }

        removeRealmListeners()

        folderListener = null

        realm!!.close()

        super.onDestroyView()
    }

    /**
     * Requires that observeDevices has run; every result field is dereferenced with !!.
     */
    private fun removeRealmListeners() {
        pcResults!!.removeAllChangeListeners()
        cloudResults!!.removeAllChangeListeners()
        driveResults!!.removeAllChangeListeners()
        remoteDriveResults!!.removeAllChangeListeners()
    }

    /**
     * offset is one more than this type's group index, so each notify call uses offset - 1. An
     * INITIAL change set with rows triggers a full refresh; an empty INITIAL one falls through and
     * only updates the empty text and spinner.
     */
    private fun handleChangeSet(results: RealmResults<Device>, changeSet: OrderedCollectionChangeSet, offset: Int) {
        if (changeSet.state == OrderedCollectionChangeSet.State.INITIAL && !results.isEmpty()) {
            deviceAdapter!!.notifyDataSetChanged()
            return
        }

        // The group's row count before this change: the rows now, less the inserted, plus the deleted.
        val oldSize = results.size - changeSet.insertionRanges.sumOf { it.length } + changeSet.deletionRanges.sumOf { it.length }

        // Deletions are walked from last to first so the start indices of earlier ranges still
        // point at the same rows after each removal.
        for (range in changeSet.deletionRanges.reversedArray()) {
            when {
                // Old size 3 with one deleted range of length 3 means the whole group went away,
                // so the group row itself is removed instead of its children.
                results.isEmpty() || oldSize == range.length -> {
                    // Entire group has been deleted
                    // Need to remove the group
                    filterSortListener!!.notifyGroupItemRemoved(offset - 1)
                }
                else -> {
                    filterSortListener!!.notifyChildItemRangeRemoved(
                            offset - 1,
                            range.startIndex, range.length)
                }
            }
        }

        for (range in changeSet.insertionRanges) {
            when {
                // Results of size 2 from one inserted range of length 2 means the group did not
                // exist before, so a new group is announced.
                results.size == range.length -> {
                    // Entire group has been inserted
                    // Need to add the group
                    filterSortListener!!.notifyGroupItemInserted(offset - 1)
                }
                else -> {
                    filterSortListener!!.notifyChildItemRangeInserted(
                            offset - 1,
                            range.startIndex, range.length)
                    // The rows from the insertion point onward are also marked changed, so rows
                    // shifted down by the insert are rebound.
                    filterSortListener!!.notifyChildItemRangeChanged(offset - 1, range.startIndex, results.size)
                }
            }
        }

        for (range in changeSet.changeRanges) {
            filterSortListener!!.notifyChildItemRangeChanged(offset - 1, range.startIndex, range.length)
        }

        // The empty message depends on all four queries, not only the one that just changed.
        if (pcResults!!.isEmpty() && cloudResults!!.isEmpty() && driveResults!!.isEmpty() && remoteDriveResults!!.isEmpty()) {
            emptyText!!.visibility = View.VISIBLE
        } else {
            emptyText!!.visibility = View.GONE
        }

        // Any delivered change set ends the pull-to-refresh spinner.
        refreshLayout!!.isRefreshing = false
    }

    private fun scrollToGroup(position: Int) {
        val itemHeight = activity!!.resources.getDimensionPixelSize(R.dimen.device_list_item_height)
        // Converts 16 dp to pixels for the scroll margins; at density 2.0 this gives 32 px.
        val extra = (16 * activity!!.resources.displayMetrics.density).toInt()
        filterSortListener!!.scrollToGroup(position, itemHeight, extra, extra)
    }

    /**
     * Groups appear in the fixed order PC, cloud, drive, remote drive, and only non-empty types
     * hold a group. Each listener therefore counts the non-empty groups before it and adds one to
     * get its offset.
     */
    private fun observeDevices() {
        pcResults = realm!!.where(Device::class.java).equalTo("type", ServiceType.PC.key).sort("name").findAllAsync()
        pcResults!!.addChangeListener(OrderedRealmCollectionChangeListener { results, changeSet ->
            groupAdapter!!.setPcDevices(results)
            handleChangeSet(results, changeSet, 1)
        })

        cloudResults = realm!!.where(Device::class.java).equalTo("type", ServiceType.CLOUD.key).sort("name").findAllAsync()
        cloudResults!!.addChangeListener(OrderedRealmCollectionChangeListener { results, changeSet ->
            val numGroups = if (pcResults!!.size > 0) 2 else 1
            groupAdapter!!.setCloudDevices(results)
            handleChangeSet(results, changeSet, numGroups)
        })

        driveResults = realm!!.where(Device::class.java).equalTo("type", ServiceType.DRIVE.key).sort("name").findAllAsync()
        driveResults!!.addChangeListener(OrderedRealmCollectionChangeListener { results, changeSet ->
            var numGroups = if (pcResults!!.size > 0) 2 else 1
            if (cloudResults!!.size > 0) {
                numGroups++
            }
            groupAdapter!!.setDriveDevices(results)
            handleChangeSet(results, changeSet, numGroups)
        })

        remoteDriveResults = realm!!.where(Device::class.java).equalTo("type", ServiceType.REMOTEDRIVE.key).sort("name").findAllAsync()
        remoteDriveResults!!.addChangeListener(OrderedRealmCollectionChangeListener { results, changeSet ->
            var numGroups = if (pcResults!!.size > 0) 2 else 1
            if (cloudResults!!.size > 0) {
                numGroups++
            }
            if (driveResults!!.size > 0) {
                numGroups++
            }
            groupAdapter!!.setRemoteDriveDevices(results)
            handleChangeSet(results, changeSet, numGroups)
        })

    }

    override fun getTitle(): Int =
        R.string.home_devices_title

    override fun onRefresh() {
        // The callback passed with TAG clears the spinner; it is null-safe because the view may
        // already be gone when it runs.
        Analytics.refreshDevices(TAG) { refreshLayout?.isRefreshing = false }
    }

    /**
     * The device name is passed as the format argument for the message string; 0 is passed for the
     * dialog's second resource slot.
     */
    private fun showNoBackupDialog(device: Device) {
        val fragment = AlertDialogFragment.newInstance(
                AlertDialogFragment.AlertType.INFO,
                R.string.devices_no_backup_alertdialog_message,
                0,
                arrayOf(device.name))
        fragment.show(fragmentManager!!, "Information")
    }

    /**
     * Scrolls only when enabled is true; the row height plus the 16 dp margins are handed to
     * filterSortListener to position the group.
     */
    override fun onGroupExpand(selectedPosition: Int, enabled: Boolean, payload: Any?) {
        if (enabled) {
            scrollToGroup(selectedPosition)
        }
    }

    override fun onItemClick(view: View, groupPosition: Int, childPosition: Int) {
        val item = groupAdapter!!.getChild(groupPosition, childPosition)
        val itemDevice = item.value as Device

        // A device with no latest backup has nothing to browse, so the dialog is shown instead of
        // navigating.
        if (itemDevice.backupLatest == null) {
            showNoBackupDialog(itemDevice)
        } else {
            if (folderListener != null) {
                // Browsing starts at the root path of the most recent backup, identified by the
                // device guid and that backup's date.
                folderListener!!.onFolderSelected(
                        itemDevice.guid, itemDevice.backupLatest!!.date, "/",
                        itemDevice.name)
            }
        }
    }

    /**
     * Long press only reacts for devices without a backup; for the others it does nothing.
     */
    override fun onItemLongClick(view: View, groupPosition: Int, childPosition: Int) {
        val item = groupAdapter!!.getChild(groupPosition, childPosition)
        val itemDevice = item.value as Device
        if (itemDevice.backupLatest == null) {
            showNoBackupDialog(itemDevice)
        }
    }

    /**
     * Turns off predictive item animations for the list; the fragment pairs this with a custom
     * item animator whose change animations are disabled.
     */
    inner class CustomLayoutManager(context: Context) : LinearLayoutManager(context) {
        override fun supportsPredictiveItemAnimations(): Boolean {
            return false
        }
    }

    companion object {
        /**
         * The fully qualified class name serves as the analytics tag passed in onRefresh; tag
         * returns the same value.
         */
        val TAG: String = DevicesFragment::class.java.canonicalName!!
        val tag: String
            get() = TAG
    }
}
