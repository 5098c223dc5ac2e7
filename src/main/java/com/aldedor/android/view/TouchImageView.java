/*
 * Keeps one Matrix as the image transform. fitImage rebuilds the fitted base, setZoom scales it
 * around the centre, and pinch and drag add further scaling and shifts. zoom is a factor over the
 * fitted size, kept between 1 and MAX_ZOOM. Every change ends in keepInBounds, which corrects the
 * position and hands the matrix to the view.
 */
package com.aldedor.android.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that zooms with a pinch and pans with a drag while zoomed. At zoom 1 the image is
 * fitted and centred in the view.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float zoom = 1f;
    private float lastX, lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so that zoom stays in [1, 4]: at zoom 3 a factor of 1.5 is cut
                // to 4/3, giving 4; at zoom 1.2 a factor of 0.5 becomes 1/1.2, giving 1.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInBounds();
                return true;
            }
        });
    }

    /**
     * Sets the zoom around the view's centre; 1 shows the whole image fitted to the view.
     */
    public void setZoom(float scale) {
        zoom = Math.max(1f, Math.min(scale, MAX_ZOOM));
        fitImage();
        // Scaling about the centre after the fit keeps the image centred in the view.
        matrix.postScale(zoom, zoom, getWidth() / 2f, getHeight() / 2f);
        keepInBounds();
    }

    /**
     * Whether the image can still move for a horizontal drag in the given direction (negative is
     * towards its left edge).
     */
    public boolean canPanHorizontally(int direction) {
        RectF bounds = imageBounds();
        if (bounds == null || zoom <= 1f) {
            return false;
        }
        // The half-pixel margin treats an edge that is off only by float rounding as reached.
        return direction < 0 ? bounds.left < -0.5f : bounds.right > getWidth() + 0.5f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view and drawable sizes, so it is rebuilt at the current zoom
        // here and in setImageDrawable.
        setZoom(zoom);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        setZoom(zoom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // While zoomed the parent may not intercept, so drags pan the image; at zoom 1 the
                // parent can take the gesture.
                getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
                break;
            case MotionEvent.ACTION_MOVE:
                // There is no pan during a pinch or at zoom 1, but the last position is still
                // updated so that the next pan does not jump.
                if (!scaleDetector.isInProgress() && zoom > 1f) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepInBounds();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        return true;
    }

    private void fitImage() {
        matrix.reset();
        Drawable drawable = getDrawable();
        // Without a drawable, a laid-out view or a known intrinsic width, the identity matrix is
        // applied as it is.
        if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0) {
            setImageMatrix(matrix);
            return;
        }
        RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // CENTER keeps the aspect ratio: a 1000×500 image in a 500×500 view scales by 0.5 to
        // 500×250 and sits 125 px from the top.
        matrix.setRectToRect(src, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
    }

    private RectF imageBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        return bounds;
    }

    /**
     * Centres an image smaller than the view and keeps a larger one from leaving a gap at an edge.
     */
    private void keepInBounds() {
        RectF bounds = imageBounds();
        if (bounds != null) {
            matrix.postTranslate(offset(bounds.left, bounds.right, getWidth()), offset(bounds.top, bounds.bottom, getHeight()));
        }
        setImageMatrix(matrix);
    }

    private static float offset(float start, float end, float size) {
        // An image that fits on this axis is centred: start 10, end 310 and size 500 give 90,
        // which moves start to 100. A larger one is pulled to close a gap: start -400, end 400 in
        // 500 shifts by 100.
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }
}
