/*
 * Builds a BulletSpan through the three-argument platform constructor, the one that also takes a
 * bullet radius.
 */
package unnamed;

import android.text.style.BulletSpan;

public abstract class BulletSpanFactory {
    /**
     * Passes the three arguments unchanged, in order, to the platform BulletSpan constructor
     * (API 28).
     */
    public static BulletSpan createBulletSpan(int gapWidth, int color, int bulletRadius) {
        return new BulletSpan(gapWidth, color, bulletRadius);
    }
}
