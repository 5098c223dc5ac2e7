/*
 * Base for a grouped RecyclerView adapter driven by AdapterCallbacks. Groups and children get view
 * type 0, no group starts expanded, and every expand or collapse request is allowed unless
 * canExpand or canCollapse is overridden. The position-based RecyclerView methods are final with
 * fixed results (count 0, id -1, type 0, no holder created), so subclasses cannot override them.
 * The payload variants of the bind and expand/collapse callbacks drop the payload and forward to
 * the simpler overloads.
 */
package unnamed;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class BaseSelectableAdapter extends RecyclerView.Adapter implements AdapterCallbacks {
    @Override
    public int getChildItemViewType(int group, int child) {
        return 0;
    }

    @Override
    public boolean isGroupInitiallyExpanded(int group) {
        return false;
    }

    /**
     * By default every group can be expanded and collapsed.
     */
    public  boolean canExpand(int group, boolean fromUser) {
        return true;
    }

    public boolean canCollapse(int group, boolean fromUser) {
        return true;
    }

    @Override
    public int getGroupItemViewType(int group) {
        return 0;
    }

    @Override public final int getItemCount() { return 0; }
    @Override public final long getItemId(int position) { return -1; }
    @Override public final int getItemViewType(int position) { return 0; }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int group, int viewType, List payloads) {
        onBindHeaderViewHolder(holder, group, viewType);
    }

    @Override
    public boolean canExpandGroup(int group, boolean fromUser, Object payload) {
        return canExpand(group, fromUser);
    }

    @Override
    public boolean canCollapseGroup(int group, boolean fromUser, Object payload) {
        return canCollapse(group, fromUser);
    }

    @Override public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
    @Override public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int group, int child, int viewType, List payloads) {
        onBindItemViewHolder(holder, group, child, viewType);
    }
}
