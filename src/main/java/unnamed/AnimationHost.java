/*
 * Runs RecyclerView item animations in stages on one SimpleItemAnimator. Each animate call hands
 * its holder to one of four sub-animators, which queue it, and runPendingAnimations starts the
 * queues with delays so the stages follow one another. A new request for a holder first ends
 * whatever that holder was doing, through endAnimation, which asks every sub-animator to drop it.
 * RecyclerView hears that all animations are finished only once none of the four is still running.
 */
package unnamed;

import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

/**
 * The item animator of the grouped lists. Removed rows fade out first, then moved rows slide and
 * changed rows cross-fade, then added rows fade in. Each kind is run by its own ItemAnimatorBase,
 * which reports its starts and ends here.
 */
public abstract class AnimationHost extends SimpleItemAnimator {
    private static final String TAG = "ItemAnimator";

    /**
     * All four sub-animators share this host for durations and dispatch callbacks; their order
     * here does not matter, because runPendingAnimations sets the order through delays.
     */
    private final RemoveAnimator removes = new RemoveAnimator(this);
    private final MoveAnimator moves = new MoveAnimator(this);
    private final ChangeAnimator changes = new ChangeAnimator(this);
    private final AddAnimator adds = new AddAnimator(this);

    /** Logging of each start and finish, on with `setprop log.tag.ItemAnimator DEBUG`. */
    public boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        return removes.add(holder);
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        return adds.animateAdd(holder);
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        return moves.add(holder, fromX, fromY, toX, toY);
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                                 int fromX, int fromY, int toX, int toY) {
        // When the changed item keeps its own view there is nothing to cross-fade, so it is
        // animated as a plain move.
        if (oldHolder == newHolder) {
            return animateMove(oldHolder, fromX, fromY, toX, toY);
        }
        return changes.animateChange(oldHolder, newHolder, fromX, fromY, toX, toY);
    }

    @Override
    public void runPendingAnimations() {
        // A stage's duration counts only if that stage has work, so an empty stage adds no wait.
        // Example: removes pending at 120 ms, no moves, and changes at 250 ms means removes start
        // at once, changes start at 120, and adds start at 120 + max(0, 250) = 370.
        long removeTime = removes.hasPending() ? getRemoveDuration() : 0;
        long moveTime = moves.hasPending() ? getMoveDuration() : 0;
        long changeTime = changes.hasPending() ? getChangeDuration() : 0;
        removes.runPending(0);
        moves.runPending(removeTime);
        changes.runPending(removeTime);
        adds.runPending(removeTime + Math.max(moveTime, changeTime));
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        // Cancelling the view's animator first stops a running animation. The endPending calls
        // then drop the holder from every queue, so the same holder can be handed in again to any
        // stage.
        holder.itemView.animate().cancel();
        removes.endPending(holder);
        moves.endPending(holder);
        changes.endPending(holder);
        adds.endPending(holder);
        dispatchFinishedWhenDone();
    }

    @Override
    public void endAnimations() {
        removes.endAll();
        moves.endAll();
        changes.endAll();
        adds.endAll();
        // Unlike endAnimation, this reports finished unconditionally, since every stage has just
        // been told to end.
        dispatchAnimationsFinished();
    }

    @Override
    public boolean isRunning() {
        return removes.isRunning() || moves.isRunning() || changes.isRunning() || adds.isRunning();
    }

    void dispatchFinishedWhenDone() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    private static class RemoveAnimator extends ItemAnimatorBase {
        RemoveAnimator(AnimationHost host) {
            super(host);
        }

        boolean add(RecyclerView.ViewHolder holder) {
            // Ending first clears any earlier animation of this holder from all stages, so the
            // holder is never queued for two animations at once.
            host.endAnimation(holder);
            enqueue(new RemoveAnimationInfo(holder));
            return true;
        }

        @Override
        public void onAnimationStarting(ViewHolderTracker animInfo, RecyclerView.ViewHolder holder) {
            host.dispatchRemoveStarting(holder);
        }

        @Override
        public void onAnimationFinished(ViewHolderTracker animInfo, RecyclerView.ViewHolder holder) {
            host.dispatchRemoveFinished(holder);
        }

        @Override
        protected boolean endAnimation(ViewHolderTracker animInfo, RecyclerView.ViewHolder holder) {
            RecyclerView.ViewHolder tracked = animInfo.getTrackedHolder();
            // A null holder means end whatever this entry tracks; an entry for a different holder
            // is left alone and reported as not ended.
            if (tracked == null || (holder != null && tracked != holder)) return false;
            // The finished callback goes out even though the fade never completed, so RecyclerView
            // still gets the holder back.
            host.dispatchRemoveFinished(tracked);
            animInfo.releaseHolder(tracked);
            return true;
        }

        @Override
        protected void dispatchAnimation(ViewHolderTracker animInfo) {
            RecyclerView.ViewHolder holder = animInfo.getTrackedHolder();
            startAnimation(animInfo, holder, holder.itemView.animate().alpha(0f).setDuration(host.getRemoveDuration()));
        }
    }

    /** A move is kept as a ChangeInfo whose old holder is the moving one. */
    private static class MoveAnimator extends ItemAnimatorBase {
        MoveAnimator(AnimationHost host) {
            super(host);
        }

        boolean add(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
            View view = holder.itemView;
            // Adding the current translation starts the move from where the view is actually
            // drawn, even when an earlier move was cut short. Example: fromY 100 with translationY
            // -40 gives 60.
            fromX += (int) view.getTranslationX();
            fromY += (int) view.getTranslationY();
            // Ending the earlier animation may reset the translation, which is why the translation
            // was read just above.
            host.endAnimation(holder);
            // With no distance left there is nothing to animate, so the move is reported finished
            // at once and false tells RecyclerView that no run is needed.
            if (fromX == toX && fromY == toY) {
                host.dispatchMoveFinished(holder);
                return false;
            }
            // The view is shifted back to its old spot and then slides to zero. Example: fromY 60
            // and toY 300 give translationY -240.
            view.setTranslationX(fromX - toX);
            view.setTranslationY(fromY - toY);
            enqueue(new ChangeInfo(holder, null, fromX, fromY, toX, toY));
            return true;
        }

        @Override
        public void onAnimationStarting(ViewHolderTracker animInfo, RecyclerView.ViewHolder holder) {
            host.dispatchMoveStarting(holder);
        }

        @Override
        public void onAnimationFinished(ViewHolderTracker animInfo, RecyclerView.ViewHolder holder) {
            host.dispatchMoveFinished(holder);
        }

        @Override
        protected boolean endAnimation(ViewHolderTracker animInfo, RecyclerView.ViewHolder holder) {
            RecyclerView.ViewHolder tracked = animInfo.getTrackedHolder();
            if (tracked == null || (holder != null && tracked != holder)) return false;
            resetView(tracked.itemView);
            host.dispatchMoveFinished(tracked);
            animInfo.releaseHolder(tracked);
            return true;
        }

        @Override
        protected void dispatchAnimation(ViewHolderTracker animInfo) {
            RecyclerView.ViewHolder holder = animInfo.getTrackedHolder();
            startAnimation(animInfo, holder,
                    holder.itemView.animate().translationX(0f).translationY(0f).setDuration(host.getMoveDuration()));
        }
    }

    private static class ChangeAnimator extends ItemChangeAnimator {
        ChangeAnimator(AnimationHost host) {
            super(host);
        }

        @Override
        public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                                     int fromLeft, int fromTop, int toLeft, int toTop) {
            // The old view's translation and alpha are read before its animation is ended, which
            // may reset them, and are restored afterwards, so the cross-fade starts from what is
            // on screen.
            View oldView = oldHolder.itemView;
            float translationX = oldView.getTranslationX();
            float translationY = oldView.getTranslationY();
            float alpha = oldView.getAlpha();
            host.endAnimation(oldHolder);
            oldView.setTranslationX(translationX);
            oldView.setTranslationY(translationY);
            oldView.setAlpha(alpha);
            // The new holder may be null; in that case no new view is prepared.
            if (newHolder != null) {
                host.endAnimation(newHolder);
                // The new view is placed over the spot where the old view is drawn. Example:
                // fromTop 100, toTop 300 and old translationY 20 give -(300 - 100 - 20) = -180,
                // and the view then slides to 0 while fading in from alpha 0.
                newHolder.itemView.setTranslationX(-(toLeft - fromLeft - translationX));
                newHolder.itemView.setTranslationY(-(toTop - fromTop - translationY));
                newHolder.itemView.setAlpha(0f);
            }
            enqueue(new ChangeInfo(oldHolder, newHolder, fromLeft, fromTop, toLeft, toTop));
            return true;
        }

        @Override
        protected void clearHolder(ChangeInfo changeInfo, RecyclerView.ViewHolder holder) {
            resetView(holder.itemView);
        }

        @Override
        protected void animateOldChange(ChangeInfo changeInfo) {
            // The old view slides by the full layout distance, from its old spot toward the new
            // one, while fading to alpha 0.
            startAnimation(changeInfo, changeInfo.oldHolder, changeInfo.oldHolder.itemView.animate()
                    .translationX(changeInfo.toX - changeInfo.fromX).translationY(changeInfo.toY - changeInfo.fromY)
                    .alpha(0f).setDuration(getAnimationDuration()));
        }

        @Override
        protected void animateNewChange(ChangeInfo changeInfo) {
            startAnimation(changeInfo, changeInfo.newHolder, changeInfo.newHolder.itemView.animate()
                    .translationX(0f).translationY(0f).alpha(1f).setDuration(getAnimationDuration()));
        }
    }

    private static class AddAnimator extends BaseItemAddAnimator {
        AddAnimator(AnimationHost host) {
            super(host);
        }

        @Override
        public boolean animateAdd(RecyclerView.ViewHolder holder) {
            host.endAnimation(holder);
            // The row is hidden before it is queued, so it does not show before its delayed fade
            // starts.
            holder.itemView.setAlpha(0f);
            enqueue(new AddAnimationInfo(holder));
            return true;
        }

        @Override
        protected void endAddAnimation(AddAnimationInfo addInfo, RecyclerView.ViewHolder holder) {
            // An add that is cut short still leaves the row visible.
            holder.itemView.setAlpha(1f);
        }

        @Override
        protected void dispatchAnimation(ViewHolderTracker animInfo) {
            RecyclerView.ViewHolder holder = animInfo.getTrackedHolder();
            startAnimation(animInfo, holder, holder.itemView.animate().alpha(1f).setDuration(getAddDuration()));
        }
    }
}
