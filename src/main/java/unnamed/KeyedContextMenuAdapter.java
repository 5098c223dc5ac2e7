/*
 * A BaseAdapter for a context menu. Positions index an array of the map's keys: getItem returns a
 * key and each row shows that key's value from the map. keys is copied once in the constructor, so
 * the map must not change afterwards, because getCount reads its live size while positions index
 * the fixed array.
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

import java.util.LinkedHashMap;

class KeyedContextMenuAdapter extends BaseAdapter {

    /**
     * Entries map keys to display strings. Both keys and values are cast to String, so other types
     * throw ClassCastException.
     */
    private LinkedHashMap entries;
    /**
     * Taken from the context's system service once and reused for every row.
     */
    private LayoutInflater inflater;
    private Object[] keys;

    KeyedContextMenuAdapter( Context context, LinkedHashMap entries ) {
        this.entries = entries;
        this.inflater = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Keys are copied once, in insertion order, so positions follow the map's order. For a
        // null or empty map, keys stays null and every accessor returns early.
        if (entries != null && entries.size() > 0)
            this.keys = entries.keySet().toArray();
    }

    @Override
    public String getItem( int position ) {
        // For a null or empty map this returns null, and getView then returns the row without
        // filling it.
        if ( entries == null || entries.size() <= 0 ) {
            return null;
        }
        // A position at or past keys.length throws ArrayIndexOutOfBoundsException.
        return (String) keys[position];
    }

    @Override
    public long getItemId( int position ) {
        if ( entries != null && entries.size() > 0 ) {
            // The id is the key's hashCode, so two keys with equal hashes share an id.
            return keys[position].hashCode();
        }
        return 0;
    }

    @Override
    public int getCount() {
        // Reads the map's size each time rather than keys.length.
        return entries == null ? 0 : entries.size();
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        View view;

        // Reuses a recycled row when the list offers one and inflates a new row only when it does
        // not.
        if ( convertView == null ) {
            view = inflater.inflate( R.layout.item_context_menu, parent, false );
        } else {
            view = convertView;
        }

        // key is null only when the map is null or empty.
        String key = getItem( position );
        if ( key == null ) {
            return view;
        }

        // The row shows the map value, not the key. The icon is always hidden.
        String value = ( String ) entries.get( key );
        ( ( TextView ) view.findViewById( R.id.tvTitle ) ).setText( value );
        ( ( ImageView ) view.findViewById( R.id.ivImage ) ).setVisibility( View.GONE );

        return view;
    }
}
