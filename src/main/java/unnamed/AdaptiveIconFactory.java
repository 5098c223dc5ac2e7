package unnamed;

import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;

public abstract class AdaptiveIconFactory {
    /**
     * Static wrapper; both drawables go to AdaptiveIconDrawable's constructor in the order
     * received.
     */
    public static AdaptiveIconDrawable createAdaptiveIcon(Drawable fg, Drawable bg) {
        return new AdaptiveIconDrawable(fg, bg);
    }
}
