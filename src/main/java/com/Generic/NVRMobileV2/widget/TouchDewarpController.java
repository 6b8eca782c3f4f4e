/*
 * Turns touches on a video view into step commands for the dewarp player: a one-finger drag sends
 * pan steps of ±10 per axis, and a two-finger pinch sends zoom steps of ±10. Each step is tagged
 * with the quadrant (1–4) where the touch began. onTouch feeds both gesture detectors, but their
 * listeners act on nothing, so every decision comes from onTouch's own state (start point,
 * quadrant, ZOOM, OldZoom). A sequence runs from first contact through moves to lift or cancel,
 * which calls SetTouchExit and clears that state.
 */
package com.Generic.NVRMobileV2.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.rentavel.ffmpeg.FfmpegBasePlayer;
import com.rentavel.ffmpeg.FfmpegImageViewPlayer;
import com.rentavel.lib.utils.LogUtil;

public class TouchDewarpController implements View.OnTouchListener {
	/**
	 * Distance in view pixels that a finger must travel from its first contact on one axis before
	 * that axis counts as moved.
	 */
	private static float MOVE_MIN_SIZE = 25;

	private float StartX = 0;
	private float StartY = 0;
	private int iIndex = 0;
	/**
	 * Step direction per axis (-10, 0 or 10), set only when that axis passes the threshold and
	 * otherwise kept, so a move triggered by one axis still carries the other axis's last value;
	 * cleared on lift.
	 */
	private int JudgeX = 0;
	private int JudgeY = 0;
	private int JudgeZ = 0;
	/**
	 * True from a second finger's down until any finger lifts, choosing zoom over pan for moves.
	 */
	private boolean ZOOM = false;
	/**
	 * Pointer distance at the last zoom step, the baseline for the next comparison.
	 */
	private float OldZoom = 0;

	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleGestureDetector;

	private View mContentView;

	private TransformableContent mTransformContent;

	private FfmpegBasePlayer mBasePlayer;
	private FfmpegImageViewPlayer mImageViewPlayer;

	public TouchDewarpController(Context context, View contentView, FfmpegBasePlayer basePlayer, FfmpegImageViewPlayer imageViewPlayer) {
		mGestureDetector = new GestureDetector(context, mOnGestureListener);
		mScaleGestureDetector = new ScaleGestureDetector(context, mOnScaleGestureListener);
		mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}
		});
		mContentView = contentView;
		mBasePlayer = basePlayer;
		mImageViewPlayer = imageViewPlayer;
		if (contentView instanceof TransformableContent) {
			mTransformContent = (TransformableContent) contentView;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		mScaleGestureDetector.onTouchEvent(event);
		// On first contact the parent is asked not to intercept, so it cannot take over the drag;
		// ACTION_UP or ACTION_CANCEL releases this again. The masked action drops the pointer
		// index that a second finger's down and up carry.
		if (MotionEvent.ACTION_DOWN == event.getActionMasked()) {
			stopInterceptEvent();
			StartX = event.getX();
			StartY = event.getY();
			// pick the quadrant of the view that was touched
			if (StartX < v.getWidth() / 2)
				if (StartY < v.getHeight() / 2)
					iIndex = 1;
				else
					iIndex = 3;
			else if (StartY < v.getHeight() / 2)
				iIndex = 2;
			else
				iIndex = 4;
			// The quadrant is shared with the image-view player and reused for every later step
			// until the next first contact; e.g. on an 800×600 view a touch at (500, 100) gives 2,
			// and one at (100, 400) gives 3.
			mImageViewPlayer.index = iIndex;
			// Consuming the down event keeps the rest of the sequence coming to this listener.
			return true;
		} else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
			ZOOM = true;
			return true;
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			// On lift or cancel, interception is restored, the player is told the touch ended, and
			// zoom mode and all step directions are reset.
			startInterceptEvent();
			mBasePlayer.SetTouchExit();
			ZOOM = false;
			JudgeX = 0;
			JudgeY = 0;
			JudgeZ = 0;
			return true;
		} else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
			// Measured while the lifting finger still counts; moves after this are treated as a
			// drag against the first finger's original start point.
			OldZoom = distance(event);
			ZOOM = false;
		}

		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			if (!ZOOM) {
				boolean isMove = false;
				// Offsets run from the first contact, not the previous move, so once past the
				// threshold every move resends the step; e.g. start x=100, now x=60 gives 40 > 25,
				// so JudgeX = -10.
				float moveX = StartX - event.getX();
				if (moveX < 0)
					moveX *= -1;
				float moveY = StartY - event.getY();
				if (moveY < 0)
					moveY *= -1;
				if (moveX > MOVE_MIN_SIZE) {
					if (event.getX() < StartX)
						JudgeX = -10;
					else
						JudgeX = 10;
					isMove = true;
				}
				if (moveY > MOVE_MIN_SIZE) {
					if (event.getY() < StartY)
						JudgeY = -10;
					else
						JudgeY = 10;
					isMove = true;
				}

				if (isMove)
					mBasePlayer.SetTouchMove(JudgeX, JudgeY, iIndex);
			} else {
				// Every move sends a fixed ±10 step whatever the change; e.g. OldZoom 200 and now
				// 215 sends +10 and stores 215. A second finger's down does not reset OldZoom, so
				// the first comparison uses the last pointer-up value, or 0 before any.
				float zoomDis = distance(event);
				if (zoomDis > 10) {
					if (zoomDis > OldZoom) {
						OldZoom = zoomDis;
						JudgeZ = 10;
						mBasePlayer.SetTouchZoom(10, iIndex);
						System.out.print("Zoom Out");
					} else {
						OldZoom = zoomDis;
						JudgeZ = -10;
						mBasePlayer.SetTouchZoom(-10, iIndex);
						System.out.print("Zoom In");
					}
				}
			}
		}
		return true;
	}

	/**
	 * Needs at least two pointers; it is reached only in zoom mode or on a pointer-up, where two
	 * are present.
	 */
	private float distance(MotionEvent event) {
		// distance between the first two pointers
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}


	/**
	 * Reads mTransformContent, which the constructor sets only when the content view implements
	 * TransformableContent.
	 */
	public void setContentScaleType(int scaleType) {
		LogUtil.d("contentHeight:" + mTransformContent.getBoundaryHeight() + ", contentWidth:" + mTransformContent.getBoundaryWidth());
		ContentTransformUtils.scale(mTransformContent, scaleType);
	}

	private void stopInterceptEvent() {
		mContentView.getParent().requestDisallowInterceptTouchEvent(true);
	}

	private void startInterceptEvent() {
		mContentView.getParent().requestDisallowInterceptTouchEvent(false);
	}

	/**
	 * scale手势处理
	 */
	private ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Accepting lets the detector track the pinch, but onScale applies nothing.
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			return true;
		}
	};

	/**
	 * gesture手势处理
	 */
	private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(final MotionEvent e1, MotionEvent e2, final float distanceX, final float distanceY) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false ;
		}
	};



}
