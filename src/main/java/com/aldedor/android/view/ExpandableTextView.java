/*
 * Switches setMaxLines between two lines and no limit, and keeps a flag that getOriginalHeight
 * reads to compute the height of the state being entered.
 */
package com.aldedor.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that shows its first lines when collapsed and the whole text when expanded.
 * {@link #getOriginalHeight()} is the text's height in the current state, for callers that animate
 * from the height last measured.
 */
public class ExpandableTextView extends AppCompatTextView {
    private static final int COLLAPSED_LINES = 2;

    private boolean collapsed = true;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(COLLAPSED_LINES);
    }

    public void toggle() {
        collapsed = !collapsed;
        setMaxLines(collapsed ? COLLAPSED_LINES : Integer.MAX_VALUE);
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Height of the lines shown in the current state, before the next layout pass applies it.
     */
    public int getOriginalHeight() {
        if (getLayout() == null) {
            return getMeasuredHeight();
        }
        // A five-line text, collapsed, measures to the top of its third line; a one-line text
        // stays at one. The compound paddings include any drawables.
        int lines = collapsed ? Math.min(COLLAPSED_LINES, getLineCount()) : getLineCount();
        return getLayout().getLineTop(lines) + getCompoundPaddingTop() + getCompoundPaddingBottom();
    }
}
