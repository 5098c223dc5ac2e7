package unnamed;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * An adapter's view holder callbacks (failed to recycle, attached, detached, recycled) that also
 * take the holder's view type.
 */
public interface ItemChangeListener {
  boolean onFailedToRecycleView(@NonNull final RecyclerView.ViewHolder holder, int viewType);

  void onViewAttachedToWindow(@NonNull final RecyclerView.ViewHolder holder, int viewType);

  void onViewDetachedFromWindow(@NonNull final RecyclerView.ViewHolder holder, int viewType);

  void onViewRecycled(@NonNull final RecyclerView.ViewHolder holder, int viewType);
}
