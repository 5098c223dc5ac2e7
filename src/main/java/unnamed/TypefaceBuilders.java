package unnamed;

import android.graphics.Typeface;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.io.FileDescriptor;

/**
 * Wraps the API 26 Typeface.Builder(FileDescriptor) constructor behind a RequiresApi guard.
 */
public abstract class TypefaceBuilders {
    @RequiresApi(Build.VERSION_CODES.O)
    public static Typeface.Builder createTypefaceBuilder(FileDescriptor fd) {
        return new Typeface.Builder(fd);
    }
}
