/*
 * Fills an AdapterView grid with share targets. Each entry is a ResolveInfo whose package name is
 * looked up in the PackageManager to get the app's label and icon, which are shown in a newly
 * inflated share_app_grid_item view.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldedor.android.R;

import java.util.List;

public class ShareAppAdapter extends BaseAdapter {

    private PackageManager packageManager;
    private List items;
    private LayoutInflater layoutInflater;

    public ShareAppAdapter(Context c, List itemList) {
        this.packageManager = c.getPackageManager();
        this.items = itemList;
        this.layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list reports zero entries, so the grid shows nothing.
        return (this.items == null) ? 0 : this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int pos) {
        // The position itself serves as the id.
        return pos;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ShareItemHolder itemHolder = new ShareItemHolder();
        ResolveInfo item = (ResolveInfo) this.items.get(position);

        // The passed-in view is not reused; a new item view is inflated, without a parent, on
        // every call.
        view = this.layoutInflater.inflate(R.layout.share_app_grid_item, null);
        itemHolder.label = view.findViewById(R.id.grid_item_label);
        itemHolder.icon = view.findViewById(R.id.grid_item_image);

        try {
            ApplicationInfo ai = this.packageManager.getApplicationInfo(item.activityInfo.packageName, 0);
            itemHolder.label.setText(this.packageManager.getApplicationLabel(ai));
            itemHolder.icon.setImageDrawable(this.packageManager.getApplicationIcon(item.activityInfo.packageName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Holds the label and icon views for one row; a new holder is made on every getView call.
     */
    private class ShareItemHolder {
        TextView label;
        ImageView icon;
    }

}
