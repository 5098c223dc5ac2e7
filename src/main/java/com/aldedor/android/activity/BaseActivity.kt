/*
 * Base for the app's screens. onCreate loads the shared AppPreferences into prefs for subclasses.
 * Each onResume registers two receivers: a fresh local NotificationReceiver, and a
 * KeepitCoreReceiver that points at LoginActivity. onPause unregisters both, so they are active
 * only while the screen is in the foreground. Subclasses must supply coordinatorLayout.
 */
package com.aldedor.android.activity

import android.os.Bundle
import android.os.Process
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.aldedor.android.KeepitApplication
import com.aldedor.android.keepitcore.receiver.KeepitCoreReceiver
import unnamed.NotificationReceiver
import unnamed.AppPreferences

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Set in onCreate, so subclasses can read it only after calling super.onCreate.
     */
    protected lateinit var prefs: AppPreferences

    private lateinit var notificationReceiver: NotificationReceiver
    /**
     * Null until the first onResume. Each resume replaces it with a new registration.
     */
    private var coreReceiver: KeepitCoreReceiver? = null

    abstract val coordinatorLayout: CoordinatorLayout?

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        prefs = AppPreferences.getInstance(KeepitApplication.getAppContext())
    }

    override fun onPause() {
        super.onPause()

        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // Relies on onResume having run first, since notificationReceiver is lateinit and only
        // assigned there.
        localBroadcastManager.unregisterReceiver(notificationReceiver)
        coreReceiver?.unregister()
    }

    override fun onResume() {
        super.onResume()
        this.registerNotificationReceiver()
        // A forced logout sends the resumed screen back to the login.
        coreReceiver = KeepitCoreReceiver.register(LoginActivity::class.java, this)
    }

    private fun registerNotificationReceiver() {
        // A new instance is made on every resume. The instance unregistered in onPause is the one
        // made here.
        this.notificationReceiver = NotificationReceiver.NotificationReceiverFactory.create()
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(notificationReceiver, NotificationReceiver.createIntentFilter())
    }

    protected fun killApp() {
        // Moves the task to the background, then ends the process.
        this.moveTaskToBack(true)
        Process.killProcess(Process.myPid())
        System.exit(1)
    }

    fun showSnackBarNotImplemented() {
        println("Snack Bar action not implemented")
    }
}
