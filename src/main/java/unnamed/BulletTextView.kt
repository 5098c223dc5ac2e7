/*
 * A TextView that can show its whole current text as one bullet item, with bullet padding and a
 * blue color taken from resources. applyBulletSpan reads the text already set, wraps it in a
 * SpannableString carrying a BulletSpan and sets it back. It must therefore run after the text is
 * assigned, and again after any later plain setText. The JvmOverloads constructor lets the view be
 * built from code or inflated.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BulletSpan
import android.util.AttributeSet
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.aldedor.android.R

class BulletTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : TextView(context, attrs, defStyleAttr, defStyleRes) {

    internal val spans = mutableMapOf<String, BulletSpan>()

    fun applyBulletSpan() {
        val spannable = SpannableString(text)

        // On P and later the bullet size resource is passed as well; the older BulletSpan
        // constructor takes only the gap and the color.
        val span = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            NoOp.performNoOp()
            BulletSpanFactory.createBulletSpan(
                resources.getDimensionPixelSize(R.dimen.popup_text_bullet_padding),
                ContextCompat.getColor(context, R.color.blue),
                resources.getDimensionPixelSize(R.dimen.popup_text_bullet_size))
        } else {
            BulletSpan(resources.getDimensionPixelSize(R.dimen.popup_text_bullet_padding),
                ContextCompat.getColor(context, R.color.blue))
        }

        // One span covers the full text from 0 to its length; exclusive bounds mean text later
        // inserted at either edge is not covered.
        spannable.setSpan(
            span,
            0, text.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        setText(spannable)
    }
}
