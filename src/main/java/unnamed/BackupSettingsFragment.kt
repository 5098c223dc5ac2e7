/*
 * Shows the backup settings screen: one switch per content kind (photos, videos, contacts,
 * messages, calendars) plus Wi-Fi-only and charge-only switches, each mirrored into
 * AppPreferences. Turning a kind on first checks its runtime read permission; once it is granted,
 * the matching enable method stores the flag and schedules that kind's backup, and scheduleBackup
 * restarts the whole backup after a three-second delay. Progress reaches the screen two ways:
 * refreshProgress counts Realm BackupItem rows on resume while a BackupWorker runs, and a local
 * broadcast receiver moves the per-kind progress bars as reports arrive. Both write the same
 * uploaded/pending counters. A STATUS broadcast or an idle worker hands everything to
 * resetProgress, which puts the status texts back in place of the bars.
 */
package unnamed

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.aldedor.android.KeepitApplication
import com.aldedor.android.R
import com.aldedor.android.objectstore.backup.BackupProgressReceiver

import io.realm.Realm

import java.util.Timer
import java.util.TimerTask

class BackupSettingsFragment : BaseFragment() {
    companion object {
        /**
         * The canonical name is non-null for any named top-level class, so the !! cannot throw
         * here; tag hands out this name.
         */
        private val className: String = BackupSettingsFragment::class.java.canonicalName!!
        val tag: String
            get() = className
    }

    /**
     * Returns a string resource id, not the text itself.
     */
    override fun getTitle(): Int =
        R.string.settings_backup_title

    /**
     * Each switch has its own request code so onRequestPermissionsResult knows which kind asked.
     * Photos and videos both ask for READ_EXTERNAL_STORAGE, but a grant enables only the one whose
     * code came back.
     */
    private val photosRequestCode = 200
    private val videosRequestCode = 201
    private val contactsRequestCode = 202
    private val messagesRequestCode = 203
    private val calendarRequestCode = 204


    /**
     * Uploaded/pending pairs per kind, written by the receiver and by refreshProgress. The value
     * -1 means no count is known; resetProgress restores it. Bars are shown by refreshProgress
     * only when pending is above zero, so -1 and 0 both leave the status text in place.
     */
    private var uploadedImages = -1
    private var pendingImages = -1
    private var uploadedVideos = -1
    private var pendingVideos = -1
    private var uploadedContacts = -1
    private var pendingContacts = -1
    private var uploadedMessages = -1
    private var pendingMessages = -1
    private var uploadedCalendars = -1
    private var pendingCalendars = -1
    /**
     * The delayed start that has not yet run. scheduleBackup cancels it before setting a new one,
     * so only the latest change starts a backup.
     */
    private var backupTask: TimerTask? = null
    /**
     * Assigned in registerProgressReceiver, called from onCreateView, and read in onDestroyView to
     * unregister the same object.
     */
    private lateinit var backupProgressReceiver: BackupProgressReceiver

    /**
     * Lazy because requireContext throws until the fragment is attached; the first read happens in
     * onViewCreated, when a context exists.
     */
    private val prefs: AppPreferences by lazy {
        AppPreferences.getInstance(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Registered here and unregistered in onDestroyView. The receiver calls requireView(), so
        // it lives exactly as long as the view.
        registerProgressReceiver()
        return inflater.inflate(R.layout.fragment_backup_settings, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters the receiver built for this view, so no progress update reaches a fragment
        // whose view is gone.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(backupProgressReceiver)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Android hands back empty arrays when the permission dialog is interrupted; returning
        // keeps grantResults[0] from being read out of range. Every request here asks for exactly
        // one permission, so index 0 is the only result.
        if (permissions.isEmpty()) return
        // Only a grant acts. A denial stores nothing, so the preference stays false and the next
        // onResume copies that false back into the switch.
        if (requestCode == photosRequestCode) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                enablePhotos()
            }
        } else if (requestCode == videosRequestCode) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                enableVideos()
            }
        } else if (requestCode == contactsRequestCode) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                enableContacts()
            }
        } else if (requestCode == messagesRequestCode) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                enableMessages()
            }
        } else if (requestCode == calendarRequestCode) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                enableCalendars()
            }
        }
    }

    override fun onResume() {
        // Preferences are copied into the content switches on every resume, so a change made while
        // the screen was away, such as a denied permission, shows up here.
        super.onResume()
        // A change of checked state fires the listener set in onViewCreated with a value equal to
        // the preference. That takes the matching branch in the set...Enabled method, which only
        // updates the status text and schedules nothing.
        requireView().findViewById<SwitchCompat>(R.id.content_item_photos_switch).isChecked = prefs.isBackupPhotos
        requireView().findViewById<SwitchCompat>(R.id.content_item_videos_switch).isChecked = prefs.isBackupVideos
        requireView().findViewById<SwitchCompat>(R.id.content_item_contacts_switch).isChecked = prefs.isBackupContacts
        requireView().findViewById<SwitchCompat>(R.id.content_item_messages_switch).isChecked = prefs.isBackupMessages
        requireView().findViewById<SwitchCompat>(R.id.content_item_calendars_switch).isChecked = prefs.isBackupCalendars
        // Runs after the switches are set, so a running backup can swap status texts for progress
        // bars.
        refreshProgress()
        updateTitle()
    }

    /**
     * Listeners are attached before the Wi-Fi-only and charge-only switches get their stored
     * values. Restoring such a switch calls its setter with a value equal to the preference, which
     * returns early, so no restart is triggered. The content switches get their values in onResume
     * instead.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<SwitchCompat>(R.id.content_item_photos_switch)
            .setOnCheckedChangeListener { _, isChecked -> setPhotosEnabled(isChecked) }
        requireView().findViewById<SwitchCompat>(R.id.content_item_videos_switch)
            .setOnCheckedChangeListener { _, isChecked -> setVideosEnabled(isChecked) }
        requireView().findViewById<SwitchCompat>(R.id.content_item_contacts_switch)
            .setOnCheckedChangeListener { _, isChecked -> setContactsEnabled(isChecked) }
        requireView().findViewById<SwitchCompat>(R.id.content_item_messages_switch)
            .setOnCheckedChangeListener { _, isChecked -> setMessagesEnabled(isChecked) }
        requireView().findViewById<SwitchCompat>(R.id.content_item_calendars_switch)
            .setOnCheckedChangeListener { _, isChecked -> setCalendarsEnabled(isChecked) }
        requireView().findViewById<SwitchCompat>(R.id.backup_wifi_only_switch)
            .setOnCheckedChangeListener { _, isChecked -> setWifiOnlyEnabled(isChecked) }
        requireView().findViewById<SwitchCompat>(R.id.backup_wifi_only_switch).isChecked = prefs.isWifiOnly
        requireView().findViewById<SwitchCompat>(R.id.backup_charge_only_switch)
            .setOnCheckedChangeListener { _, isChecked -> setChargeOnlyEnabled(isChecked) }
        requireView().findViewById<SwitchCompat>(R.id.backup_charge_only_switch).isChecked = prefs.isChargeOnly
    }

    /**
     * Reached only once READ_EXTERNAL_STORAGE is held, either directly from setPhotosEnabled or
     * from a granted request. The flag is stored before scheduleBackup, so the delayed task's
     * hasAnyBackupEnabled check already counts photos.
     */
    private fun enablePhotos() {
        prefs.isBackupPhotos = true
        requireView().findViewById<TextView>(R.id.content_item_photos_status)
            .setText(R.string.content_item_photos_status_on)
        BackupScheduler.getInstance(KeepitApplication.getAppContext()).schedulePhotosBackup(
            KeepitApplication.getAppContext()
        )
        scheduleBackup()
    }

    /**
     * Three cases. When the switch matches the preference, only the status text is set. Turning on
     * goes through the permission check. Turning off hides the bar, shows the "off" text, clears
     * the flag, cancels the photo backup and restarts the backup without photos.
     */
    private fun setPhotosEnabled(enabled: Boolean) {
        if (enabled == prefs.isBackupPhotos) {
            requireView().findViewById<TextView>(R.id.content_item_photos_status)
                .setText(if (enabled) R.string.content_item_photos_status_on else R.string.content_item_photos_status_off)
        } else {
            if (enabled) {
                // Below API 23, permissions are granted at install time and checkSelfPermission
                // does not exist, so the check is skipped and photos are enabled at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && KeepitApplication.getAppContext()
                        .checkSelfPermission(
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Nothing is stored while the dialog is open; the preference only turns true
                    // in enablePhotos after a grant.
                    requestPermissions(
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        photosRequestCode
                    )
                } else {
                    enablePhotos()
                }
            } else {
                // The bar may be visible from a running backup; hiding it and showing the status
                // text mirrors what resetProgress does for this one kind.
                requireView().findViewById<ProgressBar>(R.id.content_item_photos_progress).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.content_item_photos_status).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.content_item_photos_status)
                    .setText(R.string.content_item_photos_status_off)
                prefs.isBackupPhotos = false
                BackupScheduler.getInstance(KeepitApplication.getAppContext())
                    .cancelPhotosBackup()
                // The restart reads the preferences when it runs, and photos are already false at
                // that point.
                scheduleBackup()
            }
        }
    }

    /**
     * Same sequence as enablePhotos for videos: the flag is stored first, then the kind is
     * scheduled, then the delayed restart is set.
     */
    private fun enableVideos() {
        prefs.isBackupVideos = true
        requireView().findViewById<TextView>(R.id.content_item_videos_status)
            .setText(R.string.content_item_videos_status_on)
        BackupScheduler.getInstance(KeepitApplication.getAppContext()).scheduleVideosBackup(
            KeepitApplication.getAppContext()
        )
        scheduleBackup()
    }

    /**
     * Mirrors setPhotosEnabled with the video views, flag and scheduler calls, and asks for the
     * same storage permission under the video request code.
     */
    private fun setVideosEnabled(enabled: Boolean) {
        if (enabled == prefs.isBackupVideos) {
            requireView().findViewById<TextView>(R.id.content_item_videos_status)
                .setText(if (enabled) R.string.content_item_videos_status_on else R.string.content_item_videos_status_off)
        } else {
            if (enabled) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && KeepitApplication.getAppContext()
                        .checkSelfPermission(
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        videosRequestCode
                    )
                } else {
                    enableVideos()
                }
            } else {
                requireView().findViewById<ProgressBar>(R.id.content_item_videos_progress).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.content_item_videos_status).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.content_item_videos_status)
                    .setText(R.string.content_item_videos_status_off)
                prefs.isBackupVideos = false
                BackupScheduler.getInstance(KeepitApplication.getAppContext()).cancelVideosBackup()
                scheduleBackup()
            }
        }
    }

    /**
     * Reached only with READ_CONTACTS held. It stores the flag, shows "on", schedules the contacts
     * backup and sets the delayed restart.
     */
    private fun enableContacts() {
        prefs.isBackupContacts = true
        requireView().findViewById<TextView>(R.id.content_item_contacts_status)
            .setText(R.string.content_item_contacts_status_on)
        BackupScheduler.getInstance(KeepitApplication.getAppContext())
            .scheduleContactsBackup(KeepitApplication.getAppContext())
        scheduleBackup()
    }

    /**
     * Same three cases as setPhotosEnabled, except that the restart call sits after the on/off
     * branches and so runs in every case where the value changed.
     */
    private fun setContactsEnabled(enabled: Boolean) {
        if (enabled == prefs.isBackupContacts) {
            requireView().findViewById<TextView>(R.id.content_item_contacts_status)
                .setText(if (enabled) R.string.content_item_contacts_status_on else R.string.content_item_contacts_status_off)
        } else {
            if (enabled) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && KeepitApplication.getAppContext()
                        .checkSelfPermission(
                            Manifest.permission.READ_CONTACTS
                        ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // After this request, scheduleBackup below still runs while contacts are off.
                    // A later grant calls enableContacts, whose own scheduleBackup cancels that
                    // pending task if it has not fired yet.
                    requestPermissions(
                        arrayOf(Manifest.permission.READ_CONTACTS),
                        contactsRequestCode
                    )
                } else {
                    // enableContacts already sets a delayed start; the call after this branch
                    // cancels it and sets another, so one start still fires, three seconds after
                    // the second call.
                    enableContacts()
                }
            } else {
                requireView().findViewById<ProgressBar>(R.id.content_item_contacts_progress).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.content_item_contacts_status).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.content_item_contacts_status)
                    .setText(R.string.content_item_contacts_status_off)
                prefs.isBackupContacts = false
                BackupScheduler.getInstance(KeepitApplication.getAppContext()).cancelContactsBackup()
            }
            // Runs for on, off and pending-permission alike, restarting with whatever the
            // preferences hold three seconds later.
            scheduleBackup()
        }
    }

    /**
     * Reached only with READ_SMS held; same order as the other enable methods, with the flag
     * stored before the restart.
     */
    private fun enableMessages() {
        prefs.isBackupMessages = true
        requireView().findViewById<TextView>(R.id.content_item_messages_status)
            .setText(R.string.content_item_messages_status_on)
        BackupScheduler.getInstance(KeepitApplication.getAppContext()).scheduleMessagesBackup(
            KeepitApplication.getAppContext()
        )
        scheduleBackup()
    }

    /**
     * Same structure as setContactsEnabled, with the restart after the on/off branches, using
     * READ_SMS and the message views and scheduler calls.
     */
    private fun setMessagesEnabled(enabled: Boolean) {
        if (enabled == prefs.isBackupMessages) {
            requireView().findViewById<TextView>(R.id.content_item_messages_status)
                .setText(if (enabled) R.string.content_item_messages_status_on else R.string.content_item_messages_status_off)
        } else {
            if (enabled) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && KeepitApplication.getAppContext()
                        .checkSelfPermission(
                            Manifest.permission.READ_SMS
                        ) != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(
                        arrayOf(Manifest.permission.READ_SMS),
                        messagesRequestCode
                    )
                } else {
                    enableMessages()
                }
            } else {
                requireView().findViewById<ProgressBar>(R.id.content_item_messages_progress).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.content_item_messages_status).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.content_item_messages_status)
                    .setText(R.string.content_item_messages_status_off)
                prefs.isBackupMessages = false
                BackupScheduler.getInstance(KeepitApplication.getAppContext()).cancelMessagesBackup()
            }
            scheduleBackup()
        }
    }

    /**
     * Reached only with READ_CALENDAR held; same order as the other enable methods.
     */
    private fun enableCalendars() {
        prefs.isBackupCalendars = true
        requireView().findViewById<TextView>(R.id.content_item_calendars_status)
            .setText(R.string.content_item_calendars_status_on)
        BackupScheduler.getInstance(KeepitApplication.getAppContext()).scheduleCalendarsBackup(
            KeepitApplication.getAppContext()
        )
        scheduleBackup()
    }

    /**
     * Same structure as setContactsEnabled for calendars, with READ_CALENDAR and the calendar
     * views.
     */
    private fun setCalendarsEnabled(enabled: Boolean) {
        if (enabled == prefs.isBackupCalendars) {
            requireView().findViewById<TextView>(R.id.content_item_calendars_status)
                .setText(if (enabled) R.string.content_item_calendars_status_on else R.string.content_item_calendars_status_off)
        } else {
            if (enabled) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && KeepitApplication.getAppContext()
                        .checkSelfPermission(
                            Manifest.permission.READ_CALENDAR
                        ) != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(
                        arrayOf(Manifest.permission.READ_CALENDAR),
                        calendarRequestCode
                    )
                } else {
                    enableCalendars()
                }
            } else {
                requireView().findViewById<ProgressBar>(R.id.content_item_calendars_progress).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.content_item_calendars_status)
                    .setVisibility(View.VISIBLE)
                requireView().findViewById<TextView>(R.id.content_item_calendars_status)
                    .setText(R.string.content_item_calendars_status_off)
                prefs.isBackupCalendars = false
                BackupScheduler.getInstance(KeepitApplication.getAppContext())
                    .cancelCalendarsBackup()
            }
            scheduleBackup()
        }
    }

    /**
     * Returning on an unchanged value avoids a restart when the switch is only being restored from
     * preferences; a real change is stored and the backup is restarted.
     */
    private fun setWifiOnlyEnabled(enabled: Boolean) {
        if (prefs.isWifiOnly == enabled) {
            return
        }
        prefs.isWifiOnly = enabled
        scheduleBackup()
    }

    /**
     * Same pattern as setWifiOnlyEnabled for the charge-only condition.
     */
    private fun setChargeOnlyEnabled(enabled: Boolean) {
        if (prefs.isChargeOnly == enabled) {
            return
        }
        prefs.isChargeOnly = enabled
        scheduleBackup()
    }

    // Restarts the backup a few seconds after a setting changed; a newer change replaces the pending task.
    private fun scheduleBackup() {
        // Called before the pending task is replaced, on every settings change, whether or not any
        // kind is still enabled.
        BackupAlarms.reset(KeepitApplication.getAppContext())
        // Cancelling a task that has already run or been cancelled has no effect, so the first
        // call, with a null task, and repeated calls are both fine.
        backupTask?.cancel()
        // Each call creates its own Timer, and so its own background thread; the false argument
        // makes it a non-daemon thread.
        val timer = Timer("StartBackup", false)
        val scheduleTask = object : TimerTask() {
            // Runs on the Timer thread three seconds after the last change and reads the
            // preferences at that moment. For example, if photos go on and videos go off two
            // seconds apart, the first task is cancelled and a single start fires three seconds
            // after the videos change, seeing both.
            override fun run() {
                if (prefs.hasAnyBackupEnabled()) {
                    BackupStarter.prepare(KeepitApplication.getAppContext())
                    BackupStarter.start(KeepitApplication.getAppContext())
                } else {
                    // With every kind off, no backup is started. The device instead reports itself
                    // idle with a termination code, and the STATUS broadcast below clears the bars
                    // on this screen.
                    KeepitApplication.getInstance().getNetworkManager().sendDeviceStatus(
                        SyncState.IDLE,
                        BackupTermination.E_TERM,
                        null
                    )
                    // The progress views go back to their status texts, as at the end of a run.
                    LocalBroadcastManager.getInstance(KeepitApplication.getAppContext())
                        .sendBroadcast(Intent("com.aldedor.android.backup.receiver.BACKUP_PROGRESS_STATUS"))
                }
            }
        }
        // The delay is in milliseconds; the task runs once.
        timer.schedule(scheduleTask, 3000L)
        // Stored after scheduling so the next scheduleBackup call can cancel it.
        backupTask = scheduleTask
    }

    private fun registerProgressReceiver() {
        // LocalBroadcastManager delivers on the main thread, so the view and counter updates here
        // need no thread switch.
        backupProgressReceiver = object : BackupProgressReceiver() {
            public override fun onReceive(context: Context, intent: Intent?) {
                var viewId = 0
                // Missing extras, or a null intent, read as 0.
                val progress: Int = intent?.getIntExtra("progress", 0) ?: 0
                val totalCount: Int = intent?.getIntExtra("totalCount", 0) ?: 0
                // The action picks the kind. Its counters take the reported numbers and its status
                // text is hidden so the bar can take its place.
                when (intent?.action) {
                    "com.aldedor.android.backup.receiver.BACKUP_PROGRESS_CALENDARS" -> {
                        viewId = R.id.content_item_calendars_progress
                        uploadedCalendars = progress
                        pendingCalendars = totalCount
                        requireView().findViewById<TextView>(R.id.content_item_calendars_status)
                            .setVisibility(View.GONE)
                    }

                    "com.aldedor.android.backup.receiver.BACKUP_PROGRESS_IMAGES" -> {
                        viewId = R.id.content_item_photos_progress
                        uploadedImages = progress
                        pendingImages = totalCount
                        requireView().findViewById<TextView>(R.id.content_item_photos_status)
                            .setVisibility(View.GONE)
                    }

                    "com.aldedor.android.backup.receiver.BACKUP_PROGRESS_MESSAGES" -> {
                        viewId = R.id.content_item_messages_progress
                        uploadedMessages = progress
                        pendingMessages = totalCount
                        requireView().findViewById<TextView>(R.id.content_item_messages_status)
                            .setVisibility(View.GONE)
                    }

                    "com.aldedor.androidbackup.receiver.BACKUP_PROGRESS_CONTACTS" -> {
                        viewId = R.id.content_item_contacts_progress
                        uploadedContacts = progress
                        pendingContacts = totalCount
                        requireView().findViewById<TextView>(R.id.content_item_contacts_status)
                            .setVisibility(View.GONE)
                    }

                    "com.aldedor.android.backup.receiver.BACKUP_PROGRESS_VIDEOS" -> {
                        viewId = R.id.content_item_videos_progress
                        uploadedVideos = progress
                        pendingVideos = totalCount
                        requireView().findViewById<TextView>(R.id.content_item_videos_status)
                            .setVisibility(View.GONE)
                    }

                    "com.aldedor.android.backup.receiver.BACKUP_PROGRESS_STATUS" -> {
                        // STATUS ends the run display: every counter goes back to -1 and every
                        // text replaces its bar. The return skips the bar update below.
                        resetProgress()
                        return
                    }

                }

                // viewId stays 0 for any action not matched above, so such a broadcast draws
                // nothing. For example, IMAGES with progress 3 and totalCount 10 shows the photos
                // bar at 3 out of 10.
                if (viewId != 0) {
                    val progressBar: ProgressBar? =
                        requireView().findViewById(viewId)
                    progressBar!!.visibility = View.VISIBLE
                    progressBar.max = totalCount
                    progressBar.progress = progress
                }
            }
        }

        // Registered against the context of the fragment that owns the view; onDestroyView removes
        // it through the same LocalBroadcastManager instance.
        LocalBroadcastManager
            .getInstance(requireContext())
            .registerReceiver(
                backupProgressReceiver,
                BackupProgressReceiver.createIntentFilter()
            )
    }

    /**
     * Rebuilds the bars from stored rows when the screen resumes, since broadcasts sent while the
     * view was gone were never received.
     */
    private fun refreshProgress() {
        // With no worker running, any bars still shown from an earlier run are cleared instead.
        if (!BackupWorker.isRunning()) {
            resetProgress()
            return
        }

        // The Realm instance is opened and queried on the calling thread, here the main thread
        // from onResume; use closes it even if a query throws.
        val realm = Realm.getInstance(BackupConfig.getRealmConfiguration())
        realm.use {
            // Each kind is counted twice, once for rows not yet uploaded and once for rows already
            // uploaded. Folder rows are excluded, and the kind is chosen by MIME prefix: image/,
            // video/, text/x-vcard for contacts, application/xml for messages and text/calendar
            // for calendars. count() returns a Long, narrowed to Int for the counters.
            pendingImages = realm.where(BackupItem::class.java).equalTo("isUploaded", false)
                .notEqualTo("mimeType", "folder").beginsWith("mimeType", "image/")
                .count().toInt()
            uploadedImages = realm.where(BackupItem::class.java).equalTo("isUploaded", true)
                .notEqualTo("mimeType", "folder").beginsWith("mimeType", "image/")
                .count().toInt()
            pendingVideos = realm.where(BackupItem::class.java).equalTo("isUploaded", false)
                .notEqualTo("mimeType", "folder").beginsWith("mimeType", "video/")
                .count().toInt()
            uploadedVideos = realm.where(BackupItem::class.java).equalTo("isUploaded", true)
                .notEqualTo("mimeType", "folder").beginsWith("mimeType", "video/")
                .count().toInt()
            pendingContacts = realm.where(BackupItem::class.java).equalTo("isUploaded", false)
                .notEqualTo("mimeType", "folder")
                .beginsWith("mimeType", "text/x-vcard").count().toInt()
            uploadedContacts = realm.where(BackupItem::class.java).equalTo("isUploaded", true)
                .notEqualTo("mimeType", "folder")
                .beginsWith("mimeType", "text/x-vcard").count().toInt()
            pendingMessages = realm.where(BackupItem::class.java).equalTo("isUploaded", false)
                .notEqualTo("mimeType", "folder")
                .beginsWith("mimeType", "application/xml").count().toInt()
            uploadedMessages = realm.where(BackupItem::class.java).equalTo("isUploaded", true)
                .notEqualTo("mimeType", "folder")
                .beginsWith("mimeType", "application/xml").count().toInt()
            pendingCalendars =
                realm.where(BackupItem::class.java).equalTo("isUploaded", false).notEqualTo(
                    "mimeType",
                    "folder"
                ).beginsWith("mimeType", "text/calendar").count()
                    .toInt()
            uploadedCalendars =
                realm.where(BackupItem::class.java).equalTo("isUploaded", true).notEqualTo(
                    "mimeType",
                    "folder"
                ).beginsWith("mimeType", "text/calendar").count().toInt()
        }

        // Only kinds with pending rows get a bar, with max set to the pending count and progress
        // to the uploaded count. A kind with nothing pending keeps whatever the views already
        // showed.
        if (pendingImages > 0) {
            requireView().findViewById<TextView>(R.id.content_item_photos_status)
                .visibility = View.GONE
            requireView().findViewById<ProgressBar>(R.id.content_item_photos_progress).visibility =
                View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.content_item_photos_progress).max =
                pendingImages
            requireView().findViewById<ProgressBar>(R.id.content_item_photos_progress)
                .setProgress(uploadedImages)
        }
        // Same steps as for photos, using the video counters and views.
        if (pendingVideos > 0) {
            requireView().findViewById<TextView>(R.id.content_item_videos_status).visibility =
                View.GONE
            requireView().findViewById<ProgressBar>(R.id.content_item_videos_progress).visibility =
                View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.content_item_videos_progress)
                .setMax(pendingVideos)
            requireView().findViewById<ProgressBar>(R.id.content_item_videos_progress)
                .setProgress(uploadedVideos)
        }
        // Same steps as for photos, using the contact counters and views.
        if (pendingContacts > 0) {
            requireView().findViewById<TextView>(R.id.content_item_contacts_status)
                .setVisibility(View.GONE)
            requireView().findViewById<ProgressBar>(R.id.content_item_contacts_progress)
                .setVisibility(View.VISIBLE)
            requireView().findViewById<ProgressBar>(R.id.content_item_contacts_progress)
                .setMax(pendingContacts)
            requireView().findViewById<ProgressBar>(R.id.content_item_contacts_progress)
                .setProgress(uploadedContacts)
        }
        // Same steps as for photos, using the message counters and views.
        if (pendingMessages > 0) {
            requireView().findViewById<TextView>(R.id.content_item_messages_status)
                .visibility = View.GONE
            requireView().findViewById<ProgressBar>(R.id.content_item_messages_progress).visibility =
                View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.content_item_messages_progress)
                .setMax(pendingMessages)
            requireView().findViewById<ProgressBar>(R.id.content_item_messages_progress)
                .setProgress(uploadedMessages)
        }
        // Same steps as for photos, using the calendar counters and views.
        if (pendingCalendars > 0) {
            requireView().findViewById<TextView>(R.id.content_item_calendars_status)
                .setVisibility(View.GONE)
            requireView().findViewById<ProgressBar>(R.id.content_item_calendars_progress).visibility =
                View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.content_item_calendars_progress)
                .setMax(pendingCalendars)
            requireView().findViewById<ProgressBar>(R.id.content_item_calendars_progress)
                .setProgress(uploadedCalendars)
        }
    }

    /**
     * Returns every counter to the unknown value -1 and, for all five kinds, shows the status text
     * and hides the bar. It is called on a STATUS broadcast and from refreshProgress when no
     * worker is running.
     */
    private fun resetProgress() {
        uploadedImages = -1
        pendingImages = -1
        uploadedVideos = -1
        pendingVideos = -1
        uploadedContacts = -1
        pendingContacts = -1
        uploadedMessages = -1
        pendingMessages = -1
        uploadedCalendars = -1
        pendingCalendars = -1
        // The status texts keep whichever "on" or "off" string they last had; only their
        // visibility changes here.
        requireView().findViewById<TextView>(R.id.content_item_photos_status).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.content_item_photos_progress)
            .setVisibility(View.GONE)
        requireView().findViewById<TextView>(R.id.content_item_videos_status)
            .setVisibility(View.VISIBLE)
        requireView().findViewById<ProgressBar>(R.id.content_item_videos_progress)
            .setVisibility(View.GONE)
        requireView().findViewById<TextView>(R.id.content_item_contacts_status)
            .setVisibility(View.VISIBLE)
        requireView().findViewById<ProgressBar>(R.id.content_item_contacts_progress)
            .setVisibility(View.GONE)
        requireView().findViewById<TextView>(R.id.content_item_messages_status).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.content_item_messages_progress)
            .setVisibility(View.GONE)
        requireView().findViewById<TextView>(R.id.content_item_calendars_status)
            .setVisibility(View.VISIBLE)
        requireView().findViewById<ProgressBar>(R.id.content_item_calendars_progress)
            .setVisibility(View.GONE)
    }
}
