/*
 * Static helpers that construct a Font.Builder from either a resource id or a file descriptor,
 * passing the arguments straight through.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.fonts.Font;
import android.os.ParcelFileDescriptor;

public abstract class FontBuilderFactory {
    public static Font.Builder createFontBuilder(Resources res, int resId) {
        return new Font.Builder(res, resId);
    }

    public static Font.Builder createFontBuilder(ParcelFileDescriptor fd) {
        return new Font.Builder(fd);
    }
}
