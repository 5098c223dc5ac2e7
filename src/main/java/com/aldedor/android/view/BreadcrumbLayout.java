/*
 * Keeps a list of Crumb objects in step with the TextViews of a horizontal strip, together with
 * one selected crumb. Tapping a crumb selects it, tells the listener and then cuts the trail back
 * so that the tapped crumb is last. Adding, removing and clearing change the selection without
 * telling the listener. A new crumb is scrolled into view once it has been added.
 */
package com.aldedor.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal trail of folder names. A tap on a crumb tells the listener which crumb was chosen,
 * the way a tab strip reports its tabs.
 */
public class BreadcrumbLayout extends HorizontalScrollView {

    public interface OnBreadcrumbSelectedListener {
        void onCrumbSelected(Crumb crumb);

        void onCrumbUnselected(Crumb crumb);

        void onCrumbReselected(Crumb crumb);
    }

    public class Crumb {
        private final TextView view;
        private Object tag;

        Crumb() {
            view = new TextView(getContext());
            // 8 dp in pixels: at density 2 the padding is 16 px.
            int padding = (int) (8 * getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            view.setOnClickListener(v -> {
                selectCrumb(this, true);
                // The listener has gone back to this crumb's folder: the crumbs after it go.
                for (int last = crumbs.size() - 1; last > getPosition() && getPosition() >= 0; last--) {
                    removeCrumbAt(last);
                }
            });
        }

        public int getPosition() {
            return crumbs.indexOf(this);
        }

        public Crumb setText(CharSequence text) {
            // Before addCrumb, position() is the index the crumb will get, so only the first crumb
            // lacks the "> " prefix; the prefix is fixed at the time the text is set.
            view.setText(position() > 0 ? "> " + text : text);
            return this;
        }

        public Crumb setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Object getTag() {
            return tag;
        }

        private int position() {
            int index = crumbs.indexOf(this);
            // A crumb not yet in the list counts as the next one to be added.
            return index < 0 ? crumbs.size() : index;
        }
    }

    private final LinearLayout strip;
    private final List<Crumb> crumbs = new ArrayList<>();
    private Crumb selected;
    private OnBreadcrumbSelectedListener listener;

    public BreadcrumbLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnBreadcrumbSelectedListener(OnBreadcrumbSelectedListener listener) {
        this.listener = listener;
    }

    public int getCrumbCount() {
        return crumbs.size();
    }

    public Crumb newCrumb() {
        return new Crumb();
    }

    public void addCrumb(Crumb crumb, boolean setSelected) {
        crumbs.add(crumb);
        strip.addView(crumb.view);
        if (setSelected) {
            selectCrumb(crumb, false);
        }
        // Posted, so the scroll runs after the new view has been laid out and the strip's width
        // includes it.
        post(() -> fullScroll(View.FOCUS_RIGHT));
    }

    public void removeCrumbAt(int position) {
        if (position < 0 || position >= crumbs.size()) {
            return;
        }
        Crumb crumb = crumbs.remove(position);
        strip.removeView(crumb.view);
        // When the selected crumb is removed, the new last crumb is selected without telling the
        // listener.
        if (crumb == selected) {
            selected = null;
            if (!crumbs.isEmpty()) {
                selectCrumb(crumbs.get(crumbs.size() - 1), false);
            }
        }
    }

    public void removeAllCrumbs() {
        crumbs.clear();
        strip.removeAllViews();
        selected = null;
    }

    /**
     * Marks the crumb as selected; only a tap (notify) reports it to the listener.
     */
    private void selectCrumb(Crumb crumb, boolean notify) {
        Crumb previous = selected;
        if (previous != null) {
            previous.view.setSelected(false);
        }
        selected = crumb;
        crumb.view.setSelected(true);
        if (!notify || listener == null) {
            return;
        }
        // Tapping the selected crumb again reports a reselect; otherwise the old crumb is reported
        // as unselected before the new one is reported as selected.
        if (previous == crumb) {
            listener.onCrumbReselected(crumb);
        } else {
            if (previous != null) {
                listener.onCrumbUnselected(previous);
            }
            listener.onCrumbSelected(crumb);
        }
    }
}
