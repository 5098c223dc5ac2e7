package unnamed;

import android.content.res.Resources;
import android.graphics.fonts.Font;

public abstract class FontBuilderFactory {
    /**
     * Creates a font builder for the font resource resId in res.
     */
    public static Font.Builder createFontBuilder(Resources res, int resId) {
        return new Font.Builder(res, resId);
    }
}
