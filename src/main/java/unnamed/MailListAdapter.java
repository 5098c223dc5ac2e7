/*
 * Feeds a ListView with one row per ShareItemInfo, showing its description and package name in the
 * view_mail_item layout. setItems replaces the list and redraws the rows; a null list shows no
 * rows.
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

public class MailListAdapter extends BaseAdapter {

    private List items;
    private LayoutInflater inflater;

    public MailListAdapter(List items, Context context) {
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ShareItemInfo getItem(int position) {
        // Elements must be ShareItemInfo instances, or the cast throws ClassCastException.
        return items == null ? null : (ShareItemInfo) items.get(position);
    }

    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MailViewHolder mailView;

        // A fresh row is inflated and its holder is stored as the view tag. Recycled rows reuse
        // that holder and skip the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_mail_item, parent, false);
            mailView = new MailViewHolder(convertView);
            convertView.setTag(mailView);

        } else {
            mailView = (MailViewHolder) convertView.getTag();
        }

        final ShareItemInfo mail = getItem(position);

        mailView.subjectView.setText(mail.getDescription());
        mailView.deliveredView.setText(mail.getPackageName());
        // alternating row background
        convertView.setBackgroundColor(FormatUtils.getColor((position + 1) % 2 == 1 ? R.color.mails_background_gray : R.color.white));

        // Even positions are gray because (0+1)%2 is 1; odd positions such as 1 give (1+1)%2 = 0
        // and are white.
        return convertView;

    }

    /**
     * Caches a row's two text views so that binding does not search the layout each time.
     */
    private static class MailViewHolder {

        private TextView subjectView, deliveredView;

        MailViewHolder(View view) {
            subjectView = (TextView) view.findViewById(R.id.tvMailSubject);
            deliveredView = (TextView) view.findViewById(R.id.tvMailDelivered);
        }

    }

}
