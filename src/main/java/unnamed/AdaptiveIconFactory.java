package unnamed;

import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;

public abstract class AdaptiveIconFactory {
    /**
     * Static wrapper; AdaptiveIconDrawable's constructor takes the background first.
     */
    public static AdaptiveIconDrawable createAdaptiveIcon(Drawable fg, Drawable bg) {
        return new AdaptiveIconDrawable(bg, fg);
    }
}
