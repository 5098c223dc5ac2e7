/*
 * Shows a non-cancelable release-notes dialog and reports confirm and back presses to the host
 * activity, which onAttach requires to implement the listener. onCreateDialog wires the back key,
 * the confirm button and a scroll listener. Each time the dialog is shown it sets the title,
 * appends the styled items and schedules the confirm button to be enabled after six seconds.
 * Reaching the bottom of the scroll enables it sooner. Code here only ever enables that button.
 * onDismiss cancels the pending enable, and onResume sizes the window to a fraction of the screen.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.aldedor.android.R

class WhatsNewDialogFragment : DialogFragment() {

    interface WhatsNewDialogListener {
        fun onConfirm()
        fun onDismiss()
    }

    /**
     * Assigned in onAttach; reading it before attach throws.
     */
    lateinit var listener: WhatsNewDialogListener

    internal val items = LinkedHashMap<Pair<String, TextStyle>, View?>()
    /**
     * Bound to the main looper so the delayed enable touches views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val enableRunnable = Runnable {
        dialog?.findViewById<TextView?>(R.id.dialogWhatsNew_button_confirm)?.isEnabled = true
    }

    /**
     * Run on dismiss so a delayed enable cannot fire after the dialog is gone.
     */
    private fun cancelEnableDelay() {
        handler.removeCallbacks(enableRunnable)
    }

    private fun addWhatsNewItems() {
        // The first item gets no top margin
        var isFirstItem = true
        // Order is fixed: title, regular paragraph, then one bullet per string-array entry; with
        // three bullets five views are added.
        val itemList: MutableList<Pair<String, TextStyle>> = mutableListOf(
            getString(R.string.dialogWhatsNew_content_title_1) to TextStyle.TITLE,
            getString(R.string.dialogWhatsNew_content_text_1) to TextStyle.REGULAR
        )
        for (bullet in resources.getStringArray(R.array.whatsNewBullet_1)) {
            itemList.add(bullet to TextStyle.BULLET_LIST_ITEM)
        }
        itemList.forEach { item ->

            val (text, style) = item
            val view = style.createStyledText(requireContext(), text)

            val paddingIndent: Int
            if (isFirstItem) {
                paddingIndent = 0
                isFirstItem = false
            } else {
                // Later items get the style's margin resource converted to pixels as their top
                // margin.
                paddingIndent = style.marginRes.let { resource ->
                    context!!.resources.getDimensionPixelSize(resource)
                }
            }

            val params = LinearLayout
                .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = paddingIndent }

            // Runs from the show listener, so the dialog exists and its layout is inflated.
            dialog!!.findViewById<LinearLayout>(R.id.dialogWhatsNew_layout).addView(view, params)
        }
    }

    /**
     * True when the content's bottom edge is within the visible area: a child bottom of 1500 with
     * height 800 and scrollY 700 gives 1500 <= 1500. False without a scroll view or child.
     */
    private fun isScrolledToBottom(): Boolean {
        val scrollParent = dialog?.findViewById<ScrollView?>(R.id.dialogWhatsNew_scroll) ?: return false
        val scrollChild = scrollParent.getChildAt(0)
        return scrollChild != null &&
                scrollChild.bottom <= (scrollParent.height + scrollParent.scrollY)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            listener = context as WhatsNewDialogListener
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException("$context must implement WhatsNewDialogListener")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let { act ->
            val viewInflater = requireActivity().layoutInflater
            val dialog = Dialog(act)
            dialog.apply {
                setContentView(viewInflater.inflate(R.layout.dialog_whats_new, null, false))
                setCanceledOnTouchOutside(false)
                // Not cancelable, so back presses reach the key listener instead of closing the
                // dialog.
                setCancelable(false)
                setOnKeyListener { _, keyCode, event ->
                    return@setOnKeyListener if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                        // Only the release of back is handled; the listener is told, but the
                        // dialog is not dismissed here.
                        listener.onDismiss()
                        true
                    } else false
                }
                // Set listeners
                findViewById<TextView>(R.id.dialogWhatsNew_button_confirm).setOnClickListener { confirmButtonTextView ->
                    listener.onConfirm()
                    // The listener hears the confirm before the dialog is dismissed.
                    this@WhatsNewDialogFragment.dismiss()
                }
                // Scroll listener
                findViewById<ScrollView>(R.id.dialogWhatsNew_scroll).viewTreeObserver.addOnScrollChangedListener {
                    // Once enabled, the button is no longer checked; until then each scroll sets
                    // it to the bottom test's result.
                    if (!findViewById<TextView>(R.id.dialogWhatsNew_button_confirm).isEnabled) {
                        //We'll enable the button on scrolling down. Once it is enabled, we don't care anymore
                        // So this part is only for the initial load
                        findViewById<TextView>(R.id.dialogWhatsNew_button_confirm).isEnabled =
                            isScrolledToBottom()
                    }
                }
                setOnShowListener {
                    findViewById<TextView>(R.id.dialogWhatsNew_title).text =
                        resources.getString(R.string.dialogWhatsNew_title_release, "1.15.9")
                    // Posting through the scroll view puts the six-second timer behind work
                    // already queued on it.
                    findViewById<ScrollView>(R.id.dialogWhatsNew_scroll).post {
                        handler.postDelayed(enableRunnable, DIALOG_ENABLE_DELAY_MILLIS)
                    }
                    //Add the items
                    addWhatsNewItems()
                }
            }
        }
            ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearItems()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Removes a still pending enable.
        cancelEnableDelay()
    }

    override fun onResume() {
        super.onResume()
        dialog!!.window?.apply {
            // A 1080 px wide, 2340 px high screen gives a window of 1036 by 1825 px, since the
            // products are truncated.
            val dialogWidth = (resources.displayMetrics.widthPixels * DIALOG_WIDTH_FACTOR).toInt()
            val dialogHeight = (resources.displayMetrics.heightPixels * DIALOG_HEIGHT_FACTOR).toInt()
            attributes = attributes.apply {
                width = dialogWidth
                height = dialogHeight
            }
        }
    }

    fun clearItems() {
        items.clear()
    }

    companion object {
        private const val DIALOG_ENABLE_DELAY_MILLIS = 6_000L
        private const val DIALOG_WIDTH_FACTOR = 0.96
        private const val DIALOG_HEIGHT_FACTOR = 0.78
    }
}
