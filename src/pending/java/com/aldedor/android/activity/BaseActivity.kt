package com.aldedor.android.activity

import android.os.Bundle
import android.os.Process
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.aldedor.android.KeepitApplication
import unnamed.NotificationReceiver
import unnamed.AppPreferences

abstract class BaseActivity : AppCompatActivity() {

    protected lateinit var prefs: AppPreferences

    private lateinit var notificationReceiver: NotificationReceiver

    abstract val coordinatorLayout: CoordinatorLayout?

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // prefs is only usable after this runs, so subclasses must call super.onCreate before
        // touching it.
        prefs = AppPreferences.getInstance(KeepitApplication.getAppContext())
    }

    override fun onPause() {
        super.onPause()

        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // notificationReceiver is assigned in onResume, and onPause only follows onResume, so the
        // lateinit is set by now.
        localBroadcastManager.unregisterReceiver(notificationReceiver)
    }

    override fun onResume() {
        super.onResume()
        this.registerNotificationReceiver()
    }

    private fun registerNotificationReceiver() {
        // A new receiver replaces the old one on every resume.
        this.notificationReceiver = NotificationReceiver.NotificationReceiverFactory.create()
    }

    protected fun killApp() {
        this.moveTaskToBack(true)
        // The task is moved back first so nothing of it shows while the process dies.
        Process.killProcess(Process.myPid())
        System.exit(1)
    }

    fun showSnackBarNotImplemented() {
        println("Snack Bar action not implemented")
    }
}
