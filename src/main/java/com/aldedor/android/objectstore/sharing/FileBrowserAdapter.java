/*
 * Renders the destination browser's rows: each FileNode becomes an inflated row showing its name
 * and an icon picked from its mimeType. The list is held by reference, so the browsing fragment
 * clears and refills it in place and calls notifyDataSetChanged instead of building a new adapter.
 */
package com.aldedor.android.objectstore.sharing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldedor.android.R;

import java.util.List;

import unnamed.DeviceIconType;
import unnamed.FileTypes;
import unnamed.MailItem;

public class FileBrowserAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Same list instance that SharingBrowserFragment clears and refills; the adapter never
     * replaces it.
     */
    private List<SharingBrowserFragment.FileNode> items;

  FileBrowserAdapter(Context context, List<SharingBrowserFragment.FileNode> items) {
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.items = items;
  }

    @Override public SharingBrowserFragment.FileNode getItem(int position) {
        // Returns null when the list is empty; otherwise the position must be within the list's
        // range.
        return (items.size() > 0) ? items.get(position) : null;
    }

    @Override public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override public long getItemId(int position) {
        // FileNode does not override hashCode, so the id is the node object's identity hash and
        // stays the same while that node is shown.
        return getItem(position).hashCode();
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A row is inflated only when no recycled row is offered; a recycled row keeps its old
        // name and icon until they are set below.
        if (v == null) {
            v = inflater.inflate(R.layout.view_share_file_browsing_item, parent, false);
        }

        SharingBrowserFragment.FileNode node = getItem(position);

        TextView nameTextView = v.findViewById(R.id.name);
        nameTextView.setText(node.name);

        // The checks ignore case, so "Drive" and "drive" both get the drive icon.
        if (node.mimeType.equalsIgnoreCase("drive")) {
            ImageView imageView = v.findViewById(R.id.image);
            imageView.setImageResource(DeviceIconType.drive.getIconRes());
        } else if (node.mimeType.equalsIgnoreCase("folder")) {
            ImageView imageView = v.findViewById(R.id.image);
            imageView.setImageResource(R.drawable.ic_folder);
        } else if (node.mimeType.equalsIgnoreCase("remotedrive")) {
            ImageView imageView = v.findViewById(R.id.image);
            imageView.setImageResource(DeviceIconType.remotedrive.getIconRes());
        } else if (!node.mimeType.equalsIgnoreCase("folder")) {
            // Other types are wrapped in a throwaway MailItem because FileTypes.getFileIconRes
            // takes a MailItem; only the name and mime type are filled in.
            MailItem item = new MailItem();
            item.setName(node.name);
            item.setMimeType(node.mimeType);
            int iconRes = FileTypes.getFileIconRes(item);

            ImageView imageView = v.findViewById(R.id.image);
            imageView.setImageResource(iconRes);
        } else {
            ImageView imageView = v.findViewById(R.id.image);
            imageView.setImageResource(R.drawable.ic_folder);
        }

        return v;
    }
}
