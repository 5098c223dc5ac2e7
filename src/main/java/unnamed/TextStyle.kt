/*
 * Pairs each kind of what's-new text with a style resource and a dimension resource. marginRes is
 * a resource id, not a size, so it has to be resolved through Resources before it can serve as a
 * margin.
 */
package unnamed

import androidx.annotation.DimenRes
import androidx.annotation.StyleRes
import com.aldedor.android.R

/**
 * The kinds of text in the what's-new dialog: a text appearance each, and the top margin that
 * separates it from the item above.
 */
enum class TextStyle(@StyleRes val appearance: Int, @DimenRes val marginRes: Int) {
    TITLE(R.style.TextStyle_Title, R.dimen.text_style_title_margin),
    SUBTITLE(R.style.TextStyle_Subtitle, R.dimen.text_style_subtitle_margin),
    REGULAR(R.style.TextStyle_Regular, R.dimen.text_style_regular_margin),
    BULLET_LIST_ITEM(R.style.TextStyle_BulletListItem, R.dimen.text_style_bullet_margin)
}
