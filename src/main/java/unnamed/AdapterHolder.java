/*
 * Tracks an adapter, tag and position, with -1 meaning unbound; reset restores that state, and
 * isBound requires both an adapter and a real position.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

public class AdapterHolder
{
	public RecyclerView.Adapter adapter;

	public Object tag;

	public int position = -1;

	public void reset()
	{
		adapter = null;
		tag = null;
		position = -1;
	}

	public boolean isBound()
	{
		return adapter != null && position != -1;
	}
}
