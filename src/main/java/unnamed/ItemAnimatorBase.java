/*
 * A subclass enqueues animInfo objects during a layout pass. runPending then empties pending and
 * hands each one to dispatchAnimation, which calls startAnimation once per holder. A holder stays
 * in active until its animator ends, and then the host is asked to report completion. startDelay
 * is shared: the delay from the latest runPending applies to every animation started until the
 * next call. endPending and endAll cut this flow short.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one kind of item animation for its AnimationHost: the animations asked for in this
 * layout pass (pending) and the ones running (active). Subclasses say how each one starts, runs
 * and ends.
 */
public abstract class ItemAnimatorBase {
    protected final AnimationHost host;
    /**
     * Trackers queued by enqueue and not yet dispatched; emptied by runPending, or one by one by
     * endPending.
     */
    private final List<ViewHolderTracker> pending = new ArrayList<>();
    /**
     * Holders whose animator has started and not yet ended; isRunning reads both lists.
     */
    private final List<RecyclerView.ViewHolder> active = new ArrayList<>();
    /**
     * Set only by runPending and read by startAnimation, so animations started outside runPending
     * reuse the last delay, or 0 before the first run.
     */
    private long startDelay;

    public ItemAnimatorBase(AnimationHost host) {
        this.host = host;
    }

    protected boolean isDebugEnabled() {
        return host.isDebugEnabled();
    }

    public abstract void onAnimationStarting(ViewHolderTracker animInfo, RecyclerView.ViewHolder viewHolder);

    public abstract void onAnimationFinished(ViewHolderTracker animInfo, RecyclerView.ViewHolder viewHolder);

    /**
     * Ends a pending animation before it starts, for viewHolder or for any holder when it is
     * null. Returns true when nothing of animInfo is left to run.
     */
    protected abstract boolean endAnimation(ViewHolderTracker animInfo, RecyclerView.ViewHolder viewHolder);

    /** Starts the animations of one pending animInfo, through startAnimation. */
    protected abstract void dispatchAnimation(ViewHolderTracker animInfo);

    protected void enqueue(ViewHolderTracker animInfo) {
        pending.add(animInfo);
    }

    public boolean hasPending() {
        return !pending.isEmpty();
    }

    public boolean isRunning() {
        return !pending.isEmpty() || !active.isEmpty();
    }

    /** Starts every pending animation after delay milliseconds. */
    public void runPending(long delay) {
        startDelay = delay;
        // Works on a copy so that dispatchAnimation can enqueue again without disturbing the loop;
        // such additions stay pending until the next run.
        List<ViewHolderTracker> ready = new ArrayList<>(pending);
        pending.clear();
        for (ViewHolderTracker info : ready) {
            dispatchAnimation(info);
        }
    }

    /**
     * Runs animator on viewHolder's view. At its end, or when it is cancelled, the view is reset,
     * the finish is reported and animInfo lets go of the holder.
     */
    protected void startAnimation(final ViewHolderTracker animInfo, final RecyclerView.ViewHolder viewHolder,
                                  final ViewPropertyAnimator animator) {
        active.add(viewHolder);
        animator.setStartDelay(startDelay).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                onAnimationStarting(animInfo, viewHolder);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The ViewPropertyAnimator belongs to the view and is reused, so a listener left
                // on it would fire again for the next animation on the same view.
                animator.setListener(null);
                resetView(viewHolder.itemView);
                onAnimationFinished(animInfo, viewHolder);
                animInfo.releaseHolder(viewHolder);
                // Removed before the host is notified, so isRunning already reflects that this
                // animation ended.
                active.remove(viewHolder);
                host.dispatchFinishedWhenDone();
            }
        }).start();
    }

    /** Ends the pending animations of viewHolder, or all of them when it is null. */
    public void endPending(RecyclerView.ViewHolder viewHolder) {
        // Runs backwards so that removing index i does not shift the entries still to be visited.
        for (int i = pending.size() - 1; i >= 0; i--) {
            if (endAnimation(pending.get(i), viewHolder)) {
                pending.remove(i);
            }
        }
    }

    /** Ends every pending and running animation. */
    public void endAll() {
        endPending(null);
        // Cancelling fires onAnimationEnd, which removes the holder from active, so iterating
        // active itself would throw ConcurrentModificationException.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(active)) {
            holder.itemView.animate().cancel();
        }
        // Empties active whatever the cancel callbacks left in it.
        active.clear();
    }

    /**
     * Resets only alpha and the X and Y translation; scale and rotation are left as they are.
     */
    static void resetView(View view) {
        view.setAlpha(1f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }
}
