package unnamed;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Runs change animations, with separate animations for the outgoing (old) view and the
 * incoming (new) view, and reports their start and end to the host.
 */
public abstract class ItemChangeAnimator extends ItemAnimatorBase {

  public ItemChangeAnimator(@NonNull AnimationHost host) {
    super(host);
  }

  /**
   * Animates a change from {@code oldHolder} to {@code newHolder}.
   */
  public abstract boolean animateChange(@Nullable RecyclerView.ViewHolder oldHolder, @Nullable RecyclerView.ViewHolder newHolder,
                                        int fromLeft, int fromTop, int toLeft, int toTop);

  /**
   * The host is told whether the holder is the outgoing (old) one.
   */
  public void onChangeFinished(@NonNull ChangeInfo changeInfo, @NonNull RecyclerView.ViewHolder holder) {
    if (isDebugEnabled()) {
      Log.d("ARVItemChangeAnimMgr", "dispatchChangeFinished(" + holder + ")");
    }
    host.dispatchChangeFinished(holder, holder == changeInfo.oldHolder);
  }

  public void onChangeStarting(@NonNull ChangeInfo changeInfo, @NonNull RecyclerView.ViewHolder holder) {
    if (isDebugEnabled()) {
      Log.d("ARVItemChangeAnimMgr", "dispatchChangeStarting(" + holder + ")");
    }
    host.dispatchChangeStarting(holder, holder == changeInfo.oldHolder);
  }

  @Override
  public void onAnimationFinished(@NonNull ViewHolderTracker tracker, @NonNull RecyclerView.ViewHolder holder) {
    // Trackers given to this animator must be ChangeInfo; any other type fails the cast.
    onChangeFinished((ChangeInfo) tracker, holder);
  }

  @Override
  public void onAnimationStarting(@NonNull ViewHolderTracker tracker, @NonNull RecyclerView.ViewHolder holder) {
    onChangeStarting((ChangeInfo) tracker, holder);
  }


  @Override
  protected boolean endAnimation(@NonNull ViewHolderTracker tracker,
                                 @Nullable RecyclerView.ViewHolder holder) {
    return endChangeAnimation((ChangeInfo) tracker, holder);
  }

  /**
   * A null holder ends both sides. Otherwise only the side matching holder ends. Each ended side
   * is cleared and reported finished, then handed to releaseHolder. Returns true only when
   * neither side is still held afterwards.
   */
  protected boolean endChangeAnimation(@NonNull ChangeInfo changeInfo, @Nullable RecyclerView.ViewHolder holder) {
    if ((changeInfo.oldHolder != null) && ((holder == null) || (changeInfo.oldHolder == holder))) {
      clearHolder(changeInfo, changeInfo.oldHolder);
      onChangeFinished(changeInfo, changeInfo.oldHolder);
      changeInfo.releaseHolder(changeInfo.oldHolder);
    }
    if ((changeInfo.newHolder != null) && ((holder == null) || (changeInfo.newHolder == holder))) {
      clearHolder(changeInfo, changeInfo.newHolder);
      onChangeFinished(changeInfo, changeInfo.newHolder);
      changeInfo.releaseHolder(changeInfo.newHolder);
    }
    return ((changeInfo.oldHolder == null) && (changeInfo.newHolder == null));
  }

  /**
   * Resets the view of a change side that is ended before it started.
   */
  protected abstract void clearHolder(@NonNull ChangeInfo changeInfo, @NonNull RecyclerView.ViewHolder holder);

  protected abstract void animateNewChange(@NonNull ChangeInfo changeInfo);

  protected abstract void animateOldChange(@NonNull ChangeInfo changeInfo);

  @Override
  protected void dispatchAnimation(@NonNull ViewHolderTracker tracker) {
    dispatchAnimations((ChangeInfo) tracker);
  }

  /**
   * The old and new sides animate independently, old first. A side without a holder or view is
   * skipped.
   */
  protected void dispatchAnimations(@NonNull ChangeInfo changeInfo) {
    if ((changeInfo.oldHolder != null) && (changeInfo.oldHolder.itemView != null)) {
      animateOldChange(changeInfo);
    }
    if ((changeInfo.newHolder != null) && (changeInfo.newHolder.itemView != null)) {
      animateNewChange(changeInfo);
    }
  }

  /**
   * Uses the host's change duration for both sides.
   */
  public long getAnimationDuration() {
    return host.getChangeDuration();
  }
}
