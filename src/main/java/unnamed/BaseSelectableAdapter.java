package unnamed;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The RecyclerView entry points are final no-ops. Subclasses supply content through the
 * AdapterCallbacks methods instead.
 */
public abstract class BaseSelectableAdapter extends RecyclerView.Adapter implements AdapterCallbacks {
    @Override
    public int getItemSpan(int position, int spanCount) {
        return 0;
    }

    @Override
    public boolean isSelectable(int position) {
        return false;
    }

    /**
     * By default every position can be selected and deselected.
     */
    public  boolean canSelect(int position, boolean fix) {
        return true;
    }

    public boolean canDeselect(int position, boolean fix) {
        return true;
    }

    @Override
    public int getSpanSize(int position) {
        return 0;
    }

    /**
     * RecyclerView itself sees zero items and no stable ids from this class.
     */
    @Override public final int getItemCount() { return 0; }
    @Override public final long getItemId(int position) { return -1; }
    @Override public final int getItemViewType(int position) { return 0; }

    @Override
    public void bindItemWithPayloads(RecyclerView.ViewHolder holder, int position, int flags, List payloads) {
        onBindHeaderViewHolder(holder, position, flags);
    }

    @Override
    public boolean canSelectItem(int position, boolean fix, Object payload) {
        return canSelect(position, fix);
    }

    @Override
    public boolean canDeselectItem(int position, boolean fix, Object payload) {
        return canDeselect(position, fix);
    }

    @Override public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
    @Override public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }

    @Override
    public void bindSectionItem(RecyclerView.ViewHolder holder, int section, int position, int flags, List payloads) {
        onBindItemViewHolder(holder, section, position, flags);
    }
}
