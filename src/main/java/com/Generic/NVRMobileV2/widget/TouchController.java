/*
 * Drives pan, pinch zoom and fit-to-boundary for a content view that implements
 * TransformableContent. Every event goes to a GestureDetector, for bounded panning, double-tap
 * zoom toggling and long-press context menus, and to a ScaleGestureDetector, for focus-tracking
 * pinch zoom. When a finger lifts, autoFitScreen builds a fit animation. A runnable posted on each
 * animation frame then steps it and writes the matrix into the content. Interception by the parent
 * is disallowed from touch-down until release.
 */
package com.Generic.NVRMobileV2.widget;

import android.content.Context;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import androidx.core.view.ViewCompat;

import com.rentavel.lib.utils.LogUtil;

public class TouchController implements View.OnTouchListener {

    private final static long FIT_ANIM_DURATION = 300;
    /**
     * Zoom cap, as a multiple of the boundary width, for pinch zoom-in, and also the double-tap
     * zoom factor.
     */
    private final static int MAX_SCALE=3;

    private View mLayout;
    private View mContentView;
    private TransformableContent mTransformContent;
    private Animation mFitAnimation;

    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;
    private boolean mIsVerticalTransformLocked = false;
    private boolean mIsHorizontalTransformLocked = false;

    public TouchController(Context context, View contentView, View  layout) {

        // Instance field initializers, including the two listeners declared below, run before this
        // body, so both detectors receive non-null listeners.
        mGestureDetector = new GestureDetector(context, mOnGestureListener);
        mScaleGestureDetector = new ScaleGestureDetector(context, mOnScaleGestureListener);

       mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                ContentTransformUtils.getTransformedRegion(mTransformContent, mScaledRegion);
                // Toggles: if the content is larger than the boundary on either axis, it is reset
                // to fit inside. Otherwise it zooms 3x about the tap, so a 1080 px wide fit
                // becomes 3240 px and the next double tap fits it back.
                if (mScaledRegion.width() > mTransformContent.getBoundaryWidth() || mScaledRegion.height() > mTransformContent.getBoundaryHeight()) {
                    setContentScaleType(Scale.FIT_SCREEN_INSIDE);
                } else {
                    ContentTransformUtils.zoomBy(mTransformContent, MAX_SCALE, e.getX(), e.getY());
                }
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });

        mContentView = contentView;
        mLayout = layout;

        if (mContentView instanceof TransformableContent)
            mTransformContent = ((TransformableContent) mContentView);

       // setContentScaleType dereferences mTransformContent without a check, so the content view
       // must implement TransformableContent. The immediate fit that follows changes nothing
       // further when the layout already matches.
       setContentScaleType(Scale.FIT_SCREEN_INSIDE);
        autoFitScreen(true);
    }

    public void lockHorizontalTransformation() {
        mIsHorizontalTransformLocked = true;
    }

    public void unlockHorizontalTransformation() {
        mIsHorizontalTransformLocked = false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        mScaleGestureDetector.onTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_CANCEL:
                stopInterceptEvent();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                break;

            case MotionEvent.ACTION_UP:
                startInterceptEvent();
                autoFitScreen(false);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                autoFitScreen(false);
                break;
        }
        // Always true so this listener keeps receiving the rest of the event stream.
        return true;
    }

    public boolean isTowardRightPannable() {
        boolean pannable = false;
        if (mTransformContent != null) {
            ContentTransformUtils.getTransformedRegion(mTransformContent, this.mScaledRegion);
            // A left edge off-screen to the left means there is hidden content that a rightward
            // pan can reveal.
            if (mScaledRegion.left < 0f) {
                pannable = true;
            }
        }
        return pannable;
    }

    public boolean isTowardLeftPannable() {
        boolean pannable = false;
        if (mTransformContent != null) {
            final int boundaryWidth = mTransformContent.getBoundaryWidth();
            ContentTransformUtils.getTransformedRegion(mTransformContent, this.mScaledRegion);
            if (mScaledRegion.right > boundaryWidth) {
                pannable = true;
            }
        }
        return pannable;
    }

    public void setContentScaleType(int scaleType){
        LogUtil.d("contentHeight:"+mTransformContent.getBoundaryHeight()+", contentWidth:"+mTransformContent.getBoundaryWidth());
        ContentTransformUtils.scale(mTransformContent, scaleType);
    }

    public void autoFitScreen(boolean isNotAnim) {
        if (mTransformContent != null) {
            // With isNotAnim the fit is applied at once and null comes back. Otherwise the
            // returned set is started, which makes its first stepped frame its start time, and is
            // then stepped by mAutoFitRunnable.
            mFitAnimation = ContentTransformUtils.createFitBoundaryAnimation(
                    mTransformContent, isNotAnim ? 0 : FIT_ANIM_DURATION);

            if(mFitAnimation!=null){
                mFitAnimation.start();
                ViewCompat.postOnAnimation(mContentView, mAutoFitRunnable);
            }
        }
    }

    private final Runnable mAutoFitRunnable = new Runnable() {
        private final Transformation mTransform = new Transformation();

        @Override
        public void run() {
            // getTransformation returns false once the animation ends, which stops the reposting.
            // The field is read each frame, so a newer fit animation replaces the one in progress.
            if (mTransformContent != null && mFitAnimation != null
                    && mFitAnimation.getTransformation(
                    AnimationUtils.currentAnimationTimeMillis(), mTransform)) {
                mTransformContent.setContentMatrix(mTransform.getMatrix());
                ViewCompat.postOnAnimation(mContentView, this);
            }
        }
    };

    private boolean mIsScaling = false;
    private final RectF mScaledRegion = new RectF();
    private ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener
            = new ScaleGestureDetector.OnScaleGestureListener() {
        private float mPrevX;
        private float mPrevY;

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mIsScaling = false;
         
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mIsScaling = true;
            mPrevX = detector.getFocusX();
            mPrevY = detector.getFocusY();
            return true;
        }


        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (mTransformContent != null) {
                float centerX = detector.getFocusX();
                float centerY = detector.getFocusY();

                // The content first follows the movement of the pinch focus, then scales about the
                // new focus.
                float dx = centerX - mPrevX;
                float dy = centerY - mPrevY;
                ContentTransformUtils.panBy(mTransformContent, dx, dy);

                ContentTransformUtils.getTransformedRegion(mTransformContent, mScaledRegion);
                float scaleFactor = detector.getScaleFactor();

                // Zoom-out is always applied. Zoom-in is applied only while the scaled width is at
                // most 3x the boundary width: with a 1000 px boundary, 2900 px may grow to 3190
                // px, but no further.
                if (scaleFactor <= 1 || mScaledRegion.width() <= mTransformContent.getBoundaryWidth()*MAX_SCALE)
                    ContentTransformUtils.zoomBy(mTransformContent, scaleFactor, centerX, centerY);
                mPrevX = centerX;
                mPrevY = centerY;
            }
            return true;
        }
    };

    private GestureDetector.OnGestureListener mOnGestureListener
            = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        /**
         * Note that the system calls this on every {@link MotionEvent#ACTION_MOVE} event.
         * @return true if the event is consumed, false if the event continues to dispatch.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // While scaling, onScale already pans the content with the focus point.
            if (mTransformContent != null && !mIsScaling) {
                if (mIsHorizontalTransformLocked) {
                    distanceX = 0;
                }
                if (mIsVerticalTransformLocked) {
                    distanceY = 0;
                }
                // distanceX and distanceY are the previous position minus the current one, so they
                // are negated to move the content with the finger.
                ContentTransformUtils.panWithBoundary(mTransformContent, -distanceX, -distanceY);
            }
            return true;
        }

        /**
         * Called when a touch-screen tap is pressed down.
         */
        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mLayout != null) {
                // Long press opens the context menu registered on the layout view, if one was
                // provided.
                mLayout.showContextMenu();
            }
        }
    };

    private void stopInterceptEvent(){
        mContentView.getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void startInterceptEvent(){
        mContentView.getParent().requestDisallowInterceptTouchEvent(false);
    }
}
