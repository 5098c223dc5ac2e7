/*
 * Keeps one device list per group slot. Whenever any slot is set, it rebuilds the inherited groups
 * list of header and child items.
 */
package unnamed

import android.content.Context
import androidx.core.util.Pair
import com.aldedor.android.R

/**
 * The devices in four groups, in the fixed order PC, cloud, drive and remote drive. Empty groups
 * are left out, so a group's index is the number of non-empty groups before it.
 */
class DeviceGroupAdapter(payload: Any?, private val context: Context) : ExpandableGroupAdapter() {

    /**
     * Slots 0 to 3 follow the order of GROUP_TITLES. A slot stays null until its setter is called.
     */
    private val devices = arrayOfNulls<List<Device>>(4)

    fun setPcDevices(results: List<Device>) = setDevices(0, results)

    fun setCloudDevices(results: List<Device>) = setDevices(1, results)

    fun setDriveDevices(results: List<Device>) = setDevices(2, results)

    fun setRemoteDriveDevices(results: List<Device>) = setDevices(3, results)

    fun getChild(groupPosition: Int, childPosition: Int): Entry = getEntry(groupPosition, childPosition)

    private fun setDevices(group: Int, results: List<Device>) {
        // Every group is rebuilt, not just the one that was set, so order and header ids always
        // follow the fixed slot order. Example: with only drive and remote drive set, the groups
        // sit at 0 and 1 and have header ids 2 and 3.
        devices[group] = results
        groups.clear()
        devices.forEachIndexed { index, list ->
            if (!list.isNullOrEmpty()) {
                val header = GroupItem(index.toLong(), context.getString(GROUP_TITLES[index]))
                // Child ids come from header.nextId(), one per device, in the order of the list.
                groups.add(Pair(header, list.map { ChildItem(header.nextId(), it) }))
            }
        }
    }

    companion object {
        private val GROUP_TITLES = intArrayOf(
            R.string.devices_group_pc, R.string.devices_group_cloud,
            R.string.devices_group_drive, R.string.devices_group_remote_drive)
    }
}
