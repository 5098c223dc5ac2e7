/*
 * Adds nothing to ImageView; its one constructor is the two-argument form that layout inflation
 * calls.
 */
package com.aldedor.android.widget.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The arrow at the end of an expandable group's row, declared in its layout.
 */
public class ExpandableItemIndicator extends ImageView {
    public ExpandableItemIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
