package unnamed;

import android.graphics.fonts.Font;
import android.os.ParcelFileDescriptor;

public abstract class FontBuilderFactory2 {
	/**
	 * Font.Builder with a ParcelFileDescriptor requires API level 29 or later.
	 */
	public static Font.Builder createBuilder(ParcelFileDescriptor fd) {
		return new Font.Builder(fd);
	}
}
