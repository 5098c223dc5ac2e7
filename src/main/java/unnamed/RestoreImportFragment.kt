/*
 * Runs the import screen, where the user picks a backed-up device and one of its snapshots, waits
 * for that snapshot's tree to load, then chooses categories (photos, videos, contacts, messages,
 * calendars) and starts or cancels the foreground import service. The selection is kept in the
 * shared BackupTreeLoader, and the running state comes from ImportStatus. Each toggle may first
 * ask for a runtime permission, and the result comes back through onRequestPermissionsResult. A
 * message import first makes this app the default SMS app through the system change dialog, and
 * hands the old default back on finish or cancel. Local broadcasts from the service return the
 * screen to idle.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Telephony
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.aldedor.android.KeepitApplication
import com.aldedor.android.R
import com.aldedor.android.objectstore.restore.ForegroundImportService
import com.aldedor.android.objectstore.restore.ImportReceiver

import io.realm.Realm

/**
 * Implements both dialog listener interfaces so the device picker and the snapshot dialog, shown
 * with this fragment as their target, can hand the chosen item back to it.
 */
class RestoreImportFragment : BaseFragment(), DevicePickerDialog.DeviceSelectionListener, SnapshotsDialog.SnapshotSelectionListener {
    
    /**
     * Created on the first onResume and kept after unregistering, so later resumes register the
     * same instance again.
     */
    private var importReceiver: BroadcastReceiver? = null
    private lateinit var prefs: AppPreferences
    /**
     * Holds the device, the snapshot, the loaded category lists and the per-category enabled
     * flags. Toggles write them, and updateStatusTexts and restoreRunningImportState read them
     * back.
     */
    private lateinit var importHolder: BackupTreeLoader
    private lateinit var realm: Realm
    /**
     * Set when the user declines the default SMS change requested with code 1. It is read only by
     * showSmsAppMessages on resume.
     */
    private var showSetDefaultSmsMessage = false
    /**
     * Set when the code 0 request returns OK but the saved package is still not the default, so a
     * reset message is shown on resume.
     */
    private var showResetDefaultSmsMessage = false
    /**
     * Runtime permission request codes. onRequestPermissionsResult maps each one back to a single
     * category, and they differ from the codes 0, 1 and 2 used for activity results and dialog
     * targets.
     */
    private val photosRequestCode = 191
    private val videosRequestCode = 192
    private val contactsRequestCode = 193
    private val messagesRequestCode = 194
    private val calendarsRequestCode = 195
    
    override fun getTitle(): Int =
        R.string.import_title

    override fun onDeviceSelected(device: Device) {
        selectDevice(device)
    }

    /**
     * A null snapshot leaves the current selection and the loaded tree as they are.
     */
    override fun onSnapshotSelected(snapshot: BackupRecord?) {
        if (snapshot != null) {
            selectSnapshot(snapshot)
        }
    }

    /**
     * Handles the two default SMS app changes: code 0 hands the default back after an import, and
     * code 1 makes this app the default before one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                // Even after OK, the default may still differ from the saved package. For example,
                // if "a.b" was saved and the default is still another package, the reset flag is
                // set and restoreDefaultSmsApp asks again.
                if (prefs.defaultSmsApp != SmsMmsBackup.getDefaultSmsPackage()) {
                    if (prefs.defaultSmsApp.length != 0) {
                        showResetDefaultSmsMessage = true
                        restoreDefaultSmsApp()
                    }
                }
            } else {
                // The early return skips the super call for a refused code 0 request.
                showResetDefaultSmsMessage = false
                return
            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The import starts only after the system confirms the new default SMS app, so
                // messages can be written.
                startImport()
            }
            // Any result other than OK, including a cancel, sets the flag, and onResume then shows
            // the "set default" message.
            showSetDefaultSmsMessage = resultCode != Activity.RESULT_OK
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // context!! throws if the fragment is not attached when the view is created.
        prefs = AppPreferences.getInstance(context!!)
        // The loader comes from getInstance, so device, snapshot and selection outlive this
        // fragment. restoreRunningImportState depends on that.
        importHolder = BackupTreeLoader.getInstance(context)
        val config = KeepitBaseApplication.createRealmConfiguration()
        // Each view gets its own Realm instance, which onDestroyView closes.
        realm = Realm.getInstance(config)
        return inflater.inflate(R.layout.fragment_import, container, false) as ViewGroup
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A running import reads its selection from the shared loader, and the next view shows it
        // again, so it is kept while the import runs.
        if (!ImportStatus.isImporting) resetImportState()
        // Closed after resetImportState, matching the one getInstance call in onCreateView.
        realm.close()
    }

    override fun onPause() {
        super.onPause()
        // While paused, finish and cancel broadcasts do not reach the screen. onResume re-syncs
        // the screen from ImportStatus and the loader.
        unregisterImportReceiver()
    }

    /**
     * First decides whether the request was granted, then either enables the category or unchecks
     * its switch.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        var permissionGranted = false
        when {
            // For single-permission requests only the first entry counts, and an empty result
            // array counts as denied.
            requestCode == photosRequestCode -> permissionGranted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            requestCode == videosRequestCode -> permissionGranted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            requestCode == contactsRequestCode -> {
                // A denied result is negative, so any denial makes the sum negative
                var resultSum = 0
                for (result in grantResults) {
                    resultSum += result
                }
                // Worked case: results [0, -1] sum to -1, which is below PERMISSION_GRANTED (0),
                // so the request counts as denied. Results [0, 0] sum to 0, so it counts as
                // granted.
                permissionGranted = resultSum >= PackageManager.PERMISSION_GRANTED
            }
            requestCode == messagesRequestCode -> permissionGranted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            requestCode == calendarsRequestCode -> permissionGranted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        }
        if (permissionGranted) {
            when {
                requestCode == photosRequestCode -> enableImagesImport()
                requestCode == videosRequestCode -> enableVideosImport()
                requestCode == contactsRequestCode -> enableContactsImport()
                requestCode == messagesRequestCode -> enableMessagesImport()
                requestCode == calendarsRequestCode -> enableCalendarImport()
            }
        } else {
            // Unchecking fires the switch's listener with false. The listener turns the category
            // off in the loader, shows the "off" status and recomputes the start button.
            when {
                requestCode == photosRequestCode -> view?.findViewById<SwitchCompat>(R.id.photosSwitch)?.isChecked = false
                requestCode == videosRequestCode -> view?.findViewById<SwitchCompat>(R.id.videosSwitch)?.isChecked = false
                requestCode == contactsRequestCode -> view?.findViewById<SwitchCompat>(R.id.contactsSwitch)?.isChecked = false
                requestCode == messagesRequestCode -> view?.findViewById<SwitchCompat>(R.id.messagesSwitch)?.isChecked = false
                requestCode == calendarsRequestCode -> view?.findViewById<SwitchCompat>(R.id.calendarsSwitch)?.isChecked = false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        updateTitle()
        updateStatusTexts()
        // This runs before the receiver is registered, which also happens while an import runs,
        // so its finish or cancel still reaches this screen.
        restoreRunningImportState()
        registerImportReceiver()
        // Runs after restoreRunningImportState, so the messages appear over the restored state.
        showSmsAppMessages()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A setting can hide the import notice for good, and this check repeats on every new view.
        if (KeepitApplication.getInstance().getSettings().getHideImportNotice().isEnabled()) {
            view.findViewById<TextView>(R.id.importNoticeText)!!.visibility = View.GONE
        }
        setupImportOptions()
        // Starting state: the device and snapshot pickers are usable, the switches stay disabled
        // until a tree has loaded, and Start is shown but disabled.
        setImportControlsEnabled(true)
        setSwitchesEnabled(false)
        setupActionButtons()
        setActionButtons(false, false)
    }

    private fun setupImportOptions() {
        // The !! calls throw if a view id is missing from the layout. This runs from
        // onViewCreated, so view is set.
        view?.findViewById<TextView>(R.id.deviceName)!!.setOnClickListener { showDevicePicker() }
        view?.findViewById<LinearLayout>(R.id.snapshotSelector)!!.setOnClickListener { showSnapshotsDialog() }
        view?.findViewById<SwitchCompat>(R.id.photosSwitch)!!.setOnCheckedChangeListener { _, isChecked ->
            onPhotosToggle(isChecked)
        }
        view?.findViewById<SwitchCompat>(R.id.videosSwitch)!!.setOnCheckedChangeListener { _, isChecked ->
            onVideosToggle(isChecked)
        }
        view?.findViewById<SwitchCompat>(R.id.contactsSwitch)!!.setOnCheckedChangeListener { _, isChecked ->
            onContactsToggle(isChecked)
        }
        view?.findViewById<SwitchCompat>(R.id.messagesSwitch)!!.setOnCheckedChangeListener { _, isChecked ->
            onSmsToggle(isChecked)
        }
        view?.findViewById<SwitchCompat>(R.id.calendarsSwitch)!!.setOnCheckedChangeListener { _, isChecked ->
            onCalendarToggle(isChecked)
        }
        // The two option check boxes are always hidden on this screen.
        view?.findViewById<CheckBox>(R.id.optionCheckBox)!!.visibility = View.GONE
        view?.findViewById<CheckBox>(R.id.extraOptionCheckBox)!!.visibility = View.GONE
    }

    private fun showSnapshotsDialog() {
        // Snapshots are listed per device, so nothing opens until a device is chosen.
        if (importHolder.device == null) {
            return
        }

        val args = Bundle()
        // The dialog gets the device guid under "deviceId" and returns the chosen snapshot through
        // onSnapshotSelected.
        args.putString("deviceId", importHolder.device.guid)

        val snapshotsDialog = SnapshotsDialog()
        snapshotsDialog.arguments = args
        // Target request code 2 identifies the snapshot dialog, and 1 is given to the device
        // picker below.
        snapshotsDialog.setTargetFragment(this, 2)
        snapshotsDialog.show(fragmentManager!!, "")
    }

    private fun showDevicePicker() {
        val deviceDialog = DevicePickerDialog()
        deviceDialog.setTargetFragment(this, 1)
        deviceDialog.show(fragmentManager!!, DevicePickerDialog.TAG)
    }

    private fun setupActionButtons() {
        view?.findViewById<Button>(R.id.startButton)!!.setOnClickListener { onStartClicked() }
        view?.findViewById<Button>(R.id.cancelButton)!!.setOnClickListener { cancelImport() }
    }

    private fun registerImportReceiver() {
        // The anonymous receiver is built only once and is reused across pause and resume cycles.
        if (this.importReceiver == null) {
            this.importReceiver = object : ImportReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (intent.action == null) {
                        return
                    }

                    when (intent.action) {
                        // On cancel, only the SMS default is handed back. When the cancel came
                        // from this screen, cancelImport has already reset the buttons and
                        // controls.
                        ForegroundImportService.ACTION_IMPORT_CANCELED -> restoreDefaultSmsApp()
                        ForegroundImportService.ACTION_IMPORT_FINISH -> {
                            // Start is enabled first, and then resetSwitches unchecks the
                            // switches. Each switch that was checked fires its listener, which
                            // calls updateActionButtons, and Start ends disabled once all are off.
                            // If no switch was checked, no listener fires and Start stays enabled.
                            setActionButtons(false, true)
                            setImportControlsEnabled(true)
                            setSwitchesEnabled(true)
                            restoreDefaultSmsApp()
                            resetSwitches()
                        }
                    }
                }
            }
        }

        val intentFilter = IntentFilter()
        intentFilter.addAction(ForegroundImportService.ACTION_IMPORT_FINISH)
        intentFilter.addAction(ForegroundImportService.ACTION_IMPORT_CANCELED)
        // Registered with the local broadcast manager of the application context, so only
        // in-process broadcasts with these two actions arrive.
        LocalBroadcastManager
                .getInstance(KeepitApplication.getAppContext())
                .registerReceiver(this.importReceiver!!, intentFilter)
    }

    private fun unregisterImportReceiver() {
        // Does nothing if onResume never registered the receiver. The field is not cleared, so the
        // next register reuses it.
        if (this.importReceiver != null) {
            LocalBroadcastManager
                    .getInstance(KeepitApplication.getAppContext())
                    .unregisterReceiver(this.importReceiver!!)
        }
    }

    /**
     * Sets each category's status text from the loader's enabled flags on every resume. Only the
     * text changes, and visibility set by the enable methods is left as it is.
     */
    private fun updateStatusTexts() {
        when {
            importHolder.imagesEnabled -> view?.findViewById<TextView>(R.id.photosStatus)!!.setText(R.string.content_item_import_photos_status_on)
            else -> view?.findViewById<TextView>(R.id.photosStatus)!!.setText(R.string.content_item_import_photos_status_off)
        }

        when {
            importHolder.videosEnabled -> view?.findViewById<TextView>(R.id.videosStatus)!!.setText(R.string.content_item_import_videos_status_on)
            else -> view?.findViewById<TextView>(R.id.videosStatus)!!.setText(R.string.content_item_import_videos_status_off)
        }

        when {
            importHolder.contactsEnabled -> view?.findViewById<TextView>(R.id.contactsStatus)!!.setText(R.string.content_item_import_contacts_status_on)
            else -> view?.findViewById<TextView>(R.id.contactsStatus)!!.setText(R.string.content_item_import_contacts_status_off)
        }

        when {
            importHolder.messagesEnabled -> view?.findViewById<TextView>(R.id.messagesStatus)!!.setText(R.string.content_item_import_messages_status_on)
            else -> view?.findViewById<TextView>(R.id.messagesStatus)!!.setText(R.string.content_item_import_messages_status_off)
        }

        when {
            importHolder.calendarsEnabled -> view?.findViewById<TextView>(R.id.calendarsStatus)!!.setText(R.string.content_item_import_calendars_status_on)
            else -> view?.findViewById<TextView>(R.id.calendarsStatus)!!.setText(R.string.content_item_import_calendars_status_off)
        }
    }

    private fun cancelImport() {
        // The UI returns to idle at once without waiting for the cancel broadcast, whose handler
        // then hands back the SMS default.
        ForegroundImportService.cancelImport(KeepitApplication.getAppContext())
        setActionButtons(false, true)
        setImportControlsEnabled(true)
        setSwitchesEnabled(true)
    }

    /**
     * Both flags are checked on their own, so both messages can appear in the same resume. They
     * stay set until onActivityResult changes them.
     */
    private fun showSmsAppMessages() {
        if (showSetDefaultSmsMessage) {
            context?.let {
                NotificationReceiver.show(it.resources.getString(R.string.message_to_restore_messages_set))
            }
        }

        if (showResetDefaultSmsMessage) {
            context?.let {
                NotificationReceiver.show(it.resources.getString(R.string.message_to_restore_messages_reset))
            }
        }
    }

    private fun selectDevice(device: Device) {
        // Clears the loader's previous snapshot, flags and tree before storing the new device. The
        // snapshot labels are blanked, and the switches stay disabled until a snapshot's tree
        // loads.
        resetImportState()
        view?.findViewById<TextView>(R.id.deviceName)?.text = device.name
        importHolder.device = device
        view?.findViewById<TextView>(R.id.snapshotDate)!!.text = ""
        view?.findViewById<TextView>(R.id.snapshotTime)!!.text = ""
    }

    private fun selectSnapshot(snapshot: BackupRecord) {
        // Reset runs before setSnapshot so the old flags and tree are gone, and setSnapshot runs
        // before loadSnapshotTree because that reads snapshot.hash.
        resetImportState()
        view?.findViewById<TextView>(R.id.snapshotDate)?.text = RelativeTimeFormatter.formatParsedDate(snapshot.date)
        // The snapshot date string is parsed with the UTC format, adjusted for the time zone and
        // formatted as local date and time.
        view?.findViewById<TextView>(R.id.snapshotTime)?.text = FormatUtils.localDateTimeFormat.get().format(RelativeTimeFormatter.adjustForTimezone(FormatUtils.utcDateFormat.get().parse(snapshot.date)))
        importHolder.setSnapshot(snapshot)
        loadSnapshotTree()
    }

    // Switches back to the SMS app that was the default before the import
    private fun restoreDefaultSmsApp() {
        val defaultSmsPackage = SmsMmsBackup.getDefaultSmsPackage()
        // Acts only while the hard-coded package is the default SMS app (compared
        // case-insensitively) and onStartClicked has saved a previous default. The result returns
        // to onActivityResult with code 0.
        if (defaultSmsPackage.equals("com.aldedor.android", true)) {
            if (prefs.defaultSmsApp.length != 0) {
                val intent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, prefs.defaultSmsApp)
                startActivityForResult(intent, 0)
            }
        }
    }

    private fun onStartClicked() {
        val defaultSmsPackage = SmsMmsBackup.getDefaultSmsPackage()
        // A message import needs this app as the default SMS app. The current default is saved
        // first so restoreDefaultSmsApp can hand it back later. In every other case the import
        // starts at once.
        if ("com.aldedor.android" != defaultSmsPackage && view?.findViewById<SwitchCompat>(R.id.messagesSwitch)!!.isChecked) {
            prefs.setDefaultSmsApp(defaultSmsPackage)
            showSetDefaultSmsAppDialog()
        } else {
            startImport()
        }
    }

    private fun showSetDefaultSmsAppDialog() {
        val alertDialogFragment = AlertDialogFragment.newInstance(AlertDialogFragment.AlertType.WARNING, R.string
                .alertdialog_setkeepitmessager_title, R.string.alertdialog_setkeepitmessager_text)
        // Dismissing the warning is the only path to requestDefaultSmsApp, and so to the code 1
        // result that starts the import.
        alertDialogFragment.setDismissAction {
            alertDialogFragment.dismiss()
            requestDefaultSmsApp()
        }
        alertDialogFragment.show(fragmentManager!!, "Warning")

    }

    private fun requestDefaultSmsApp() {
        val intent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context?.packageName)
        // The request names this context's package and expects code 1 in onActivityResult. It is
        // launched through the hosting activity.
        activity?.startActivityForResult(intent, 1)
    }

    private fun enableCalendarImport() {
        // Each enable method follows the same pattern: set the loader flag, replace the status
        // text with the category's progress bar, then recompute the start button.
        importHolder.setCalendarsEnabled(true)
        view?.findViewById<TextView>(R.id.calendarsStatus)!!.visibility = View.GONE
        view?.findViewById<ProgressBar>(R.id.calendarsProgress)!!.visibility = View.VISIBLE
        updateActionButtons()
    }

    private fun enableImagesImport() {
        importHolder.setImagesEnabled(true)
        view?.findViewById<TextView>(R.id.photosStatus)!!.visibility = View.GONE
        view?.findViewById<ProgressBar>(R.id.photosProgress)!!.visibility = View.VISIBLE
        updateActionButtons()
    }

    private fun enableVideosImport() {
        importHolder.setVideosEnabled(true)
        view?.findViewById<TextView>(R.id.videosStatus)!!.visibility = View.GONE
        view?.findViewById<ProgressBar>(R.id.videosProgress)!!.visibility = View.VISIBLE
        updateActionButtons()
    }

    private fun resetImportState() {
        // The switches' checked states and status texts are left untouched, and only the loader,
        // the tree spinner and the switch enabling change.
        importHolder.reset()
        view?.findViewById<ProgressBar>(R.id.treeLoadingProgress)!!.visibility = View.GONE
        setSwitchesEnabled(false)
    }

    private fun enableContactsImport() {
        importHolder.setContactsEnabled(true)
        view?.findViewById<TextView>(R.id.contactsStatus)!!.visibility = View.GONE
        view?.findViewById<ProgressBar>(R.id.contactsProgress)!!.visibility = View.VISIBLE
        updateActionButtons()
    }

    private fun startImport() {
        // Starts the service on the application context and locks the UI into running state: only
        // Cancel is visible, and the pickers and switches are disabled.
        ForegroundImportService.startImport(KeepitApplication.getAppContext())
        setActionButtons(true, false)
        setImportControlsEnabled(false)
        setSwitchesEnabled(false)
    }

    /**
     * Disabled switches can still be checked from code, and setting checked still fires their
     * listeners.
     */
    private fun setSwitchesEnabled(enabled: Boolean) {
        view?.findViewById<SwitchCompat>(R.id.photosSwitch)?.isEnabled = enabled
        view?.findViewById<SwitchCompat>(R.id.videosSwitch)?.isEnabled = enabled
        view?.findViewById<SwitchCompat>(R.id.contactsSwitch)?.isEnabled = enabled
        view?.findViewById<SwitchCompat>(R.id.messagesSwitch)?.isEnabled = enabled
        view?.findViewById<SwitchCompat>(R.id.calendarsSwitch)?.isEnabled = enabled
    }

    private fun setImportControlsEnabled(enabled: Boolean) {
        view?.findViewById<TextView>(R.id.deviceName)?.isEnabled = enabled
        view?.findViewById<LinearLayout>(R.id.snapshotSelector)?.isEnabled = enabled
    }

    // Unchecks all switches and enables only those with something to import
    private fun resetSwitches() {
        // A switch is enabled only if the loaded tree has items in that category. For example, an
        // empty videos list leaves the videos switch disabled.
        view?.findViewById<SwitchCompat>(R.id.photosSwitch)?.isEnabled = importHolder.images.size > 0
        view?.findViewById<SwitchCompat>(R.id.photosSwitch)?.isChecked = false

        view?.findViewById<SwitchCompat>(R.id.videosSwitch)?.isEnabled = importHolder.videos.size > 0
        view?.findViewById<SwitchCompat>(R.id.videosSwitch)?.isChecked = false

        view?.findViewById<SwitchCompat>(R.id.contactsSwitch)?.isEnabled = importHolder.contacts.size > 0
        view?.findViewById<SwitchCompat>(R.id.contactsSwitch)?.isChecked = false

        view?.findViewById<SwitchCompat>(R.id.messagesSwitch)?.isEnabled = importHolder.messages.size > 0
        view?.findViewById<SwitchCompat>(R.id.messagesSwitch)?.isChecked = false

        view?.findViewById<SwitchCompat>(R.id.calendarsSwitch)?.isEnabled = importHolder.calendars.size > 0
        view?.findViewById<SwitchCompat>(R.id.calendarsSwitch)?.isChecked = false
    }

    private fun updateActionButtons() {
        // Reads the switches' checked states, not the loader flags. Any checked switch enables
        // Start, and this method never shows Cancel.
        if (!view?.findViewById<SwitchCompat>(R.id.photosSwitch)!!.isChecked
                && !view?.findViewById<SwitchCompat>(R.id.videosSwitch)!!.isChecked
                && !view?.findViewById<SwitchCompat>(R.id.contactsSwitch)!!.isChecked
                && !view?.findViewById<SwitchCompat>(R.id.messagesSwitch)!!.isChecked
                && !view?.findViewById<SwitchCompat>(R.id.calendarsSwitch)!!.isChecked) {
            setActionButtons(false, false)
        } else {
            setActionButtons(false, true)
        }
    }

    private fun onVideosToggle(isChecked: Boolean) {
        if (isChecked) {
            // Below API 23, or with the permission already held, the category is enabled at once.
            // Otherwise the switch stays checked while the request is pending, and
            // onRequestPermissionsResult decides.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasStoragePermissions()) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), videosRequestCode)
            } else {
                enableVideosImport()
            }
        } else {
            // Turning a category off restores its "off" status text, hides its spinner, clears the
            // loader flag and recomputes Start.
            view?.findViewById<TextView>(R.id.videosStatus)?.visibility = View.VISIBLE
            view?.findViewById<ProgressBar>(R.id.videosProgress)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.videosStatus)?.setText(R.string.content_item_import_videos_status_off)
            importHolder.setVideosEnabled(false)
            updateActionButtons()
        }
    }

    private fun onCalendarToggle(isChecked: Boolean) {
        if (isChecked) {
            // If either calendar permission is missing, both are requested together under
            // calendarsRequestCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && (KeepitApplication.getAppContext().checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
                            || KeepitApplication.getAppContext().checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR), calendarsRequestCode)
            } else {
                enableCalendarImport()
            }
        } else {
            view?.findViewById<TextView>(R.id.calendarsStatus)?.visibility = View.VISIBLE
            view?.findViewById<ProgressBar>(R.id.calendarsProgress)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.calendarsStatus)?.setText(R.string.content_item_import_calendars_status_off)
            importHolder.setCalendarsEnabled(false)
            updateActionButtons()
        }
    }

    private fun onContactsToggle(isChecked: Boolean) {
        if (isChecked) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && KeepitApplication.getAppContext().checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_CONTACTS), contactsRequestCode)
            } else {
                enableContactsImport()
            }
        } else {
            view?.findViewById<TextView>(R.id.contactsStatus)?.visibility = View.VISIBLE
            view?.findViewById<ProgressBar>(R.id.contactsProgress)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.contactsStatus)?.setText(R.string.content_item_import_contacts_status_off)
            importHolder.setContactsEnabled(false)
            updateActionButtons()
        }
    }

    private fun hasStoragePermissions(): Boolean {
        // Both READ and WRITE external storage must be granted for this to return true.
        val readExternalResult = ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_EXTERNAL_STORAGE)
        val writeExternalResult = ContextCompat.checkSelfPermission(context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return readExternalResult == PackageManager.PERMISSION_GRANTED && writeExternalResult == PackageManager.PERMISSION_GRANTED
    }

    private fun onPhotosToggle(isChecked: Boolean) {
        if (isChecked) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasStoragePermissions()) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), photosRequestCode)
            } else {
                enableImagesImport()
            }
        } else {
            view?.findViewById<TextView>(R.id.photosStatus)?.visibility = View.VISIBLE
            view?.findViewById<ProgressBar>(R.id.photosProgress)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.photosStatus)?.setText(R.string.content_item_import_photos_status_off)
            importHolder.setImagesEnabled(false)
            updateActionButtons()
        }
    }

    private fun onSmsToggle(isChecked: Boolean) {
        if (isChecked) {
            // Only READ_SMS is checked and requested before a message import is enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && KeepitApplication.getAppContext().checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.READ_SMS), messagesRequestCode)
            } else {
                enableMessagesImport()
            }
        } else {
            view?.findViewById<TextView>(R.id.messagesStatus)?.visibility = View.VISIBLE
            view?.findViewById<ProgressBar>(R.id.messagesProgress)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.messagesStatus)?.setText(R.string.content_item_import_messages_status_off)
            importHolder.setMessagesEnabled(false)
            updateActionButtons()
        }
    }

    private fun enableMessagesImport() {
        importHolder.setMessagesEnabled(true)
        view?.findViewById<TextView>(R.id.messagesStatus)!!.visibility = View.GONE
        view?.findViewById<ProgressBar>(R.id.messagesProgress)!!.visibility = View.VISIBLE
        updateActionButtons()
    }

    // Shows the state of an import that is already running
    private fun restoreRunningImportState() {
        // With no import running, the view keeps the idle setup from onViewCreated.
        if (!ImportStatus.isImporting) {
            return
        }
        // This reads device and snapshot from the shared loader, so both must have been set by the
        // screen that started the import.
        view?.findViewById<TextView>(R.id.deviceName)?.text = importHolder.device.name
        view?.findViewById<TextView>(R.id.snapshotDate)?.text =
                RelativeTimeFormatter.formatParsedDate(importHolder.snapshot.date)
        view?.findViewById<TextView>(R.id.snapshotTime)?.text =
                FormatUtils.localDateTimeFormat.get().format(RelativeTimeFormatter.adjustForTimezone(FormatUtils.utcDateFormat.get().parse(importHolder.snapshot.date)))
        setSwitchesEnabled(false)
        // Setting isChecked fires the toggle listeners whenever the value changes. A true value
        // runs the enable path, which calls updateActionButtons, so the setActionButtons call at
        // the end must stay last to leave only Cancel showing.
        view?.findViewById<SwitchCompat>(R.id.photosSwitch)!!.isChecked = importHolder.imagesEnabled
        view?.findViewById<SwitchCompat>(R.id.videosSwitch)!!.isChecked = importHolder.videosEnabled
        view?.findViewById<SwitchCompat>(R.id.contactsSwitch)!!.isChecked = importHolder.contactsEnabled
        view?.findViewById<SwitchCompat>(R.id.messagesSwitch)!!.isChecked = importHolder.messagesEnabled
        view?.findViewById<SwitchCompat>(R.id.calendarsSwitch)!!.isChecked = importHolder.calendarsEnabled
        setImportControlsEnabled(false)
        setActionButtons(true, false)
    }

    /**
     * With showCancel true, Cancel is shown, Start is hidden and startEnabled is ignored. With
     * false, Cancel is hidden and Start is shown; for example, (false, false) shows a disabled
     * Start.
     */
    private fun setActionButtons(showCancel: Boolean, startEnabled: Boolean) {
        when {
            showCancel -> {
                view?.findViewById<Button>(R.id.cancelButton)?.visibility = View.VISIBLE
                view?.findViewById<Button>(R.id.startButton)?.visibility = View.GONE
            }
            else -> {
                view?.findViewById<Button>(R.id.cancelButton)?.visibility = View.GONE
                view?.findViewById<Button>(R.id.startButton)?.visibility = View.VISIBLE
                view?.findViewById<Button>(R.id.startButton)?.isEnabled = startEnabled
            }
        }
    }

    private fun loadSnapshotTree() {
        // The tree spinner stays visible until onLoaded hides it. resetImportState also hides it
        // if the selection changes before then.
        view?.findViewById<ProgressBar>(R.id.treeLoadingProgress)!!.visibility = View.VISIBLE
        // The tree is loaded for the selected snapshot's hash. The switches become usable only once
        // onLoaded runs resetSwitches.
        importHolder.loadAsync(importHolder.snapshot.hash, object : BackupTreeLoader.TreeLoadListener {
            override fun onLoaded(tree: FolderNode?) {
                // If the view is gone when loading ends, the ?. calls here and in resetSwitches do
                // nothing.
                view?.findViewById<ProgressBar>(R.id.treeLoadingProgress)?.visibility = View.GONE
                // resetSwitches reads the category lists from the loader, not from the tree
                // argument.
                resetSwitches()
            }
        })
    }

    companion object {
        /**
         * The tag is the fragment's canonical class name, and the !! throws if the class has none.
         * The lowercase tag property returns the same value.
         */
        val TAG: String = RestoreImportFragment::class.java.canonicalName!!
        val tag: String
            get() = TAG
    }
}
