/*
 * Settings screen for the passcode lock. The lock switch mirrors prefs.passcodeLock, where an
 * empty value means no lock. Turning the switch on opens PasscodeLockActivity to set a passcode.
 * Turning it off clears the passcode and the two dependent options. The action of the starting
 * intent chooses what happens first: enable, check before disable, or check on a plain open when a
 * passcode exists. Every passcode launch that returns a result uses request code 10, which
 * onActivityResult handles. All view lookups go through findViewCached.
 */
package com.aldedor.android.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.aldedor.android.KeepitApplication
import com.aldedor.android.R

class PassCodeLockSettingsActivity : SecureBaseActivity() {

    companion object {}

    /**
     * This screen provides no coordinator layout.
     */
    override val coordinatorLayout: CoordinatorLayout? = null

    /**
     * Any cancelled request-10 result closes the screen, including a cancelled attempt to set a
     * new passcode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 10) {
            if (resultCode != RESULT_CANCELED) {
                // After a successful check only a disable request leaves the screen
                // A null action also returns here. After setting a new passcode, or after the
                // startup check, the screen stays open; only a confirmed disable clears the lock
                // and closes.
                if (!intent?.action.equals("ACTION_DISABLE_PASSCODE")) {
                    return
                }
                (findViewCached(R.id.passcodeLockSwitch) as SwitchCompat).isChecked = false
                // The switch is now unchecked, so this takes the clearing branch: it empties the
                // passcode and switches off both options.
                onPasscodeToggled()
            }
            finish()
        }
    }

    /**
     * Any other action leaves passcodeIntent null, so nothing is launched.
     */
    private fun handleIntent(intent: Intent?) {
        var passcodeIntent: Intent? = null

        // Determine action to perform on startup depending on initial intent
        when (intent?.action) {
            "ACTION_ENABLE_PASSCODE" -> {
                (findViewCached(R.id.passcodeLockSwitch) as SwitchCompat).isChecked = true
                // The switch is checked, so this starts PasscodeLockActivity to set a passcode,
                // without a mode extra.
                onPasscodeToggled()
            }
            "ACTION_DISABLE_PASSCODE" -> {
                passcodeIntent = Intent(KeepitApplication.getAppContext(), PasscodeLockActivity::class.java)
            }
            null -> {
                // With no passcode stored, a plain open needs no check.
                if (prefs.passcodeLock.isNotEmpty()) {
                    passcodeIntent = Intent(KeepitApplication.getAppContext(), PasscodeLockActivity::class.java)
                }
            }
        }

        if (passcodeIntent != null) {
            passcodeIntent.putExtra(
                "mode",
                PasscodeLockActivity.PasscodeMode.CHECK
            )
            // The outcome arrives in onActivityResult under request code 10.
            startActivityForResult(passcodeIntent, 10)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passcode_lock_settings)

        setSupportActionBar(findViewCached(R.id.toolbar) as Toolbar?)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        val appBarTitle = findViewCached(R.id.toolbarTitle) as TextView?
        appBarTitle?.setText(R.string.passcodelock_title)

        // Set up change passcode row
        val changeCodeRow = findViewCached(R.id.changePasscodeRow) as ConstraintLayout
        changeCodeRow.setOnClickListener { launchChangePasscode() }

        // Set up require passcode immediately
        val requireCodeRow =
            findViewCached(R.id.requirePasscodeImmediatelySwitch) as SwitchCompat
        // Each option switch starts from its stored preference, and its listener writes every
        // change straight back.
        requireCodeRow.isChecked = prefs.isRequirePasscodeImmediately
        requireCodeRow.setOnCheckedChangeListener { _, isChecked -> prefs.isRequirePasscodeImmediately = isChecked }

        // Set up erase data passcode
        val eraseCodeRow =
            findViewCached(R.id.eraseDataSwitch) as SwitchCompat
        eraseCodeRow.isChecked = prefs.isEraseDataPasscode
        eraseCodeRow.setOnCheckedChangeListener { _, isChecked -> prefs.isEraseDataPasscode = isChecked }

        // Set up enable passcode lock
        val enablePasscodeToggle = findViewCached(R.id.passcodeLockSwitch) as SwitchCompat

        // The click listener fires only on a user tap. The checked-change listener also fires when
        // code sets isChecked, so the dependent options follow the switch either way.
        enablePasscodeToggle.setOnClickListener {
            onPasscodeToggled()
        }
        enablePasscodeToggle.setOnCheckedChangeListener { _, isChecked: Boolean ->
            setOptionsEnabled(isChecked)
        }
        // Runs after the listeners are attached, so the enable action's isChecked = true also
        // enables the dependent options. A screen recreated from saved state, e.g. after a
        // rotation, has already run its startup action.
        if (savedInstanceState == null) handleIntent(intent)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == android.R.id.home) {
            // Finishes the screen but still passes the item to super.
            finish()
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Android delivers onActivityResult before onResume, so this reads the passcode after any
     * result has been handled. For example, after a new passcode is saved, the stored value is
     * non-empty and the switch stays on.
     */
    override fun onResume() {
        // Ensure view is up to date with state
        if (prefs.passcodeLock.isEmpty()) {
            (findViewCached(R.id.passcodeLockSwitch) as SwitchCompat).isChecked = false
            setOptionsEnabled(false)
        } else {
            (findViewCached(R.id.passcodeLockSwitch) as SwitchCompat).isChecked = true
            setOptionsEnabled(true)
        }

        super.onResume()
    }

    /**
     * Runs after a tap has already flipped the switch, so isChecked holds the new state the user
     * chose.
     */
    private fun onPasscodeToggled() {
        // Toggle passcode state
        if ((findViewCached(R.id.passcodeLockSwitch) as SwitchCompat).isChecked) {
            val intent =
                Intent(this, PasscodeLockActivity::class.java)
            startActivityForResult(intent, 10)
        } else {
            // An empty string is what onResume and handleIntent treat as no lock. Unchecking the
            // two switches below also fires their listeners, which store false.
            prefs.passcodeLock = ""
            (findViewCached(R.id.requirePasscodeImmediatelySwitch) as SwitchCompat).isChecked = false
            (findViewCached(R.id.eraseDataSwitch) as SwitchCompat).isChecked = false
            setOptionsEnabled(false)
        }
    }

    /**
     * Uses startActivity without a result, so onActivityResult is not involved; onResume refreshes
     * the screen on return.
     */
    private fun launchChangePasscode() {
        val intent =
            Intent(this, PasscodeLockActivity::class.java)
        intent.putExtra(
            "mode",
            PasscodeLockActivity.PasscodeMode.CHANGE
        )
        startActivity(intent)
    }

    /**
     * Only enables or disables the rows; their checked values are left as they are.
     */
    private fun setOptionsEnabled(enable: Boolean) {
        (findViewCached(R.id.changePasscodeRow) as ConstraintLayout).isEnabled = enable
        (findViewCached(R.id.requirePasscodeImmediatelySwitch) as SwitchCompat).isEnabled = enable
        (findViewCached(R.id.eraseDataSwitch) as SwitchCompat).isEnabled = enable
    }

    // Optimized viewById
    private var viewCache = mutableMapOf<Int, View>()

    /**
     * Caches only non-null lookups, so a missing id is searched again on every call. Entries last
     * for the lifetime of the activity.
     */
    fun findViewCached(id: Int): View? {
        viewCache[id]?.let { return it }

        val view = findViewById<View>(id)
        if (view != null) viewCache[id] = view

        return view
    }
}
