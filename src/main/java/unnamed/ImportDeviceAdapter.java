/*
 * Supplies device names to an AdapterView: each row is inflated from import_device_item once and
 * shows the name of the Device at its position.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldedor.android.R;

import java.util.List;

public class ImportDeviceAdapter extends BaseAdapter {
    /**
     * Held untyped, so every element must be a Device, because getItem casts each one.
     */
    private List devices;
    private LayoutInflater inflater;

    public ImportDeviceAdapter(Context context, List devices) {
        this.inflater = LayoutInflater.from(context);
        this.devices = devices;
    }

    public Device getItem(int i) {
        return (Device)devices.get(i);
    }

    public int getCount() {
        return devices.size();
    }

    /**
     * Ids are just positions, so an item's id changes if the list order changes.
     */
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row keeps its ViewHolder in the view's tag, so findViewById runs only when a
        // row is first inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.import_device_item, parent,false);
            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(R.id.import_device_name);
            convertView.setTag(holder);
        } else {
            // Get holder
            holder = (ViewHolder) convertView.getTag();
        }

        Device dev = getItem(position);
        holder.nameView.setText(dev.getName());

        return convertView;
    }

    private static class ViewHolder {
        TextView nameView;
    }
}
