/*
 * Backs a list of ActionItems. Each row shows the item's label and its icon, and a recycled row
 * gets its views back from an ItemViewHolder kept in its tag instead of looking them up again.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldedor.android.R;

import java.util.List;

class ContextMenuAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<ActionItem> items;

    ContextMenuAdapter(Context context, List<ActionItem> items) {
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ActionItem getItem(int i) {
        // A null or empty list yields null. Otherwise the index is passed straight to the list
        // without a range check.
        if (items != null && items.size() > 0)
            return items.get(i);
        return null;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int i) {
        if (items != null && items.size() > 0)
            return items.get(i).hashCode();
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ItemViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_context_menu, viewGroup, false);
            viewHolder = new ItemViewHolder();
            viewHolder.titleView = view.findViewById(R.id.tvTitle);
            viewHolder.iconView = view.findViewById(R.id.ivImage);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ItemViewHolder) view.getTag();
        }

        ActionItem item = getItem(i);

        // A null item leaves the row as inflated or recycled, with no new binding.
        if (item == null)
            return view;

        viewHolder.titleView.setText(item.label);
        // A negative iconRes means the item has no icon. INVISIBLE rather than GONE keeps the
        // icon's space, so labels stay aligned.
        if (item.iconRes < 0)
            viewHolder.iconView.setVisibility(View.INVISIBLE);
        else
            viewHolder.iconView.setImageResource(item.iconRes);

        return view;
    }

    private static class ItemViewHolder {
        TextView titleView;
        ImageView iconView;
    }
}
