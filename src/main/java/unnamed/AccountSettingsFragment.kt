/*
 * Edits an account's name, email, phone, language and password in a full-screen dialog, comparing
 * each trimmed form field with the object from FilterState.getInstance(). onAttach copies the
 * stored language, onCreate loads the language table, and onViewCreated fills the form from stored
 * values and then refreshes them over the network. saveChanges validates the email and copies
 * changed name, phone and language into that object. It then either submits at once or first asks
 * for the current password to update credentials with basic auth. Requests run through RxJava on
 * the IO scheduler, report on the main thread behind one shared progress dialog, and are cancelled
 * in onDetach.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.DialogFragment

import com.android.volley.AuthFailureError
import com.android.volley.VolleyError
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.aldedor.android.KeepitApplication
import com.aldedor.android.R
import com.aldedor.android.keepitcore.receiver.KeepitCoreReceiver

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.LinkedHashMap

class AccountSettingsFragment : DialogFragment() {

    /**
     * Key of the selected language, one of the keys of languages. onAttach and setLanguage set it,
     * and isLanguageChanged compares it with the stored language.
     */
    private var currentLanguage: String? = null
    /**
     * Maps a language key to its display text. It is filled in onCreate and read with !! by
     * setLanguage, so it must be loaded before any field is populated.
     */
    private var languages: LinkedHashMap<String, String>? = null
    /**
     * Shared account state. The change checks compare the form against it, collectAccountChanges
     * writes edits into it, and populateFields copies it into the form.
     */
    private val accountInfo: FilterState by lazy {
        FilterState.getInstance()
    }
    /**
     * A single instance serves every request: showProgress shows it and the request callbacks
     * dismiss it.
     */
    private val progressDialog: ProgressDialogFragment by lazy {
        ProgressDialogFragment()
    }
    /**
     * Holds only the latest subscription. Each new request overwrites it, and onDetach disposes
     * whatever is stored.
     */
    private var disposable: Disposable? = null
    /**
     * What collectAccountChanges returned in the last saveChanges, before it wrote the form into
     * accountInfo.
     */
    private var hasAccountChanges = false

    /**
     * Asks for the current password, which becomes the basic auth credential. The form is read
     * again when OK is pressed, not when the dialog opens, so if neither an email change nor a
     * password is present then, OK does nothing.
     */
    private fun showPasswordDialog() {
        val builder = AlertDialog.Builder(context!!)
        // The root view is passed only so the inflated layout gets its layout params. attachToRoot
        // is false, and the AlertDialog owns the view.
        val layoutView =
            LayoutInflater.from(context).inflate(
                R.layout.dialog_password_input_layout,
                view as ViewGroup?,
                false
            )
        val passwordInput = layoutView.findViewById<TextInputEditText>(R.id.tietPassword)
        val title = layoutView.findViewById<TextView>(R.id.toolbar_title)
        title.setText(R.string.user_settings_password_dialog_title)
        builder.setView(layoutView)
        builder.setPositiveButton(R.string.auth_resetpassword_dlg_ok) { _, _->
            val currentPassword = passwordInput.text.toString()
            // Branch order matters. The first branch runs when only the password field has text
            // and sends the credentials alone. The second runs when saveChanges found an email,
            // name, phone or language change, and submits the form after the credentials.
            if (hasEmailOrPasswordChange() && !hasAccountChanges) {
                changeEmail(currentPassword)
            } else if (hasEmailOrPasswordChange() && hasAccountChanges) {
                changeEmailAndAccountInfo(currentPassword)
            }
        }
        builder.setNegativeButton(R.string.user_settings_button_cancel) { dialogInterface, _->
            dialogInterface.cancel()
        }
        builder.show()
    }

    /**
     * On success this refills the form through populateFields, which reads accountInfo and ignores
     * the data parameter. On error only the progress dialog closes, and the form keeps its
     * contents.
     */
    private fun fetchAccountInfo() {
        showProgress()
        KeepitApplication.getInstance().networkManager.getAccountInfo(
            object : ResponseCallback<FilterState> {
                override fun onError(error: VolleyError) {
                    progressDialog.dismiss()
                }

                override fun onResponse(data: FilterState) {
                    populateFields()
                    progressDialog.dismiss()
                }
            },
            TAG
        )
    }

    /**
     * Reads R.array.languages as an array of string-array resource IDs. In each inner array, index
     * 1 becomes the key (the value currentLanguage holds) and index 0 the text shown in
     * tietLanguage. The LinkedHashMap keeps resource order, and a repeated key keeps its first
     * position but takes the later text. An entry that is not a resource throws.
     */
    private fun loadLanguages(): LinkedHashMap<String, String> {
        val languageArrayId = R.array.languages
        val typedArray = resources.obtainTypedArray(languageArrayId)
        val languageData = linkedMapOf<String, String>()

        for (i in 0 until typedArray.length()) {
            val languageResourceId = typedArray.getResourceId(i, -1)
            if (languageResourceId != -1) {
                val languageDetail = resources.getStringArray(languageResourceId)
                languageData[languageDetail[1]] = languageDetail[0]
            } else {
                throw IllegalStateException("R.array.languages is not valid")
            }
        }
        typedArray.recycle()
        return languageData
    }

    // Strips leading and trailing whitespace and control characters
    private fun getTrimmedText(editText: TextInputEditText): String {
        val inputText = editText.text?.toString() ?: ""
        var start = 0
        var end = inputText.length - 1
        var startFlag = false
        var endFlag = false
        // Scans in two phases. Until startFlag is set, start moves right past characters at or
        // below the space character; after that, end moves left until it reaches a non-blank.
        // Example: "  ab " ends with start 2 and end 3, giving "ab". Empty or all-blank input
        // leaves start past end and returns an empty string.
        while (start <= end) {
            val index = if (startFlag) end else start
            if (inputText[index].code <= ' '.code) {
                if (!startFlag) start++ else end--
            } else {
                if (!startFlag) startFlag = true else endFlag = true
            }
            if (startFlag && endFlag) {
                break
            }
        }
        return inputText.subSequence(start, end + 1).toString()
    }

    /**
     * Copies the trimmed name and phone and the picked language into accountInfo when they differ,
     * and returns true if any field differs, email included. The email is only counted here;
     * changeEmailAndAccountInfo stores it after a successful credentials update. Example: editing
     * only the phone sets accountInfo.phone and returns true.
     */
    private fun collectAccountChanges(): Boolean {
        var changed = false
        if (isUserNameChanged()) {
            accountInfo.fullName = getTrimmedText(
                requireView().findViewById(R.id.tietUserName)
            )
            changed = true
        }
        if (isPhoneChanged()) {
            accountInfo.phone = getTrimmedText(
                requireView().findViewById(R.id.tietPhone)
            )
            changed = true
        }
        if (isLanguageChanged()) {
            accountInfo.language = currentLanguage
            changed = true
        }
        if (isEmailChanged()) {
            changed = true
        }
        return changed
    }

    /**
     * True when the email differs or the password field has any non-blank text. Either case routes
     * saveChanges to the password dialog.
     */
    private fun hasEmailOrPasswordChange(): Boolean {
        return isEmailChanged() || hasPasswordInput()
    }

    /**
     * With no stored email, any non-empty input counts as a change. Otherwise any difference
     * counts, clearing the field included.
     */
    private fun isEmailChanged(): Boolean {
        val emailInput = getTrimmedText(requireView().findViewById(R.id.tietEmail))
        return if (accountInfo.email != null) {
            accountInfo.email != emailInput
        } else {
            emailInput.isNotEmpty()
        }
    }

    /**
     * Checks only for an '@'. An empty field counts as invalid, so saveChanges stops at its first
     * branch until an email is entered.
     */
    private fun isEmailInvalid(): Boolean {
        val emailInput = getTrimmedText(requireView().findViewById(R.id.tietEmail))
        return !emailInput.contains("@")
    }

    /**
     * With no stored language this returns false, so collectAccountChanges never copies a pick
     * made while the account has none.
     */
    private fun isLanguageChanged(): Boolean {
        return if (accountInfo.language != null) {
            accountInfo.language != currentLanguage
        } else {
            false
        }
    }

    private fun hasPasswordInput(): Boolean {
        val passwordInput = getTrimmedText(requireView().findViewById(R.id.tietPassword))
        return passwordInput.isNotEmpty()
    }

    /**
     * The whole trimmed input must contain a digit, a lowercase letter, an uppercase letter and
     * one of !@#$%&*(), with no whitespace and at least 10 characters. Example: "Abcdefgh1!" has
     * 10 characters and all four kinds, so it passes; "abcdefgh1!" fails for lack of an uppercase
     * letter.
     */
    private fun isPasswordValid(): Boolean {
        val passwordInput = getTrimmedText(requireView().findViewById(R.id.tietPassword))
        val regex =
            "(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#$%&*()])(?=\\S+\$).{10,}".toRegex()
        return regex.matches(passwordInput)
    }

    private fun isPhoneChanged(): Boolean {
        val phoneInput = getTrimmedText(requireView().findViewById(R.id.tietPhone))
        return if (accountInfo.phone != null) {
            accountInfo.phone != phoneInput
        } else {
            phoneInput.isNotEmpty()
        }
    }

    /**
     * Unlike the email and phone checks, a missing stored name counts as changed even when the
     * field is empty. collectAccountChanges then writes the field and returns true on every save.
     */
    private fun isUserNameChanged(): Boolean {
        val userNameInput = getTrimmedText(requireView().findViewById(R.id.tietUserName))
        return if (accountInfo.fullName != null) {
            accountInfo.fullName != userNameInput
        } else {
            true
        }
    }

    private fun logout() {
        KeepitCoreReceiver.sendForceLogoutBroadcast(context)
    }

    /**
     * The when branches are tried in order, and at most one runs. Example: with a valid email and
     * only the name edited, branch two stores the name and submits. With a new email, branch two
     * still stores name, phone and language, then falls through to branch three. If nothing
     * changed, no branch runs.
     */
    private fun saveChanges() {
        when {
            isEmailInvalid() -> {
                val emailInput = requireView().findViewById<TextInputEditText>(R.id.tietEmail)
                // Sets an empty, non-null error on the field; nothing is collected or sent.
                emailInput.error = ""
            }
            // collectAccountChanges runs first and copies changed fields into accountInfo even
            // when this branch is not taken; the password dialog reads its result.
            collectAccountChanges().also { hasAccountChanges = it } && !hasEmailOrPasswordChange() -> {
                submitAccountInfo()
            }
            hasEmailOrPasswordChange() -> {
                when {
                    // An empty password field passes, meaning only the email changed. A non-empty
                    // password must satisfy isPasswordValid before the dialog opens.
                    isPasswordValid() || !hasPasswordInput() -> {
                        showPasswordDialog()
                    }
                    else -> {
                        val passwordInput =
                            requireView().findViewById<TextInputEditText>(R.id.tietPassword)
                        passwordInput.error = getText(R.string.user_settings_bad_password)
                    }
                }
            }
        }
    }

    /**
     * Records the key and shows its display text; a key missing from languages shows null text.
     * populateFields also calls this, so a refresh resets an unsaved pick to the stored language.
     */
    private fun setLanguage(language: String) {
        currentLanguage = language
        view?.findViewById<TextView>(R.id.tietLanguage)?.text = languages!![language]
    }

    /**
     * Offers a copy of languages without the en-GB key, in resource order. The chosen key goes
     * through setLanguage.
     */
    private fun showLanguagePicker() {
        val languages = linkedMapOf<String, String>()
        this.languages?.forEach {
            if (it.key != "en-GB") {
                languages[it.key] = it.value
            }
        }
        LanguageDialogFragment().apply {
            setLanguages(languages)
            setOnLanguageSelectedListener { language -> setLanguage(language!!) }
        }.also {
            it.show(getFragmentManager()!!, LanguageDialogFragment.TAG)
        }
    }

    /**
     * The negative handler is empty, since AlertDialog buttons close the dialog themselves. Only
     * the positive button logs out.
     */
    private fun showLogoutDialog() {
        AlertDialog.Builder(context!!)
            .setCancelable(true)
            .setTitle(R.string.logout_alert_title)
            .setMessage(R.string.logout_alert_massage)
            .setPositiveButton(R.string.logout_alert_positive) { _, _ ->
                logout()
            }
            .setNegativeButton(R.string.logout_alert_negative) { _, _ ->  }
            .show()
    }

    private fun showProgress() {
        progressDialog.show(getFragmentManager()!!, ProgressDialogFragment.TAG)
    }

    /**
     * Anchored to the CoordinatorLayout inside the fragment's layout, so the view must exist.
     */
    private fun showSnackbar(text: String) {
        val container =
            requireView().findViewById<CoordinatorLayout>(R.id.coordinatorLayout)
        Snackbar.make(container, text, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Runs wrapEmitterRequest(TAG) after collectAccountChanges has updated accountInfo. True shows
     * the updated message and false the info error. The progress dialog closes on error or on
     * completion.
     */
    private fun submitAccountInfo() {
        showProgress()
        KeepitApiHelper.wrapEmitterRequest(TAG)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Boolean> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(result: Boolean) {
                    val resultMessage = if (result) {
                        getText(R.string.user_settings_message_updated)
                    } else {
                        getText(R.string.user_settings_message_info_error)
                    }
                    showSnackbar(resultMessage.toString())
                }

                override fun onError(e: Throwable) {
                    progressDialog.dismiss()
                    showSnackbar(getText(R.string.user_settings_message_info_error).toString())
                }

                override fun onComplete() {
                    progressDialog.dismiss()
                }
            })
    }

    /**
     * Sends the new form email, and an empty password field as null. True shows the updated
     * message, false the credentials error, and a Volley AuthFailureError the auth-credentials
     * message. On completion the password field is cleared through the nullable view.
     */
    private fun changeEmail(currentPassword: String) {
        showProgress()
        val email = getTrimmedText(requireView().findViewById(R.id.tietEmail))
        val newPassword =
            getTrimmedText(requireView().findViewById(R.id.tietPassword))
                .ifEmpty { null }
        // Basic auth uses the stored email with the password typed into the dialog, not
        // the new email from the form.
        val basicTokenHeaders = AuthHeaderProvider().basicAuthHeaders(accountInfo.email, currentPassword)
        KeepitApiHelper
            .updateCredentials(email, newPassword, basicTokenHeaders, TAG)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Boolean> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(result: Boolean) {
                    val resultMessage = if (result) {
                        getText(R.string.user_settings_message_updated)
                    } else {
                        getText(R.string.user_settings_message_credentials_error)
                    }
                    showSnackbar(resultMessage.toString())
                }

                override fun onError(e: Throwable) {
                    progressDialog.dismiss()
                    val errorMessage = if (e is AuthFailureError) {
                        getString(R.string.auth_error_credentials)
                    } else {
                        getText(R.string.user_settings_message_credentials_error).toString()
                    }
                    showSnackbar(errorMessage)
                }

                override fun onComplete() {
                    progressDialog.dismiss()
                    val passwordInput = view?.findViewById<TextView>(R.id.tietPassword)
                    passwordInput?.text = ""
                }
            })
    }

    /**
     * Runs the same credentials step as changeEmail, then wrapEmitterRequest(TAG, result). The
     * final result picks the message, and false shows the unknown-error text. Errors from either
     * step end in the same onError.
     */
    private fun changeEmailAndAccountInfo(currentPassword: String) {
        showProgress()
        val email = getTrimmedText(requireView().findViewById(R.id.tietEmail))
        val newPassword =
            getTrimmedText(requireView().findViewById(R.id.tietPassword))
                .ifEmpty { null }
        val basicTokenHeaders = AuthHeaderProvider().basicAuthHeaders(accountInfo.email, currentPassword)
        // If this succeeds, the stored email is replaced with the form's email before the chained
        // request. A false result still reaches wrapEmitterRequest, carrying the flag.
        KeepitApiHelper
            .updateCredentials(email, newPassword, basicTokenHeaders, TAG)
            .flatMap { result ->
                if (result) {
                    accountInfo.email = getTrimmedText(
                        requireView().findViewById(R.id.tietEmail)
                    )
                }
                KeepitApiHelper.wrapEmitterRequest(TAG, result)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Boolean> {
                override fun onNext(result: Boolean) {
                    val resultMessage = if (result) {
                        getText(R.string.user_settings_message_updated)
                    } else {
                        getText(R.string.error_unknown)
                    }
                    showSnackbar(resultMessage.toString())
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onError(e: Throwable) {
                    progressDialog.dismiss()
                    val errorMessage = if (e is AuthFailureError) {
                        getString(R.string.auth_error_credentials)
                    } else {
                        getText(R.string.user_settings_message_credentials_error).toString()
                    }
                    showSnackbar(errorMessage)
                }

                override fun onComplete() {
                    progressDialog.dismiss()
                    val passwordInput = view?.findViewById<TextView>(R.id.tietPassword)
                    passwordInput?.text = ""
                }
            })
    }

    /**
     * Copies only non-null stored values, so a field whose stored value is null keeps what is
     * typed. A stored language also resets currentLanguage through setLanguage.
     */
    private fun populateFields() {
        if (accountInfo.fullName != null) {
            val userNameInput = view?.findViewById<TextView>(R.id.tietUserName)
            userNameInput?.text = accountInfo.fullName
        }
        if (accountInfo.email != null) {
            val emailInput = view?.findViewById<TextView>(R.id.tietEmail)
            emailInput?.text = accountInfo.email
        }
        if (accountInfo.phone != null) {
            val phoneInput = view?.findViewById<TextView>(R.id.tietPhone)
            phoneInput?.text = accountInfo.phone
        }
        if (accountInfo.language != null) {
            accountInfo.language?.let { setLanguage(it) }
        }
    }

    /**
     * currentLanguage starts equal to the stored language, so isLanguageChanged stays false until
     * a new pick.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        currentLanguage = accountInfo.language
    }

    /**
     * Loading here, before onViewCreated, lets populateFields reach setLanguage with languages
     * already set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        languages = loadLanguages()
    }

    /**
     * Builds a titleless, full-width, full-height dialog with a white background. The
     * RelativeLayout is only initial content, because DialogFragment later installs the
     * onCreateView view as the dialog's content.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val baseLayout = RelativeLayout(activity)
        baseLayout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return Dialog(activity!!, R.style.CustomDialogTheme).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window!!.setGravity(Gravity.CENTER_HORIZONTAL)
            setContentView(baseLayout)
            window!!.setBackgroundDrawable(
                ColorDrawable(
                    FormatUtils.getColor(R.color.white)
                )
            )
            window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * The cast lets showPasswordDialog use the root view as an inflate parent.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_user_settings, container, false) as ViewGroup

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Requests made by fetchAccountInfo and KeepitApiHelper are tagged with TAG, so they are
        // cancelled here along with the subscription.
        if (disposable?.isDisposed == false) {
            disposable?.dispose()
        }
        KeepitApplication.getInstance().cancelPending(this)
        KeepitApplication.getInstance().cancelPending(TAG)
    }

    /**
     * Wires the buttons and fields, then shows stored values at once and refreshes them over the
     * network.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.fragmentTitle).setText(R.string.user_settings_fragment_title)
        requireView().findViewById<Button>(R.id.cancelButton).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<Button>(R.id.saveButton).setOnClickListener {
            saveChanges()
        }
        requireView().findViewById<Button>(R.id.logoutButton).setOnClickListener {
            showLogoutDialog()
        }
        // Checks the email when focus leaves the field and sets the same empty error that
        // saveChanges sets.
        requireView().findViewById<TextInputEditText>(R.id.tietEmail).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && isEmailInvalid()) {
                val emailInput = requireView().findViewById<TextInputEditText>(R.id.tietEmail)
                emailInput.error = ""
            }
        }
        requireView().findViewById<TextInputEditText>(R.id.tietLanguage).apply {
            // A null keyListener blocks typing, so the language changes only through the picker.
            // The click listener is still needed because tapping an already-focused field does not
            // change focus.
            keyListener = null
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                   showLanguagePicker()
                }
            }
            setOnClickListener {
                showLanguagePicker()
            }
        }
        populateFields()
        fetchAccountInfo()
    }

    companion object {
        /**
         * canonicalName is non-null for this named top-level class, so the !! holds.
         */
        val TAG: String = AccountSettingsFragment::class.java.canonicalName!!
        val tag: String
            get() = TAG
    }
}
