/*
 * Shows each SelectedFile as a two-line row of the platform's simple_list_item_2 layout, with the
 * name above and a status below. The adapter keeps the caller's list itself, so changes to that
 * list appear after notifyDataSetChanged.
 */
package unnamed;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists the files of a share with their size, or their progress while they upload.
 */
public class SelectedFilesAdapter extends BaseAdapter {
    private final Context context;
    private final List<SelectedFile> files;

    public SelectedFilesAdapter(Context context, List<SelectedFile> files) {
        this.context = context;
        this.files = files;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return files == null ? 0 : files.size();
    }

    @Override
    public SelectedFile getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; both of its texts are overwritten below.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        SelectedFile file = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(file.getName());
        String status;
        // The order matters. An uploading file shows its progress, such as "42%". A finished one,
        // with size 1000 and uploadedSize 1000, shows "100%". Any other file shows its size in
        // short form.
        if (file.uploading) {
            status = file.progress + "%";
        } else if (file.size > 0 && file.uploadedSize >= file.size) {
            status = "100%";
        } else {
            status = Formatter.formatShortFileSize(context, file.size);
        }
        ((TextView) view.findViewById(android.R.id.text2)).setText(status);
        return view;
    }
}
