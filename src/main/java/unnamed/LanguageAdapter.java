/*
 * Entries are copied into a list when the adapter is built, so position n is the n-th entry in the
 * map's insertion order and later changes to the map are not seen. Rows use the platform
 * simple_list_item_1 layout and reuse convertView when one is given.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists languages from a map of key (such as "en-US") to display name. Each row shows the name;
 * getItem gives the key.
 */
public class LanguageAdapter extends BaseAdapter {
    private final Context context;
    private final List<Map.Entry<String, String>> languages;

    public LanguageAdapter(Context context, LinkedHashMap<String, String> languages) {
        this.context = context;
        // A null map throws NullPointerException here.
        this.languages = new ArrayList<>(languages.entrySet());
    }

    @Override
    public int getCount() {
        return languages.size();
    }

    @Override
    public String getItem(int position) {
        return languages.get(position).getKey();
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id, which is stable because the list never changes
        // after construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated with no parent, so the layout parameters of the layout's root are not applied
        // until the list attaches the view.
        View view = convertView != null ? convertView
                : View.inflate(context, android.R.layout.simple_list_item_1, null);
        ((TextView) view.findViewById(android.R.id.text1)).setText(languages.get(position).getValue());
        return view;
    }
}
