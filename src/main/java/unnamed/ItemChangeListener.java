package unnamed;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Callbacks for ViewHolders taking part in item changes.
 */
public interface ItemChangeListener {
  /**
   * Each callback gets the holder and an action code whose meaning is up to the implementer.
   */
  boolean canAnimateChange(@NonNull final RecyclerView.ViewHolder holder, int action);

  void onItemMoved(@NonNull final RecyclerView.ViewHolder holder, int action);

  void onItemInserted(@NonNull final RecyclerView.ViewHolder holder, int action);

  void onItemRemoved(@NonNull final RecyclerView.ViewHolder holder, int action);
}
