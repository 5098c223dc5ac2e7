/*
 * Runs the first-run backup setup screen. Five switches choose which content types to back up, two
 * check boxes set the Wi-Fi-only and charge-only conditions, and Continue opens MainActivity. Each
 * switch goes through a setter that compares the wanted state with AppPreferences and, when
 * enabling on Android M or later, first asks for the matching runtime permission. Enabling stores
 * the preference, updates the status text and schedules the type; disabling updates the text,
 * clears the preference and cancels the schedule. Permission answers arrive in
 * onRequestPermissionsResult, which either enables the type or unchecks its switch; on destroy,
 * the backup worker is started if any type is on.
 */
package com.aldedor.android.welcome

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

import com.aldedor.android.KeepitApplication
import com.aldedor.android.R
import com.aldedor.android.activity.MainActivity

import unnamed.AppPreferences
import unnamed.BackupScheduler
import unnamed.BackupWorkerJob

class WelcomeBackupActivity : AppCompatActivity() {

    // Request codes for the runtime permission prompts
    private val photosRequestCode: Int = 195
    private val videosRequestCode: Int = 196
    private val contactsRequestCode: Int = 197
    private val messagesRequestCode: Int = 198
    private val calendarsRequestCode: Int = 199

    /**
     * Deferred, so AppPreferences.getInstance is first called when a setter or onDestroy reads
     * prefs, by which time the activity has a context.
     */
    private val prefsLazy = lazy { AppPreferences.getInstance(this) }
    private val prefs by prefsLazy

    @JvmField
    val viewCache = mutableMapOf<Int, View>()
    fun findViewCached(id: Int): View? {
        // Only found views are stored; a missing id returns null every time, and the callers'
        // non-null casts then throw.
        return viewCache.getOrPut(id) { findViewById(id) ?: return null }
    }

    /**
     * Listeners are attached before the initial check states are set, so those assignments pass
     * through the setters just like user taps and write the preferences when the state changes.
     */
    private fun setupListeners() {
        (findViewCached(R.id.swPhotos) as SwitchCompat)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                handlePhotosToggle(
                    buttonView,
                    isChecked
                )
            }
        (findViewCached(R.id.swVideos) as SwitchCompat)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                handleVideosToggle(
                    buttonView,
                    isChecked
                )
            }
        (findViewCached(R.id.swContacts) as SwitchCompat)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                handleContactsToggle(
                    buttonView,
                    isChecked
                )
            }
        (findViewCached(R.id.swMessages) as SwitchCompat)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                handleMessagesToggle(
                    buttonView,
                    isChecked
                )
            }
        (findViewCached(R.id.swCalendars) as SwitchCompat)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                handleCalendarsToggle(
                    buttonView,
                    isChecked
                )
            }

        (findViewCached(R.id.cbWifiOnly) as CheckBox).setOnCheckedChangeListener { buttonView, isChecked ->
            handleWifiOnlyToggle(
                buttonView,
                isChecked
            )
        }
        (findViewCached(R.id.cbWifiOnly) as CheckBox).isChecked = true


        (findViewCached(R.id.cbChargeOnly) as CheckBox).setOnCheckedChangeListener { buttonView, isChecked ->
            handleChargeOnlyToggle(
                buttonView,
                isChecked
            )
        }
        (findViewCached(R.id.cbChargeOnly) as CheckBox).isChecked = false


        (findViewCached(R.id.btnContinue) as Button).setOnClickListener { onContinueClicked(it) }

        (findViewCached(R.id.tvTitle) as TextView).setText(R.string.welcome_backup_title)

        if (KeepitApplication.getInstance().getAppComponent().getFeatureFlags().isEnabled()) {
            (findViewCached(R.id.tvWelcomeHint) as TextView).visibility = View.GONE
        }

        // Below Marshmallow permissions are granted at install time
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Each switch change fires its listener, and with no permission prompt below M this
            // goes straight to the enable helpers; types that are already on only refresh their
            // status text.
            checkAllSwitches()
        }
    }

    /**
     * The toggle handlers ignore the button and pass only the new state on to the matching setter.
     */
    private fun handlePhotosToggle(s: CompoundButton, isChecked: Boolean) {
        setPhotosEnabled(isChecked)
    }

    private fun handleVideosToggle(s: CompoundButton, isChecked: Boolean) {
        setVideosEnabled(isChecked)
    }

    private fun handleContactsToggle(s: CompoundButton, isChecked: Boolean) {
        setContactsEnabled(isChecked)
    }

    private fun handleMessagesToggle(s: CompoundButton, isChecked: Boolean) {
        setMessagesEnabled(isChecked)
    }

    private fun handleCalendarsToggle(s: CompoundButton, isChecked: Boolean) {
        setCalendarsEnabled(isChecked)
    }

    private fun handleWifiOnlyToggle(s: CompoundButton, isChecked: Boolean) {
        setWifiOnly(isChecked)
    }

    private fun handleChargeOnlyToggle(s: CompoundButton, isChecked: Boolean) {
        setChargeOnly(isChecked)
    }

    private fun onContinueClicked(view: View) {
        openMainActivity()
    }

    private fun setPhotosEnabled(set: Boolean) {
        // Example: a switch turned on while isBackupPhotos is already true only rewrites the
        // status text and schedules nothing; the same holds when turning it off while the
        // preference is already off.
        if (set == prefs.isBackupPhotos) {
            (findViewCached(R.id.tvPhotosStatus) as TextView).setText(if (set) R.string.content_item_photos_status_on else R.string.content_item_photos_status_off)
            return
        }

        if (set) {
            // On M and later without READ_EXTERNAL_STORAGE, the prompt is shown and isBackupPhotos
            // stays false until onRequestPermissionsResult answers; otherwise photos are enabled
            // at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && KeepitApplication.getAppContext().checkSelfPermission(
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    photosRequestCode
                )
            } else {
                enablePhotos()
            }
        } else {
            (findViewCached(R.id.tvPhotosStatus) as TextView).visibility = View.VISIBLE
            (findViewCached(R.id.tvPhotosStatus) as TextView).setText(R.string.content_item_photos_status_off)
            // The status is made visible and set to off first, then the preference is cleared and
            // the scheduled photos backup is cancelled.
            prefs.isBackupPhotos = false
            BackupScheduler.getInstance(KeepitApplication.getAppContext()).cancelPhotosBackup()
        }
    }

    private fun setVideosEnabled(set: Boolean) {
        // Same flow as photos with the same storage permission, but with its own request code, so
        // the answer reaches the videos branch.
        if (set == prefs.isBackupVideos) {
            (findViewCached(R.id.tvVideosStatus) as TextView).setText(if (set) R.string.content_item_videos_status_on else R.string.content_item_videos_status_off)
            return
        }

        if (set) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && KeepitApplication.getAppContext().checkSelfPermission(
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
            (findViewCached(R.id.tvVideosStatus) as TextView).visibility = View.VISIBLE
            (findViewCached(R.id.tvVideosStatus) as TextView).setText(R.string.content_item_videos_status_off)
            prefs.isBackupVideos = false
            BackupScheduler.getInstance(KeepitApplication.getAppContext()).cancelVideosBackup()
        }
    }

    private fun setContactsEnabled(set: Boolean) {
        if (set == prefs.isBackupContacts) {
            (findViewCached(R.id.tvContactsStatus) as TextView).setText(if (set) R.string.content_item_contacts_status_on else R.string.content_item_contacts_status_off)
            return
        }

        if (set) {
            // Contacts need READ_CONTACTS; the rest follows the photos flow, using the contacts
            // request code and scheduler calls.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && KeepitApplication.getAppContext().checkSelfPermission(
                    Manifest.permission.READ_CONTACTS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), contactsRequestCode)
            } else {
                enableContacts()
            }
        } else {
            (findViewCached(R.id.tvContactsStatus) as TextView).visibility = View.VISIBLE
            (findViewCached(R.id.tvContactsStatus) as TextView).setText(R.string.content_item_contacts_status_off)
            prefs.isBackupContacts = false
            BackupScheduler.getInstance(KeepitApplication.getAppContext()).cancelContactsBackup()
        }
    }

    private fun setMessagesEnabled(set: Boolean) {
        if (set == prefs.isBackupMessages) {
            (findViewCached(R.id.tvMessagesStatus) as TextView).setText(if (set) R.string.content_item_messages_status_on else R.string.content_item_messages_status_off)
            return
        }

        if (set) {
            // Messages need READ_SMS before they are enabled on M and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && KeepitApplication.getAppContext().checkSelfPermission(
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
            (findViewCached(R.id.tvMessagesStatus) as TextView).visibility = View.VISIBLE
            (findViewCached(R.id.tvMessagesStatus) as TextView).setText(R.string.content_item_messages_status_off)
            prefs.isBackupMessages = false
            BackupScheduler.getInstance(KeepitApplication.getAppContext()).cancelMessagesBackup()
        }
    }

    private fun setCalendarsEnabled(set: Boolean) {
        if (set == prefs.isBackupCalendars) {
            (findViewCached(R.id.tvCalendarsStatus) as TextView).setText(if (set) R.string.content_item_calendars_status_on else R.string.content_item_calendars_status_off)
            return
        }

        if (set) {
            // Calendars need READ_CALENDAR before they are enabled on M and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && KeepitApplication.getAppContext().checkSelfPermission(
                    Manifest.permission.READ_CALENDAR
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    arrayOf(Manifest.permission.READ_CALENDAR),
                    calendarsRequestCode
                )
            } else {
                enableCalendars()
            }
        } else {
            (findViewCached(R.id.tvCalendarsStatus) as TextView).visibility = View.VISIBLE
            (findViewCached(R.id.tvCalendarsStatus) as TextView).setText(R.string.content_item_calendars_status_off)
            prefs.isBackupCalendars = false
            BackupScheduler.getInstance(KeepitApplication.getAppContext()).cancelCalendarsBackup()
        }
    }

    private fun setWifiOnly(wifiOnly: Boolean) {
        // Writes the preference only when it differs from the stored value, so repeated taps to
        // the same state change nothing.
        if (prefs.isWifiOnly == wifiOnly) {
            return
        }

        prefs.isWifiOnly = wifiOnly
    }

    private fun setChargeOnly(chargeOnly: Boolean) {
        if (prefs.isChargeOnly == chargeOnly) {
            return
        }

        prefs.isChargeOnly = chargeOnly
    }

    private fun enablePhotos() {
        // Called from setPhotosEnabled when no prompt is needed, and from
        // onRequestPermissionsResult after a grant; the preference is set before the text and the
        // schedule. The other enable helpers below follow the same order for their own type.
        prefs.isBackupPhotos = true
        (findViewCached(R.id.tvPhotosStatus) as TextView).setText(R.string.content_item_photos_status_on)
        BackupScheduler.getInstance(KeepitApplication.getAppContext()).schedulePhotosBackup(KeepitApplication.getAppContext())
    }

    private fun enableVideos() {
        prefs.isBackupVideos = true
        (findViewCached(R.id.tvVideosStatus) as TextView).setText(R.string.content_item_videos_status_on)
        BackupScheduler.getInstance(KeepitApplication.getAppContext()).scheduleVideosBackup(KeepitApplication.getAppContext())
    }

    private fun enableContacts() {
        prefs.isBackupContacts = true
        (findViewCached(R.id.tvContactsStatus) as TextView).setText(R.string.content_item_contacts_status_on)
        BackupScheduler.getInstance(KeepitApplication.getAppContext()).scheduleContactsBackup(KeepitApplication.getAppContext())
    }

    private fun enableMessages() {
        prefs.isBackupMessages = true
        (findViewCached(R.id.tvMessagesStatus) as TextView).setText(R.string.content_item_messages_status_on)
        BackupScheduler.getInstance(KeepitApplication.getAppContext()).scheduleMessagesBackup(KeepitApplication.getAppContext())
    }

    private fun enableCalendars() {
        prefs.isBackupCalendars = true
        (findViewCached(R.id.tvCalendarsStatus) as TextView).setText(R.string.content_item_calendars_status_on)

        BackupScheduler.getInstance(KeepitApplication.getAppContext())
            .scheduleCalendarsBackup(KeepitApplication.getAppContext())
    }

    private fun openMainActivity() {
        val mainIntent = Intent(applicationContext, MainActivity::class.java)
        startActivity(mainIntent)
        // Finishing removes the welcome screen from the back stack, which also leads to onDestroy
        // and its backup start.
        finish()
    }

    /**
     * Runs only below M; each assignment triggers the switch listener and so the matching setter.
     */
    private fun checkAllSwitches() {
        (findViewCached(R.id.swPhotos) as SwitchCompat).isChecked = true
        (findViewCached(R.id.swVideos) as SwitchCompat).isChecked = true
        (findViewCached(R.id.swContacts) as SwitchCompat).isChecked = true
        (findViewCached(R.id.swMessages) as SwitchCompat).isChecked = true
        (findViewCached(R.id.swCalendars) as SwitchCompat).isChecked = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before setupListeners, which casts every view it looks up.
        setContentView(R.layout.activity_welcome_backup)

        setupListeners()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Kick off the backup work once the user leaves the welcome screen
        if (prefs.hasAnyBackupEnabled()) {
            BackupScheduler.getInstance(this)
            // Runs only when at least one content type is on, after the user has left the screen
            // through Continue or otherwise.
            BackupWorkerJob.schedule(this)
            BackupWorkerJob.enqueue(this)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // An empty permissions array means the request was interrupted, so nothing is enabled. A
        // denial also leaves the preference off and turns the switch back off.
        if (permissions.isNotEmpty()) {
            // Only grantResults[0] is read, because each request asks for exactly one permission.
            if (requestCode == photosRequestCode) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    enablePhotos()
                } else {
                    (findViewCached(R.id.swPhotos) as SwitchCompat).isChecked = false
                }
            } else if (requestCode == videosRequestCode) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    enableVideos()
                } else {
                    (findViewCached(R.id.swVideos) as SwitchCompat).isChecked = false
                }
            } else if (requestCode == contactsRequestCode) {
                // Example: denying READ_CONTACTS unchecks swContacts, whose listener calls
                // setContactsEnabled(false); the preference is still false, so that call only sets
                // the off text.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    enableContacts()
                } else {
                    (findViewCached(R.id.swContacts) as SwitchCompat).isChecked = false
                }
            } else if (requestCode == messagesRequestCode) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    enableMessages()
                } else {
                    (findViewCached(R.id.swMessages) as SwitchCompat).isChecked = false
                }
            } else if (requestCode == calendarsRequestCode) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    enableCalendars()
                } else {
                    (findViewCached(R.id.swCalendars) as SwitchCompat).isChecked = false
                }
            }
        }
    }
}
