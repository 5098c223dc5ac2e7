/*
 * List view contract: bind a holder by position, replace the items, release resources.
 */
package unnamed;

import java.util.List;

public interface BackupListView extends ItemChangeListener {
	void bindItem(AdapterHolder holder, int position);
	void release();
	void setItems(List items);
}
