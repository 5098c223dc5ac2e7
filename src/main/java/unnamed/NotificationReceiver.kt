/*
 * showMessage puts the message and type into an ACTION_SHOW_MESSAGE intent and sends it through
 * LocalBroadcastManager on the application context. A receiver from create(), registered with
 * createIntentFilter(), gets the intent in onReceive and picks a toast or a snackbar. Local
 * broadcasts reach only receivers registered in this process, so a message sent while none is
 * registered is dropped.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.aldedor.android.KeepitApplication
import com.aldedor.android.activity.BaseActivity
import com.google.android.material.snackbar.Snackbar

/**
 * In-app messages. Any code posts one with show/showMessage (a local broadcast); the receiver that
 * the resumed BaseActivity registers shows it as a snackbar in that activity, or as a toast when
 * the activity has no coordinator layout.
 */
class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without a message string shows nothing.
        val message = intent.getStringExtra(EXTRA_MESSAGE) ?: return
        // A missing type reads as TYPE_INFO; any type other than TYPE_PRODUCT_UNAVAILABLE gets the
        // LENGTH_LONG snackbar.
        val type = intent.getIntExtra(EXTRA_TYPE, TYPE_INFO)
        // The safe cast gives null when there is no current activity or it is not a BaseActivity,
        // and so does an activity with no coordinatorLayout.
        val layout = (KeepitApplication.getInstance().currentActivity as? BaseActivity)?.coordinatorLayout
        if (layout == null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            return
        }
        // A product that is not available stays until the user dismisses it.
        if (type == TYPE_PRODUCT_UNAVAILABLE) {
            val snackbar = Snackbar.make(layout, message, Snackbar.LENGTH_INDEFINITE)
            // LENGTH_INDEFINITE never times out, so the OK action is the way to close it.
            snackbar.setAction(android.R.string.ok) { snackbar.dismiss() }.show()
        } else {
            Snackbar.make(layout, message, Snackbar.LENGTH_LONG).show()
        }
    }

    companion object NotificationReceiverFactory {
        /**
         * createIntentFilter and showMessage both use this constant, so senders and receivers
         * always match.
         */
        const val ACTION_SHOW_MESSAGE = "com.aldedor.android.NOTIFICATION_MESSAGE"
        const val EXTRA_MESSAGE = "message"
        const val EXTRA_TYPE = "type"
        const val TYPE_INFO = 0
        const val TYPE_PRODUCT_UNAVAILABLE = 1

        @JvmStatic
        fun create(): NotificationReceiver = NotificationReceiver()

        @JvmStatic
        fun createIntentFilter(): IntentFilter = IntentFilter(ACTION_SHOW_MESSAGE)

        @JvmStatic
        @JvmOverloads
        fun show(message: String, type: Int = TYPE_INFO) = showMessage(message, type)

        @JvmStatic
        fun showMessage(message: String, type: Int) {
            val intent = Intent(ACTION_SHOW_MESSAGE).putExtra(EXTRA_MESSAGE, message).putExtra(EXTRA_TYPE, type)
            // LocalBroadcastManager delivers on the main thread after this call returns, so any
            // thread may post a message.
            LocalBroadcastManager.getInstance(KeepitApplication.getAppContext()).sendBroadcast(intent)
        }

        @JvmStatic
        fun showProductUnavailable(message: String) = showMessage(message, TYPE_PRODUCT_UNAVAILABLE)
    }
}
