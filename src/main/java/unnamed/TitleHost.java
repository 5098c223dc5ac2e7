/*
 * getTitle returns a string resource id, which the caller looks up.
 */
package unnamed;

import androidx.annotation.StringRes;

/**
 * A screen that names its own toolbar title.
 */
public interface TitleHost {
    @StringRes
    int getTitle();
}
