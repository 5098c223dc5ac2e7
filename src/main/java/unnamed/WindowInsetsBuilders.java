package unnamed;

import android.os.Build;
import android.view.WindowInsets;

import androidx.annotation.RequiresApi;

/**
 * Wraps the API 29 WindowInsets.Builder constructor behind a RequiresApi guard.
 */
public abstract class WindowInsetsBuilders {
    @RequiresApi(Build.VERSION_CODES.Q)
    public static WindowInsets.Builder createWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }
}
