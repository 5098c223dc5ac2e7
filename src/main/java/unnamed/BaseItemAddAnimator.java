/*
 * Base class for add animations on RecyclerView items. Subclasses start the animation in
 * animateAdd. This class passes each tracked add's start and finish to the host's
 * dispatchAddStarting and dispatchAddFinished, logging both when debug is on. An add that is ended
 * early gets its view reset through endAddAnimation and is reported finished, and then its holder
 * is released.
 */
package unnamed;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseItemAddAnimator extends ItemAnimatorBase {
    public BaseItemAddAnimator(AnimationHost host) {
        super(host);
    }

    public long getAddDuration() {
        return host.getAddDuration();
    }

    public abstract boolean animateAdd(RecyclerView.ViewHolder holder);

    @Override
    protected boolean endAnimation(ViewHolderTracker animInfo, RecyclerView.ViewHolder viewHolder) {
        // Every tracker handed to this animator must be an AddAnimationInfo; any other type fails
        // the cast with a ClassCastException.
        return endMatchingAdd((AddAnimationInfo) animInfo, viewHolder);
    }

    /**
     * Returns true only when the add was ended here. A null viewHolder ends whatever holder the
     * info tracks, and a non-null one ends it only when it is that same holder. An info with no
     * holder, or with another holder, returns false and is left untouched.
     */
    protected boolean endMatchingAdd(AddAnimationInfo addInfo, RecyclerView.ViewHolder viewHolder) {
        if (addInfo.holder != null && (viewHolder == null || addInfo.holder == viewHolder)) {
            endAddAnimation(addInfo, addInfo.holder);
            onAddFinished(addInfo, addInfo.holder);
            // The holder is released only after the two calls that take it have used it.
            addInfo.releaseHolder(addInfo.holder);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resets the view of an add that is ended before it started.
     */
    protected abstract void endAddAnimation(AddAnimationInfo addInfo, RecyclerView.ViewHolder viewHolder);

    public void onAddStarting(AddAnimationInfo addInfo, RecyclerView.ViewHolder viewHolder) {
        if (isDebugEnabled()) {
            Log.d("ARVItemAddAnimMgr", "dispatchAddStarting(" + viewHolder + ")");
        }

        this.host.dispatchAddStarting(viewHolder);
    }

    public void onAddFinished(AddAnimationInfo addInfo, RecyclerView.ViewHolder viewHolder) {
        if (isDebugEnabled()) {
            Log.d("ARVItemAddAnimMgr", "dispatchAddFinished(" + viewHolder + ")");
        }

        this.host.dispatchAddFinished(viewHolder);
    }

    @Override
    public void onAnimationStarting(ViewHolderTracker animInfo, RecyclerView.ViewHolder viewHolder) {
        AddAnimationInfo addInfo = (AddAnimationInfo) animInfo;
        this.onAddStarting(addInfo, viewHolder);
    }

    @Override
    public void onAnimationFinished(ViewHolderTracker animInfo, RecyclerView.ViewHolder viewHolder) {
        AddAnimationInfo addInfo = (AddAnimationInfo) animInfo;
        this.onAddFinished(addInfo, viewHolder);
    }
}
