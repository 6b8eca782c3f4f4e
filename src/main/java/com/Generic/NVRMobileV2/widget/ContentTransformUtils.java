/*
 * Computes and applies 2D transforms to a TransformableContent, whose content size rect, content
 * matrix and boundary size are the only inputs. Each operation reads the content's current matrix
 * into a shared scratch Matrix, edits it, and writes it back through setContentMatrix.
 * panWithBoundary clamps a pan against the boundary before delegating to panBy.
 * createFitBoundaryAnimation and scale compute a fit scale and a centring offset, then either
 * apply them at once through zoomAndPanTo or return an AnimationSet that a caller must drive frame
 * by frame.
 */
package com.Generic.NVRMobileV2.widget;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.util.Arrays;

public class ContentTransformUtils {

    private static final String TAG = null;
    private static final boolean VERBOSE = false;

    /**
     * Static scratch objects used by every method. Each call overwrites them, so a value left in
     * them holds only until the next call on any content, and calls from different threads must
     * not interleave.
     */
    private static final Matrix sTmpMatrix = new Matrix();
    private static final float[] sTmpFloats = new float[9];

    private static final RectF sTransformedRegion =  new RectF();
    private static final RectF sOriginRegion =  new RectF();

    /**
     * Maps the untransformed content rect through the current matrix, giving the bounding box the
     * content occupies in boundary coordinates.
     */
    public static void getTransformedRegion(TransformableContent content, RectF outRect) {
        content.getContentSize(outRect);
        Matrix transform = sTmpMatrix;
        content.getContentMatrix(transform);
        transform.mapRect(outRect);
    }

    public static void panBy(TransformableContent content, float dx, float dy) {
        Matrix transform = sTmpMatrix;
        content.getContentMatrix(transform);
        transform.postTranslate(dx, dy);

        content.setContentMatrix(transform);
    }

    /**
     * Replaces only the two translation entries, so scale and skew stay as they are and the matrix
     * origin moves to exactly (x, y).
     */
    public static void panTo(TransformableContent content, float x, float y) {
        Matrix transform = sTmpMatrix;
        content.getContentMatrix(transform);
        float[] v = sTmpFloats;
        transform.getValues(v);
        v[Matrix.MTRANS_X] = x;
        v[Matrix.MTRANS_Y] = y;

        transform.setValues(v);
        content.setContentMatrix(transform);
    }

    /**
     * postScale acts in boundary coordinates around the pivot. For example, scale 2 about pivot
     * (100, 100) moves a drawn point at (150, 100) to (200, 100).
     */
    public static void zoomBy(TransformableContent content, float scale, float pivotX, float pivotY) {
        Matrix transform = sTmpMatrix;
        content.getContentMatrix(transform);
        transform.postScale(scale, scale, pivotX, pivotY);

        content.setContentMatrix(transform);
    }

    public static void zoomAndPanTo(
            TransformableContent content, float scale, float focusX, float focusY) {
        // The current matrix is discarded. The result is a pure scale about the origin followed by
        // a move, so with scale 2 and focus (10, 20) a content point (5, 5) lands at (20, 30).
        Matrix transform = sTmpMatrix;
        transform.reset();
        transform.postScale(scale, scale);
        transform.postTranslate(focusX, focusY);

        content.setContentMatrix(transform);
    }

    public static void zoomTo(TransformableContent content, float scale) {
        Matrix transform = sTmpMatrix;
        content.getContentMatrix(transform);

        // setScale rewrites every entry, so the content ends with this scale about the origin and
        // no translation, whatever the previous matrix was.
        transform.setScale(scale, scale);

        content.setContentMatrix(transform);
    }

    public static void zoomTo(TransformableContent content, float scale, float pivotX, float pivotY) {
        Matrix transform = sTmpMatrix;
        content.getContentMatrix(transform);

        // As above, but scaled about the pivot: every entry is rewritten, so earlier pans are
        // dropped.
        transform.setScale(scale, scale, pivotX, pivotY);

        content.setContentMatrix(transform);
    }

    /**
     * Pan without letting the content to be empty.
     */
    public static void panWithBoundary(TransformableContent content, float dx, float dy) {
        RectF transformedRegion = sTransformedRegion;
        getTransformedRegion(content, transformedRegion);
        float contentWidth = transformedRegion.width();//original_contentWidth * scaleValue.
        float contentHeight = transformedRegion.height();
        float boundaryWidth = content.getBoundaryWidth();
        float boundaryHeight = content.getBoundaryHeight();
        // Horizontal panning is only allowed when the content is at least as wide as the boundary,
        // and dx is clamped so no gap opens at either edge. For example, with left at -30 and dx
        // 50, dx becomes 30 and left stops at 0.
        if (contentWidth >= boundaryWidth) {
            if (dx > 0) {
                if (transformedRegion.left < 0) {
                    if ((transformedRegion.left + dx) > 0) {
                        //Axis X cannot exceed the value of 0 after panning.
                        dx = -transformedRegion.left;
                    }
                } else {
                    // transformedRegion.left >= 0.
                    // Let the left edge of the content always attach to the left edge of screen.
                    dx = 0;
                }
            } else if (dx < 0 ) {
                // Example: boundary 1000, right edge at 1100 and dx -150 give dx = -100, so the
                // right edge stops at 1000. If right is already at or inside 1000, the pan is
                // dropped.
                if (transformedRegion.right > boundaryWidth) {
                    if ((transformedRegion.right + dx) < boundaryWidth) {
                        dx = boundaryWidth - transformedRegion.right;
                    }
                } else {
                    dx = 0;
                }
            } else
                dx = 0;
        } else {
            // Let the content always attach to the middle of screen.
            dx = 0;     // TODO: need to adjust after boundary changed.
        }

        // Same clamping as the horizontal case, using top, bottom and boundaryHeight.
        if (contentHeight >= boundaryHeight) {
            if (dy > 0) {
                if (transformedRegion.top < 0) {
                    //Axis Y cannot exceed the value of 0 after panning.
                    if ((transformedRegion.top + dy) > 0) {
                        dy = -transformedRegion.top;
                    }
                } else {
                    // transformedRegion.top >= 0.
                    // Let the top edge of the content always attach to the top edge of screen.
                    dy=0;
                 }
            } else if (dy < 0) {
                if (transformedRegion.bottom > boundaryHeight) {
                    if ((transformedRegion.bottom + dy) < boundaryHeight) {
                        dy = boundaryHeight - transformedRegion.bottom;
                    }
                } else {
                    dy = 0;
                }
            } else
                dy = 0;
        } else {
            // Let the content always attach to the middle of screen.
            dy = 0;     // TODO: need to adjust after boundary changed.
        }
        panBy(content, dx, dy);
    }

    /**
     * Returns null when no animation is needed: for an empty boundary or content, when no fit
     * applies, or when duration is zero or less. In that last case any fit is applied immediately
     * instead. Otherwise it returns a scale-plus-translate set that the caller must step.
     */
    public static Animation createFitBoundaryAnimation(TransformableContent content, long duration) {
        int boundaryWidth = content.getBoundaryWidth();
        int boundaryHeight = content.getBoundaryHeight();

        if (boundaryWidth <= 0 || boundaryHeight <= 0) {
            return null;
        }

        RectF transformedRegion = sTransformedRegion;
        RectF originalRegion = sOriginRegion;
        getTransformedRegion(content, transformedRegion);
        content.getContentSize(originalRegion);

        int originalWidth = (int) originalRegion.width();
        int originalHeight = (int) originalRegion.height();
        int targetWidth = (int) transformedRegion.width();
        int targetHeight = (int) transformedRegion.height();

        if (originalWidth <= 0 || originalHeight <= 0) {
            return null;
        }

        // Assumes a uniform scale and derives it from widths alone. For example, 1280 px shown
        // over an original 640 px gives 2.
        float curScale = transformedRegion.width() / originalWidth;
        float scale = 1;
        float tx = 0;
        float ty = 0;
        boolean isPanning = false;
        boolean isZooming = false;
        // A fit is only considered when both the truncated width and the truncated height differ
        // from the boundary by more than 1 px. Content that already matches one axis is left
        // alone.
        if (Math.abs(boundaryWidth - targetWidth) > 1
                && Math.abs(boundaryHeight - targetHeight) > 1) {
            float ws = boundaryWidth / originalRegion.width();
            float hs = boundaryHeight / originalRegion.height();
            float[] fitScales = {ws, hs};
            // After sorting, fitScales[0] fits the whole content inside the boundary and
            // fitScales[1] fills the boundary with cropping.
            Arrays.sort(fitScales);

            boolean needFit = true;
            // Example: original 640x360 in a 1080x1920 boundary gives ws 1.6875 and hs 5.33. A
            // current scale of 1 snaps to 1.6875, a scale of 3 snaps up to 5.33, and a scale of 6
            // is left as is.
            if (curScale <= fitScales[0]) {
                scale = fitScales[0];
            } else if (curScale < fitScales[1]) {
                scale = fitScales[1];
            } else {
                // No need to fit screen. Scale == 1;
                scale = 1;
                needFit = false;
            }

            if (needFit) {
                float scaledWidth = originalWidth * scale;
                float scaledHeight = originalHeight * scale;
                // Centres the fitted content. With scale 1.6875, tx = (1080 - 1080) / 2 = 0 and ty
                // = (1920 - 607.5) / 2 = 656.25.
                tx = (boundaryWidth - scaledWidth) / 2;
                ty = (boundaryHeight - scaledHeight) / 2;

                isPanning = true;
                isZooming = true;
            }
        }
        AnimationSet anim = null;
        // Immediate path: applies the fit directly and always returns null. A scale of exactly 1
        // counts as no fit and leaves the matrix unchanged.
        if (duration <= 0) {
            if (scale == 1) {
                return null;
            }
            // isZooming and isPanning are only ever set together, so a fit is applied as one
            // absolute zoomAndPanTo.
            if (isZooming && isPanning) {
                zoomAndPanTo(content, scale, tx, ty);
            } else if (isPanning) {
                panTo(content, tx, ty);
            } else if (isZooming) {
                zoomTo(content, scale);
            } else {
                return null;
            }
            return null;
        }
        if (isZooming) {
            // The shared-interpolator set animates the scale from curScale to the fit scale about
            // the origin. The translate child moves the origin from the current top-left to (tx,
            // ty) over the same duration.
            anim = new AnimationSet(true);
            ScaleAnimation s = new ScaleAnimation(
                    curScale, scale, // From
                    curScale, scale);
            s.setDuration(duration);
            anim.addAnimation(s);
        }

        if (isPanning) {
            if (anim == null)
                anim = new AnimationSet(true);
            TranslateAnimation t = new TranslateAnimation(
                    transformedRegion.left, tx,
                    transformedRegion.top, ty);
            t.initialize(originalWidth, originalHeight, boundaryWidth, boundaryHeight);
            t.setDuration(duration);
            anim.addAnimation(t);
        }
        return anim;
    }

    /**
     * Sets an absolute, centred transform for a Scale mode, ignoring the current matrix.
     * Fit-height and fit-width use one ratio, crop uses the larger ratio, and every other value,
     * including unknown ones, uses the smaller ratio.
     */
    public static void scale(TransformableContent content, int mode){
        RectF originalRegion = sOriginRegion;
        content.getContentSize(originalRegion);
        float contentWidth = originalRegion.width();
        float contentHeight = originalRegion.height();
        float boundaryWidth = content.getBoundaryWidth();
        float boundaryHeight = content.getBoundaryHeight();
        float scale;
        // Float division: a zero content dimension gives an infinite or NaN scale here rather than
        // an exception.
        float scaleHeight = boundaryHeight / contentHeight;
        float scaleWidth = boundaryWidth / contentWidth;
        // Example: 640x360 content in a 1080x1920 boundary gives scaleWidth 1.6875 and scaleHeight
        // 5.33. Inside mode picks 1.6875, and crop picks 5.33, which centres with tx = (1080 -
        // 3413.3) / 2 ≈ -1166.7.
        switch (mode){
            case Scale.FIT_HEIGHT:
                scale =scaleHeight;
                break;
            case Scale.FIT_WIDTH:
                scale= scaleWidth;
                break;
            case Scale.AUTO:
                scale = Math.min(scaleHeight, scaleWidth);
                break;
            case Scale.FIT_SCREEN_INSIDE:
                scale = Math.min(scaleHeight, scaleWidth);
                break;
            case Scale.FIT_SCREEN_CROP:
                scale = Math.max(scaleHeight, scaleWidth);
                break;
            default:
                scale = Math.min(scaleHeight, scaleWidth);
        }
        ContentTransformUtils.zoomAndPanTo(content, scale, (boundaryWidth - contentWidth * scale) / 2,
                (boundaryHeight - contentHeight * scale) / 2);
    }
}
