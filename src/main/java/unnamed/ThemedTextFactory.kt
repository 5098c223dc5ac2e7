/*
 * Builds a BulletTextView for a text style, themed by the style's appearance resource and given
 * that text. Titles and subtitles get the bold font and other styles the light one, and bullet
 * list items also get a bullet span.
 */
package unnamed

import android.content.Context
import android.graphics.Typeface
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import com.aldedor.android.R

fun TextStyle.createStyledText(context: Context, text: String): BulletTextView =
    BulletTextView(ContextThemeWrapper(context, appearance), null, 0, appearance).apply {
        TextViewCompat.setTextAppearance(this, appearance)

        val boldTypeface = ResourcesCompat.getFont(context, R.font.helvetica_ltstd_bold)
        val lightTypeface = ResourcesCompat.getFont(context, R.font.helvetica_ltstd_light)
        if (this@createStyledText == TextStyle.TITLE || this@createStyledText == TextStyle.SUBTITLE) {
            setTypeface(boldTypeface, Typeface.BOLD)
        } else {
            setTypeface(lightTypeface, Typeface.NORMAL)
        }

        this.text = text

        // Must follow the text assignment, because applyBulletSpan copies the current text and
        // spans its full length.
        if (this@createStyledText == TextStyle.BULLET_LIST_ITEM) {
            applyBulletSpan()
        }
    }
