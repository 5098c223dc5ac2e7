/*
 * Decides at launch whether a stored user id lets the app go straight to MainActivity; otherwise
 * it shows a form whose three buttons all start from a trimmed, non-empty email. Password login
 * and the SSO round trip both end in logIn. logIn stores the email, asks AccountManager for the
 * user id and then opens WelcomeBackupActivity. The SSO button gets a URL from AccountManager,
 * runs SSOActivity for a result and uses the "pass" extra it returns as the password. All server
 * failures go through one callback factory, which turns a VolleyError into a message in tvError.
 */
package com.aldedor.android.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.aldedor.android.R
import com.aldedor.android.welcome.WelcomeBackupActivity
import com.android.volley.NoConnectionError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import unnamed.AccountManager
import unnamed.AppPreferences
import unnamed.ResponseCallback

/**
 * The launcher: with a session it opens the main screen; without one it shows the login form, and
 * a first login goes on to the welcome screen.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Lazy, so a launch that goes straight to MainActivity never builds an AccountManager.
     */
    private val accountManager by lazy { AccountManager() }
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var tvError: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A forced logout opens this screen before the session is wiped.
        if (AppPreferences.getInstance(this).userId != null && intent.action != "com.aldedor.android.FORCE_LOGOUT") {
            // The return skips setContentView, so the lateinit views are never assigned on this
            // path; open has already finished the activity.
            open(MainActivity::class.java)
            return
        }
        setContentView(R.layout.activity_login)
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        tvError = findViewById(R.id.tvError)
        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            // When email() returns null it has already shown its error, so the click just ends.
            val email = email() ?: return@setOnClickListener
            val password = etPassword.text.toString()
            // The password is not trimmed: leading and trailing spaces are sent as typed.
            if (password.isEmpty()) return@setOnClickListener showError(getString(R.string.login_error_empty_password))
            logIn(email, password)
        }
        findViewById<Button>(R.id.btnSso).setOnClickListener {
            val email = email() ?: return@setOnClickListener
            accountManager.loginWithSso(email, callback { url ->
                startActivityForResult(Intent(this, SSOActivity::class.java).putExtra("URL", url.toString()), REQUEST_SSO)
            }, this)
        }
        findViewById<Button>(R.id.btnResetPassword).setOnClickListener {
            val email = email() ?: return@setOnClickListener
            accountManager.resetPassword(email, callback { showError(getString(R.string.login_reset_sent)) }, this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Backing out of SSOActivity gives no data, so pass is null and no login starts.
        val pass = data?.getStringExtra("pass")
        if (requestCode == REQUEST_SSO && resultCode == RESULT_OK && pass != null) {
            // The email is read again from the field, as it stands when the result arrives.
            logIn(etEmail.text.toString().trim(), pass)
        }
    }

    private fun email(): String? {
        val email = etEmail.text.toString().trim()
        if (email.isEmpty()) showError(getString(R.string.login_error_empty_email))
        // For the input "  " the trim leaves "", so the error shows and null comes back.
        return email.ifEmpty { null }
    }

    private fun logIn(email: String, password: String) {
        // Stored before the request is made, so it is kept even when the login fails.
        accountManager.storeEmail(email)
        accountManager.loginAndFetchUserId(email, password, callback { open(WelcomeBackupActivity::class.java) })
    }

    private fun open(screen: Class<*>) {
        startActivity(Intent(this, screen))
        // finish takes the form off the back stack, so Back from the opened screen does not return
        // to it.
        finish()
    }

    private fun showError(message: String) {
        tvError.text = message
    }

    private fun callback(onSuccess: (Any?) -> Unit) = object : ResponseCallback<Any?> {
        override fun onResponse(response: Any?) = onSuccess(response)

        // A 401 reply is checked first and wins over the error type; a null error passes through
        // the safe calls to the unknown message.
        override fun onError(error: VolleyError?) = showError(getString(when {
            error?.networkResponse?.statusCode == 401 -> R.string.auth_error_credentials
            error is NoConnectionError -> R.string.error_no_connection
            error is TimeoutError -> R.string.error_timeout
            else -> R.string.error_unknown
        }))
    }

    companion object {
        private const val REQUEST_SSO = 1
    }
}
