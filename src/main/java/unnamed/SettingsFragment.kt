/*
 * Drives the settings screen. `onViewCreated` wires each row to a handler, and `onResume`
 * refreshes the backup description and the passcode switch from `AppPreferences`. Backup size
 * comes from a local Realm lookup, and storage quota comes from a cached value followed by a
 * network fetch; pull-to-refresh reruns both. The Realm instance is opened in `onCreateView` and
 * closed in `onDestroyView`, so any query must run between those two calls. Backup and restore
 * settings open as fragments on the back stack, and passcode settings open as a separate activity.
 */
package unnamed

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.VolleyError
import com.aldedor.android.KeepitApplication
import com.aldedor.android.R
import com.aldedor.android.activity.DevSettingsActivity
import com.aldedor.android.activity.PassCodeLockSettingsActivity
import io.realm.Realm

class SettingsFragment : BaseFragment() {
    companion object {
        val logTag: String = SettingsFragment::class.java.canonicalName!!
        val tag: String
            get() = logTag
    }
    
    /**
     * Counts taps on the version text and is reset to 0 on every `onResume`.
     */
    private var clickCount = 0
    private val prefs: AppPreferences by lazy { AppPreferences.getInstance(KeepitApplication.getAppContext()) }
    private lateinit var realm: Realm

    override fun getTitle() = R.string.settings_title

    // launched when the user is changing what to back up
    private fun openBackupSettings() {
        // Replaces whatever is in `content_frame` and records the transaction under the fragment's
        // tag, so Back returns to this settings screen.
        activity!!.supportFragmentManager.beginTransaction().run {
            replace(R.id.content_frame, BackupSettingsFragment(), BackupSettingsFragment.tag)
            addToBackStack(BackupSettingsFragment.tag)
            commit()
        }
    }

    private fun openRestoreImport() {
        activity!!.supportFragmentManager.beginTransaction().run {
            replace(R.id.content_frame, RestoreImportFragment(), RestoreImportFragment.tag)
            addToBackStack(RestoreImportFragment.tag)
            commit()
        }
    }

    // update menu item of backup description to show enabled backup data types
    // backup data types are read from AppPreferences
    // @see AppPreferences
    private fun updateBackupDescription() {
        if (!prefs.hasAnyBackupEnabled()) {
            view?.findViewById<TextView>(R.id.backupDescription)?.text = getString(R.string.settings_backup_description_disabled)
        } else {
            // Each enabled type appends its title plus ", ", and the last two characters are cut
            // off afterwards. For example, photos and contacts give "Photos, Contacts, ", which is
            // trimmed to "Photos, Contacts".
            val updatedText = StringBuilder()

            if (prefs.isBackupPhotos) {
                updatedText.append(getString(R.string.content_item_photos_title)).append(", ")
            }
            if (prefs.isBackupVideos) {
                updatedText.append(getString(R.string.content_item_videos_title)).append(", ")
            }
            if (prefs.isBackupContacts) {
                updatedText.append(getString(R.string.content_item_contacts_title)).append(", ")
            }
            if (prefs.isBackupMessages) {
                updatedText.append(getString(R.string.content_item_messages_title)).append(", ")
            }
            if (prefs.isBackupCalendars) {
                updatedText.append(getString(R.string.content_item_calendars_title)).append(", ")
            }

            view?.findViewById<TextView>(R.id.backupDescription)?.text = updatedText.substring(0,updatedText.length-2)
        }
    }

    private fun updateStorageInfo() {
        // Shows the quota cached by the network manager right away, before the fetch below
        // replaces it.
        val usedStorage = requireView().findViewById<TextView>(R.id.usedStorage)
        usedStorage.text = FormatUtils.formatFileSize(KeepitApplication.getAppContext(),
            KeepitApplication.getInstance().networkManager.getResources()?.quota)

        KeepitApplication.getInstance().networkManager.fetchResourcesById(
            object : ResponseCallback<KeepitResources?> {
                // Both callbacks look views up through the fragment's nullable `view`, because the
                // response may arrive after the view is gone. Both also stop the pull-to-refresh
                // spinner.
                override fun onError(volleyError: VolleyError) {
                    Log.e(logTag, "Couldn't get keepit resources!", volleyError)
                    val swipeContainer: SwipeRefreshLayout? = this@SettingsFragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
                    swipeContainer?.isRefreshing = false
                }

                override fun onResponse(keepitResources: KeepitResources?) {
                    val swipeContainer: SwipeRefreshLayout? = this@SettingsFragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
                    swipeContainer?.isRefreshing = false

                    val usedStorage = this@SettingsFragment.view?.findViewById<TextView>(R.id.usedStorage)
                    usedStorage?.text = FormatUtils.formatFileSize(KeepitApplication.getAppContext(),
                        keepitResources?.quota
                    )
                }
            }, tag)
    }

    // gets size of data backed up from local storage
    private fun updateBackupSize() {
        // Reads the first stored `Device` whose guid matches this install's device id. If there is
        // none, or it has no latest backup, the size passed on is null.
        val device = realm.where(Device::class.java)
            .equalTo("guid", prefs.getDeviceId())
            .findFirst()
        val backupSize: TextView = requireView().findViewById<TextView>(R.id.backupSize)
        backupSize.text = FormatUtils.formatFileSize(
            KeepitApplication.getAppContext(),
            device?.backupLatest?.size)

        // Chains the remote quota refresh after the local size, so one refresh updates both
        // figures.
        updateStorageInfo()
    }

    private fun onPullRefresh() {
        updateBackupSize()
    }

    private fun onVersionTapped() {
        // The developer settings open only on exactly the tenth tap. Taps 11 and later do nothing
        // until `onResume` resets the count.
        clickCount++
        if (clickCount==10) {
            with (Intent(activity, DevSettingsActivity::class.java)) {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(this)
            }
        }
    }

    private fun onBackupSettingsClick(view: View) {
        openBackupSettings()
    }

    private fun onRestoreImportClick(view: View) {
        openRestoreImport()
    }

    private fun openPassCodeSettings() {
        activity!!.startActivity(Intent(activity, PassCodeLockSettingsActivity::class.java))
    }

    private fun onPassCodeClick(view: View) {
        openPassCodeSettings()
    }

    private fun onTermsOfServiceClick(view: View) {
        LegalLinks.openTermsOfService(requireActivity())
    }

    private fun onPrivacyPolicyClick(view: View) {
        LegalLinks.openPrivacyPolicy(requireActivity())
    }

    private fun onVersionClick(view: View) {
        onVersionTapped()
    }

    private fun createPasscodeListener() = CompoundButton.OnCheckedChangeListener { btn, isChecked -> onPasscodeToggled(btn, isChecked) }

    private fun onPasscodeToggled(button: CompoundButton, toChecked: Boolean) {
        // An empty stored passcode means the lock is off.
        val hasPasscode = prefs.passcodeLock.isNotEmpty()

        // Setting `isChecked` in `onResume` also fires this listener. When the switch already
        // matches the stored state, this early return keeps that from launching the passcode
        // activity again.
        if (hasPasscode == toChecked) {
            return
        }

        val intent = Intent(activity, PassCodeLockSettingsActivity::class.java).apply {
            // The action tells `PassCodeLockSettingsActivity` whether to set up or remove the
            // passcode. The switch itself is brought back in line with prefs on the next
            // `onResume`.
            action = if (toChecked) "ACTION_ENABLE_PASSCODE" else "ACTION_DISABLE_PASSCODE"
        }
        activity!!.startActivity(intent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Opened here so that `updateBackupSize`, called from `onViewCreated`, has a Realm to
        // query.
        realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration())

        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels requests filed under this fragment's log tag before the Realm is closed.
        KeepitApplication.getInstance().cancelPending(logTag)
        realm.close()
    }

    override fun onResume() {
        super.onResume()
        updateTitle()
        updateBackupDescription()

        clickCount = 0
        val passcodeToggleButton = requireView().findViewById<SwitchCompat>(R.id.passcodeSwitch)
        // Re-syncs the switch with the stored passcode, which the passcode activity may have
        // changed while this screen was paused.
        passcodeToggleButton.isChecked = prefs.passcodeLock.isNotEmpty()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setColorSchemeColors(
            FormatUtils.getColor(R.color.white))
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setProgressBackgroundColorSchemeColor(
            FormatUtils.getColor(R.color.green))
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setOnRefreshListener {
            onPullRefresh()
        }

        // Runs once when the view is created. After that, the figures are refreshed only by
        // pulling down.
        updateBackupSize()
        requireView().findViewById<ConstraintLayout>(R.id.backupSettingsItem).setOnClickListener(::onBackupSettingsClick)
        requireView().findViewById<ConstraintLayout>(R.id.restoreImportItem).setOnClickListener(::onRestoreImportClick)
        requireView().findViewById<ConstraintLayout>(R.id.passcodeItem).setOnClickListener(::onPassCodeClick)
        // Toggling the switch goes through `onPasscodeToggled`, while tapping the row opens the
        // passcode settings directly.
        requireView().findViewById<SwitchCompat>(R.id.passcodeSwitch).
            setOnCheckedChangeListener(createPasscodeListener())

        requireView().findViewById<ConstraintLayout>(R.id.termsOfServiceItem).setOnClickListener(::onTermsOfServiceClick)
        requireView().findViewById<ConstraintLayout>(R.id.privacyPolicyItem).setOnClickListener(::onPrivacyPolicyClick)
        requireView().findViewById<TextView>(R.id.versionText).text = "1.15.9"
        requireView().findViewById<TextView>(R.id.versionText).setOnClickListener(::onVersionClick)
    }
}
