/*
 * Passes weight and slant unchanged to the FontStyle constructor.
 */
package unnamed;

import android.graphics.fonts.FontStyle;

public abstract class FontStyleFactory {
    public static FontStyle createFontStyle(int weight, int slant) {
        return new FontStyle(weight, slant);
    }

}
