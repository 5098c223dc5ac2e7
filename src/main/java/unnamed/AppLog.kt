/*
 * Sends log records to the remote service through the app's network manager. Each record carries a
 * level label, the text and a device id read from AppPreferences. Debug records are sent only when
 * additional logs are enabled, and warnings carry exception detail only in that mode. Every
 * request's callback has empty bodies, so delivery results and network errors are discarded.
 */
package unnamed

import android.content.Context
import com.android.volley.NetworkResponse
import com.android.volley.VolleyError
import com.aldedor.android.KeepitApplication
import org.apache.commons.lang3.exception.ExceptionUtils

object AppLog {
    private val TAG = AppLog::class.java.canonicalName

    /**
     * Only the label string reaches sendLogRecord as the level.
     */
    private enum class LogLevel private constructor(val label: String) {
        DEBUG("debug"),
        INFO("info"),
        WARNING("info")
    }

    fun debug(text: String) {
        logDebug(text)
    }

    fun logDebug(text: String, context: Context = KeepitApplication.getAppContext()) {
        // Returns before any network call when additional logs are off.
        if (!AppPreferences.getInstance(context).isSendAdditionalLogs) {
            return
        }

        KeepitApplication.getInstance().networkManager.sendLogRecord(object : ResponseCallback<NetworkResponse> {
            override fun onError(error: VolleyError) {
            }

            override fun onResponse(networkResponse: NetworkResponse) {

            }
        }, LogLevel.DEBUG.label, text, null, AppPreferences.getInstance(KeepitApplication.getAppContext()).getDeviceId())
    }

    fun info(text: String) {
        logInfo(text)
    }

    fun logInfo(text: String, deviceId: String? = null, context: Context = KeepitApplication.getAppContext()) {
        var deviceId: String? = deviceId

        // A null deviceId, including the default, falls back to the id stored in preferences for
        // the given context.
        if (deviceId == null) {
            deviceId = AppPreferences.getInstance(context).getDeviceId()
        }

        KeepitApplication.getInstance().networkManager.sendLogRecord(object : ResponseCallback<NetworkResponse> {
            override fun onError(error: VolleyError) {
            }

            override fun onResponse(networkResponse: NetworkResponse) {

            }
        }, LogLevel.INFO.label, text, null, deviceId)
    }

    fun warn(text: String) {
        logWarn(text)
    }

    /**
     * The deviceId default is read at each call, so passing null explicitly sends a null id
     * instead of the stored one.
     */
    fun logWarn(text: String, deviceId: String? = AppPreferences.getInstance(KeepitApplication.getAppContext()).getDeviceId(), e: Throwable? = null) {
        val message = StringBuilder(text)

        // Example: text "Save failed" with an exception whose message is "disk full" becomes "Save
        // failed. disk full " followed by the stack trace; a null message leaves only ". " and the
        // trace.
        if (e != null) {
            message.append(". ")
            if (e.message != null) {
                message.append(e.message)
                message.append(" ")
            }
            message.append(ExceptionUtils.getStackTrace(e))
        }

        e?.printStackTrace()

        if (!AppPreferences.getInstance(KeepitApplication.getAppContext()).isSendAdditionalLogs) {
            // With additional logs off, the message is reset to the bare text, so only the local
            // printStackTrace output keeps the exception detail.
            message.setLength(0)
            message.append(text)
        }

        KeepitApplication.getInstance().networkManager.sendLogRecord(object : ResponseCallback<NetworkResponse> {
            override fun onError(error: VolleyError) {
            }

            override fun onResponse(networkResponse: NetworkResponse) {

            }
        }, LogLevel.WARNING.label, message.toString(), null, deviceId)
    }

    fun warnWithError(text: String, e: Throwable?) {
        logWarn(text, AppPreferences.getInstance(KeepitApplication.getAppContext()).getDeviceId(), e)
    }
}
