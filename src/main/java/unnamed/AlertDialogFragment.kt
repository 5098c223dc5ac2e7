/*
 * Shows a non-cancelable alert dialog whose type, message and description all come from the
 * fragment arguments. newInstance packs these values into a Bundle. After the layout is inflated,
 * onViewCreated reads them back: it first styles the title, message and description views for the
 * alert type, then fills in the message and description text. The action button runs
 * dismissAction, which calls dismiss() unless setDismissAction has replaced it. That replacement
 * is held only in a field and is not stored in the arguments.
 */
package unnamed

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.Nullable
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import com.aldedor.android.R

class AlertDialogFragment : DialogFragment() {

    /**
     * Read once, on first access from onViewCreated. The cast is to a non-null type, so a bundle
     * without a "type" entry throws here rather than falling back to a default.
     */
    private val type: AlertType by lazy {
        arguments?.getSerializable("type") as AlertType
    }

    /**
     * If a caller replaces this action, the dialog closes only when the new action itself
     * dismisses it, because the action button is the only close path.
     */
    private var dismissAction: () -> Unit = {
        dismiss()
    }

    companion object Factory {
        /**
         * text and description are string resource ids, and 0 means "none" to onViewCreated. args
         * are format arguments for text and are stored only when non-null. type has a default, so
         * callers that omit it must pass the other values by name.
         */
        fun newInstance(
            type: AlertType = AlertType.ERROR,
            @StringRes text: Int,
            @StringRes description: Int,
            @Nullable args: Array<String>? = null
        ): AlertDialogFragment {
            val fragment = AlertDialogFragment()
            val bundle = Bundle()
            bundle.putSerializable("type", type)
            args?.let {
                bundle.putStringArray("args", args)
            }
            bundle.putInt("text", text)
            bundle.putInt("description", description)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Defines which text and colors that is being used when displaying the error box.
     */
    private fun applyErrorStyle() {
        // Each lookup goes through view and null-safe calls, so this does nothing if called before
        // onCreateView or after the view is destroyed, and it skips any view the layout lacks.
        view?.findViewById<TextView?>(R.id.titleView)?.apply {
            setText(R.string.dialog_alert_error_title)
            setBackgroundColor(FormatUtils.getColor(R.color.dialog_error_title_background))
            setTextColor(FormatUtils.getColor(R.color.dialog_error_title_text))
        }
        view?.findViewById<TextView?>(R.id.messageView)?.apply {
            setTextColor(FormatUtils.getColor(R.color.dialog_error_text))
        }
        view?.findViewById<TextView?>(R.id.descriptionView)?.apply {
            setTextColor(FormatUtils.getColor(R.color.dialog_error_description_text))
        }
    }

    /**
     * Defines which text and colors that is being used when displaying the info box.
     */
    private fun applyInfoStyle() {
        view?.findViewById<TextView?>(R.id.titleView)?.apply {
            setText(R.string.dialog_alert_info_title)
            setBackgroundColor(FormatUtils.getColor(R.color.dialog_info_title_background))
            setTextColor(FormatUtils.getColor(R.color.dialog_info_title_text))
        }
        view?.findViewById<TextView?>(R.id.messageView)?.apply {
            setTextColor(FormatUtils.getColor(R.color.dialog_info_text))
        }
        view?.findViewById<TextView?>(R.id.descriptionView)?.apply {
            setTextColor(FormatUtils.getColor(R.color.dialog_info_description_text))
        }
    }

    /**
     * Defines which text and colors that is being used when displaying the warning box.
     */
    private fun applyWarningStyle() {
        view?.findViewById<TextView?>(R.id.titleView)?.apply {
            setText(R.string.dialog_alert_warning_title)
            setBackgroundColor(FormatUtils.getColor(R.color.dialog_warning_title_background))
            setTextColor(FormatUtils.getColor(R.color.dialog_warning_title_text))
        }
        view?.findViewById<TextView?>(R.id.messageView)?.apply {
            setTextColor(FormatUtils.getColor(R.color.dialog_warning_text))
        }
        view?.findViewById<TextView?>(R.id.descriptionView)?.apply {
            setTextColor(FormatUtils.getColor(R.color.dialog_warning_description_text))
        }
    }

    fun setDismissAction(action: () -> Unit) {
        dismissAction = action
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Disables the back button and outside touches, so the action button is the only way to
        // close the dialog. activity!! throws if the fragment is not attached.
        isCancelable = false
        return Dialog(activity!!, R.style.KeepitDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // the content
        return inflater.inflate(R.layout.fragment_dialog_keepit_alert, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ERROR, and any later enum value, falls through to the error style.
        when (type) {
            AlertType.WARNING -> applyWarningStyle()
            AlertType.INFO -> applyInfoStyle()
            else -> applyErrorStyle()
        }

        arguments?.let {
            // 0 is the default when the key is missing and is never a valid resource id. For
            // example, text "%1$s files" with args ["3"] shows "3 files".
            val text = it.getInt("text", 0)
            if (text != 0) {
                val args = it.getStringArray("args")
                if (args != null && args.isNotEmpty()) {
                    view.findViewById<TextView?>(R.id.messageView)?.text = resources.getString(text, *args)
                } else {
                    view.findViewById<TextView?>(R.id.messageView)?.setText(text)
                }
            } else {
                // Hide the message text field if no message is sent in
                view.findViewById<TextView?>(R.id.messageView)?.visibility = View.GONE
            }

            // Unlike the message, a missing description leaves the description view as the layout
            // defines it instead of hiding it.
            val description = it.getInt("description", 0)
            if (description != 0) {
                view.findViewById<TextView>(R.id.descriptionView).setText(description)
            }
        }

        // dismissAction is looked up at click time, so calling setDismissAction after the dialog
        // is shown still takes effect.
        view.findViewById<Button?>(R.id.actionButton)?.setOnClickListener {
            dismissAction.invoke()
        }

    }

    /**
     * WARNING and INFO each have their own style method, while ERROR is handled by the else branch
     * in onViewCreated.
     */
    enum class AlertType {
        ERROR,
        WARNING,
        INFO
    }
}
