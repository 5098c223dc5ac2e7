/*
 * A dialog fragment that loads Android and iOS devices with at least one backup from Realm, lists
 * them and passes the tapped device to its target fragment before dismissing itself. onAttach
 * takes the target fragment as the listener, and onViewCreated fills the title and the list. View
 * lookups are cached by id until onDestroyView clears the cache. The devices are detached copies,
 * so the list stays readable after the Realm instance closes.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.fragment.app.DialogFragment
import com.aldedor.android.R
import io.realm.Realm
import java.io.Serializable

class DevicePickerDialog : DialogFragment() {

  interface DeviceSelectionListener : Serializable {
    fun onDeviceSelected(device: Device)
  }

  private val cachedViews = mutableMapOf<Int, View>()

  private var devices: List<Device?>? = null

  private var listener: DeviceSelectionListener? = null

  /**
   * The position indexes the same list handed to the adapter; a null entry does nothing and the
   * dialog stays open.
   */
  private fun selectDevice(position: Int) {
    devices?.get(position)?.let {
      listener?.onDeviceSelected(it)
      dismiss()
    }
  }

  private fun @receiver:IdRes Int.asTextView(): TextView? = getCachedView<TextView>(this)

  private fun @receiver:IdRes Int.asListView(): ListView? = getCachedView<ListView>(this)

  private fun clearCachedViews() = cachedViews.clear()

  @Suppress("UNCHECKED_CAST")
  private fun <T : View> getCachedView(@IdRes id: Int): T? {
    val cachedView = cachedViews[id]
    return if (cachedView != null) cachedView as T? else view?.findViewById<T?>(id)?.also {
      cachedViews[id] = it
    }
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The cast throws if the target fragment does not implement the listener. With no target, a
    // selection only dismisses the dialog.
    listener = targetFragment as DeviceSelectionListener?
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View = inflater.inflate(R.layout.devices_dialog_layout, container, false) as ViewGroup

  override fun onDestroyView() {
    super.onDestroyView()
    // Without this, a recreated view would get stale views from the destroyed hierarchy.
    clearCachedViews()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Removes the last character of the string resource.
    R.id.dialogTitle.asTextView()!!.text = getText(R.string.select_phone_title).dropLast(1)
    Realm.getInstance(KeepitBaseApplication.createRealmConfiguration()).use {
      // Android and iOS devices that have at least one backup, sorted by name
      devices = it.copyFromRealm(
        it.where(Device::class.java)
          .beginGroup()
          .equalTo("subType", Platform.ANDROID.value)
          .or()
          .equalTo("subType", Platform.IOS.value)
          .endGroup()
          .isNotEmpty("backups")
          .sort("name")
          .findAll()
      )
      val adapter = ImportDeviceAdapter(activity, devices)
      @IdRes val listId = R.id.deviceList
      listId.asListView()!!.adapter = adapter
      // This second lookup of the same id is served from the cache.
      listId.asListView()!!.onItemClickListener =
        AdapterView.OnItemClickListener { _, _, position, _ -> selectDevice(position) }
    }
  }

  companion object {
    val TAG: String = DevicePickerDialog::class.java.canonicalName!!
  }
}
