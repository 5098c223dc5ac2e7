package unnamed;

import android.os.Build;
import android.text.PrecomputedText;
import android.text.TextPaint;

import androidx.annotation.RequiresApi;

/**
 * Wraps the API 28 PrecomputedText.Params.Builder constructor behind a RequiresApi guard.
 */
public abstract class TextPrecomputeBuilders {
    @RequiresApi(api = Build.VERSION_CODES.P)
    public static PrecomputedText.Params.Builder createParamsBuilder(TextPaint paint) {
        return new PrecomputedText.Params.Builder(paint);
    }
}
