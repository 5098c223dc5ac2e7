/*
 * Lets a zoomable TouchImageView keep horizontal drags while it can still pan in that direction,
 * and otherwise uses ViewPager's normal check, so swiping changes pages only at the image's edge.
 */
package com.aldedor.android.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.aldedor.android.view.TouchImageView;

public class PreviewViewPager extends ViewPager {
    public PreviewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView) {
            return ((TouchImageView) v).canPanHorizontally(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
