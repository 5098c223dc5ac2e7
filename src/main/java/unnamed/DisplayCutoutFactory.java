package unnamed;

import android.graphics.Rect;
import android.view.DisplayCutout;

import java.util.List;

public abstract class DisplayCutoutFactory {
    /**
     * Wraps the constructor that takes safe insets and bounding rectangles.
     */
    public static DisplayCutout createDisplayCutout(Rect rect, List<Rect> rects) {
        return new DisplayCutout(rect, rects);
    }
}
