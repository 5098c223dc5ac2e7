/*
 * Base RecyclerView adapter that appends pages of items and can show a loading footer row after
 * them. Subclasses supply item ids, view types, holders and binding through the abstract methods;
 * view type 0 is reserved for the footer, which is created here and never bound. The footer counts
 * as a row only when the item list is not empty. addItems posts its change through recyclerView,
 * so the adapter must be attached before the first call.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.aldedor.android.R;

import java.util.ArrayList;
import java.util.List;

public abstract class LoadMoreAdapter extends RecyclerView.Adapter {

    protected LayoutInflater inflater;
    /**
     * Item rows come first; when shown, the footer follows the last item.
     */
    protected List           items = new ArrayList();
    protected boolean        loadingFooterShown;
    protected RecyclerView   recyclerView;

    public LoadMoreAdapter(Context c) {
        inflater = LayoutInflater.from(c);
    }

    private class LoaderHolder extends RecyclerView.ViewHolder
    {
        ProgressBar progressBar;

        LoaderHolder(View itemView)
        {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressbar);
        }
    }

    private void notifyItemsAdded(int pos, List list)
    {
        notifyItemRangeInserted(pos, list.size());
    }

    public void addItems(List newItems)
    {
        // The start index is taken before adding, ahead of any footer. For example, with 10
        // items, adding 5 reports positions 10 to 14.
        int pos = items.size();
        items.addAll(newItems);
        // The list changes at once, but the insertion is reported later from the view's message
        // queue; the posted task reads the newItems list at that later time.
        recyclerView.post(() -> notifyItemsAdded(pos, newItems));
    }

    public abstract long getItemIdAt(int position);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    public abstract int getItemTypeAt(int position);

    public void hideFooter()
    {
        // Repeated calls do nothing, so the removal is reported once.
        if (!loadingFooterShown) { return; }
        loadingFooterShown = false;
        // An empty list showed no footer row.
        if (getItemCount() > 0) notifyItemRemoved(getItemCount());
    }

    public void showFooter()
    {
        // Repeated calls do nothing, so the insertion is reported once.
        if (loadingFooterShown) return;
        loadingFooterShown = true;
        // The footer is the last row; an empty list shows none.
        if (getItemCount() > 0) notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public int getItemCount()
    {
        // An empty list gives zero rows, even while the footer flag is set.
        if (items == null || items.size() == 0) return 0;
        if (loadingFooterShown) return items.size() + 1;
        return items.size();
    }

    @Override
    public long getItemId(int position)
    {
        // With 3 items and the footer shown, the count is 4 and position 3 is the footer. Position
        // 0 is never treated as the footer.
        if (loadingFooterShown && position != 0 && position == getItemCount() - 1) return RecyclerView.NO_POSITION;
        return getItemIdAt(position);
    }

    @Override
    public int getItemViewType(int position)
    {
        if (loadingFooterShown && position != 0 && position == getItemCount() - 1) return 0; // 0 - loading
        return getItemTypeAt(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Type 0 is the footer, which has nothing to bind.
        int viewType = holder.getItemViewType();
        if (viewType == 0) return;
        onBindItemViewHolder(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Only type 0 is handled here; every other type is left to the subclass.
        if (viewType == 0)
        {
            View view = inflater.inflate(R.layout.view_loader_item, parent, false);
            return new LoaderHolder(view);
        }
        return onCreateItemViewHolder(parent, viewType);
    }
}
