/*
 * Shows a long Material snackbar styled as an error, with an optional action. showError picks the
 * action label, forwards clicks to the caller's callback, then applies the error background,
 * colors and action font before showing it.
 */
package unnamed

import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat

import com.google.android.material.snackbar.Snackbar
import com.aldedor.android.R

object SnackbarHelper {

    fun showError(
        coordinatorLayout: CoordinatorLayout,
        text: String,
        @StringRes actionTextRes: Int = 0,
        actionText: String = "",
        action: ActionCallback = {}
    ) {
        Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_LONG).apply {
            // An action is added only for a nonzero resource id or a nonempty label; if both are
            // given, the literal label wins.
            if (actionTextRes != 0 || actionText.isNotEmpty()) {
                if (actionText.isEmpty()) {
                    setAction(actionTextRes) {
                        dispatchActionClick(action, it)
                    }
                } else {
                    setAction(actionText) {
                        dispatchTextActionClick(action, it)
                    }
                }
            }
            view.background = coordinatorLayout.context.getDrawable(R.drawable.snackbar_error_background_shadow)
            view.findViewById<TextView>(R.id.snackbar_text)?.let { textView ->
                textView.setTextColor(FormatUtils.getColor(R.color.snack_bar_error_text))
            }
            val button = view.findViewById<Button>(R.id.snackbar_action)
            button?.setTextColor(FormatUtils.getColor(R.color.snack_bar_error_action))

            val helveticaRomanFont = ResourcesCompat.getFont(button.context, R.font.helvetica_ltstd_roman)
            button.typeface = helveticaRomanFont
            // Shown last so all styling is applied first.
            show()
        }
    }

    /**
     * Ignores the clicked view and just runs the callback.
     */
    private fun dispatchActionClick(action: ActionCallback, it: View?) {
        action.invoke()
    }

    private fun dispatchTextActionClick(action: ActionCallback, it: View?) {
        action.invoke()
    }
}

/**
 * Parameterless callback for the action click; showError's default does nothing.
 */
typealias ActionCallback = () -> Unit
