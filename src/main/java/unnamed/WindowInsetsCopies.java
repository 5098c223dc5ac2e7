package unnamed;

import android.os.Build;
import android.view.WindowInsets;

import androidx.annotation.RequiresApi;

/**
 * Wraps the API 29 WindowInsets.Builder copy constructor behind a RequiresApi guard.
 */
public abstract class WindowInsetsCopies {
    @RequiresApi(Build.VERSION_CODES.Q)
    public static WindowInsets.Builder copyWindowInsetsBuilder(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }
}
