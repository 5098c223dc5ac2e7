/*
 * Holds the single ViewHolder of a remove animation until it is released.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps track of a ViewHolder that's being removed.
 */
public class RemoveAnimationInfo extends ViewHolderTracker {

  public RecyclerView.ViewHolder holder;

  public RemoveAnimationInfo(RecyclerView.ViewHolder holder) {
    this.holder = holder;
  }

  @Override
  public void releaseHolder(RecyclerView.ViewHolder holder) {
    // Only the tracked instance is cleared; releasing another holder, or releasing twice, changes
    // nothing, and getTrackedHolder then returns null.
    if (this.holder == holder) {
      // stop tracking the holder
      this.holder = null;
    }
  }

  @Override
  public RecyclerView.ViewHolder getTrackedHolder() {
    return holder;
  }

  @Override
  public String toString() {
    return "RemoveAnimationInfo{" +
      "holder=" + holder +
      '}';
  }
}
