package unnamed

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * Overlapping version: Both vertical and horizontal dividers are provided. The will be drawn at the same time on
 * each item view. They will be drawn over the item views if necessary.
 *
 * Non-overlapping version: Intrinsic heights/widths of dividers will be used to calculate size and offsets.
 * Note: All divider drawables MUST provide valid intrinsic heights/widths in case of non-overlapping version.
 * Because there is no other way to calculate offsets.
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
class ListDividerDecoration(
    private val horizontalDivider: Drawable?,
    private val verticalDivider: Drawable?,
    private val overlapping: Boolean
) : RecyclerView.ItemDecoration() {

    /**
     * Intrinsic height for the horizontal divider drawable.
     */
    private val horizontalHeight = horizontalDivider?.intrinsicHeight ?: 0
    /**
     * Intrinsic width for the vertical divider drawable.
     */
    private val verticalWidth = verticalDivider?.intrinsicWidth ?: 0

    /**
     * Horizontal divider only; no vertical divider is drawn.
     */
    constructor(dividerDrawable: Drawable?, overlapping: Boolean): this(dividerDrawable, null, overlapping)

    /**
     * Overlapping dividers reserve no space. The last adapter item reserves none either, so no
     * trailing divider is added. Requires an adapter to be set.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (overlapping || parent.getChildAdapterPosition(view) == parent.adapter!!.itemCount - 1) {
            outRect.set(0, 0, 0, 0)
        } else {
            outRect.set(0, 0, verticalWidth, horizontalHeight)
        }
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val childCount = parent.childCount
        if (childCount == 0) {
            return
        }
        // This value will be used for determining decorations' coincidence.
        // For overlapping dividers:
        //      - acceptable horizontal offset for vertical dividers will be lower than 1 pixel;
        //      - acceptable vertical offset for horizontal dividers will be lower than 1 pixel.
        // For non-overlapping:
        //      - acceptable horizontal offset for vertical dividers will be right after view width (+1 pixel);
        //      - acceptable vertical offset for horizontal dividers will be right after view height (+1 pixel).
        val horizontalCompareMargin = if (overlapping) 1f else horizontalHeight + 1f
        val verticalCompareMargin = if (overlapping) 1f else verticalWidth + 1f

        // Each child is paired with the next one, so the last laid-out child never gets its own
        // divider.
        for (i in 0 until childCount - 1) {
            val child = parent.getChildAt(i)
            val nextChild = parent.getChildAt(i + 1)
            if (child.visibility != View.VISIBLE || nextChild.visibility != View.VISIBLE) {
                continue
            }
            // Translations are included so that dividers follow views while they animate.
            val bottomChild = child.bottom + child.translationY
            val nextChildTop = nextChild.top + nextChild.translationY
            val rightChild = child.right + child.translationX
            val nextChildLeft = nextChild.left + nextChild.translationX
            // Adjacency test. Example, non-overlapping with horizontalHeight 2: the margin is 3,
            // so bottom 100 and next top 102 (gap 2) count as touching.
            if (horizontalHeight != 0 && abs(nextChildTop - bottomChild) < horizontalCompareMargin
                || verticalWidth != 0 && abs(nextChildLeft - rightChild) < verticalCompareMargin
            ) {

                val childElevation = ViewCompat.getTranslationZ(child) + ViewCompat.getElevation(child)
                // Draw dividers only between views at the same elevation.
                if (abs(ViewCompat.getTranslationZ(nextChild) + ViewCompat.getElevation(nextChild) - childElevation) >= 1) {
                    continue
                }
                val alpha = child.alpha
                val nextChildAlpha = nextChild.alpha
                // Adding 0.5 before truncating rounds positive offsets to the nearest pixel.
                val xTransitionOffset = (child.translationX + 0.5f).toInt()
                val yTransitionOffset = (child.translationY + 0.5f).toInt()
                if (horizontalHeight != 0) {
                    val leftHorizontalBound = child.left
                    val rightHorizontalBound = child.right

                    // Overlapping dividers are drawn inside the child's bottom edge. Otherwise
                    // they fill the offset gap below it.
                    val topHorizontalBound = child.bottom - (if (overlapping) horizontalHeight else 0)
                    val bottomHorizontalBound = topHorizontalBound + horizontalHeight
                    // A non-zero horizontalHeight only comes from a non-null divider.
                    val d = horizontalDivider!!
                    // Averages the two children's alphas onto 0..255. Example: 1.0 and 0.5 give
                    // 1.5 * 127.5 + 0.5, which is 191.
                    d.alpha = ((alpha + nextChildAlpha) * 127.5f + 0.5f).toInt()
                    d.setBounds(
                            leftHorizontalBound + xTransitionOffset,
                            topHorizontalBound + yTransitionOffset,
                            rightHorizontalBound + xTransitionOffset,
                            bottomHorizontalBound + yTransitionOffset
                    )
                    d.draw(canvas)
                }
                if (verticalWidth != 0) {
                    // Same placement rule as the horizontal divider, along the child's right edge.
                    val leftVerticalBound = child.right - (if (overlapping) verticalWidth else 0)
                    val rightVerticalBound = verticalWidth + leftVerticalBound
                    val topVerticalBound = child.top
                    val bottomVerticalBound = child.bottom
                    val d = verticalDivider!!
                    d.alpha = ((alpha + nextChildAlpha) * 127.5f + 0.5f).toInt()
                    d.setBounds(
                            leftVerticalBound + xTransitionOffset,
                            topVerticalBound + yTransitionOffset,
                            rightVerticalBound + xTransitionOffset,
                            bottomVerticalBound + yTransitionOffset
                    )
                    d.draw(canvas)
                }
            }
        }
    }
}
