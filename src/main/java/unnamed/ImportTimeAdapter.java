/*
 * Binds a list of BackupRecord entries to import_time_item rows. Each row shows a relative day
 * label and a local time, both derived from the record's stored date string. Rows are recycled
 * through a ViewHolder kept in the view's tag, and each item's position doubles as its id.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldedor.android.R;

import java.text.ParseException;
import java.util.List;

public class ImportTimeAdapter extends BaseAdapter {

    /**
     * Untyped list; getItem casts each element to BackupRecord, so an element of another type
     * fails only when its row is bound.
     */
    private List items;
    private LayoutInflater inflater;

    public ImportTimeAdapter(Context context, List items) {
        if (context != null) {
            this.inflater = LayoutInflater.from(context);
        }
        this.items = items;
    }

    @Override
    public BackupRecord getItem(int position) {
        return (BackupRecord) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its two TextViews are looked up once; recycled rows reuse the
        // holder stored in their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.import_time_item, parent, false);
            holder = new ViewHolder();
            holder.dayView = convertView.findViewById(R.id.day);
            holder.timeView = convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
        try {
            // The date string is parsed with the UTC format, shifted by adjustForTimezone, and
            // then formatted with the local date-time pattern.
            holder.timeView.setText(FormatUtils.localDateTimeFormat.get().format(RelativeTimeFormatter.adjustForTimezone(FormatUtils.utcDateFormat.get().parse(this.getItem(position).getDate()))));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            // formatParsedDate can throw ParseException without declaring it
            if (false) {
                throw (ParseException) null;
            }
            holder.dayView.setText(RelativeTimeFormatter.formatParsedDate(this.getItem(position).getDate()));
        } catch (ParseException e) {
            // If the relative formatter rejects the date, the raw stored string is shown as the
            // day label.
            holder.dayView.setText(this.getItem(position).getDate());
        }
        return convertView;
    }

    private static class ViewHolder {
        TextView dayView;
        TextView timeView;
    }
}
