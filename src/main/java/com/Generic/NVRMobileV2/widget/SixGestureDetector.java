/*
 * Interprets touches on a view and reports them to a listener, which must be the Context passed
 * in. onTouch handles the raw action stream itself for two-finger zoom and for resetting the
 * per-gesture state, then forwards every event to a GestureDetector. That detector calls back here
 * for the down quadrant, scroll directions, flings and double taps. Per-gesture TouchMod fields
 * make each direction and zoom callback fire once until the state is reset.
 */
package com.Generic.NVRMobileV2.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.rentavel.lib.utils.LogUtil;

/**
 * Turns raw touches into direction and zoom callbacks. Each direction fires once, then is held
 * until ACTION_UP or ACTION_CANCEL resets the stored modes.
 */
public class SixGestureDetector implements View.OnTouchListener,GestureDetector.OnGestureListener,GestureDetector.OnDoubleTapListener {
	/**
	 * Minimum total finger travel in pixels from the down point before a scroll reports a
	 * direction.
	 */
	private static final int PTZ_THRESHOLD_X = 100;
	private static final int PTZ_THRESHOLD_Y = 100;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;
	float oldDist = 1f, newDist = 1f;
	boolean CamSupportPTZJoyseick = false;

	float onTouchStartPointX = 0;
	float onTouchStartPointY = 0;

	float onTouchMovePointX = 0;
	float onTouchMovePointY = 0;

	float onTouchEndPointX = 0;
	float onTouchEndPointY = 0;

	boolean LockPTZ_X = false;
	boolean LockPTZ_Y = false;

	boolean PTZRight = false;
	boolean PTZLeft = false;
	boolean PTZDown = false;
	boolean PTZUp = false;

	int PTZ_X = 50;
	int PTZ_Y = 50;

	boolean SafeLock = false;

	public static enum TouchMod {
		NULL, ZOOMIN, ZOOMOUT, UP, DOWN, LEFT, RIGHT
	}

	boolean bIsZoomMod = false;
	boolean onFlingUse = false;

	public TouchMod mZoomTouchMod = TouchMod.NULL;
	public TouchMod mFlingXTouchMod = TouchMod.NULL;
	public TouchMod mFlingYTouchMod = TouchMod.NULL;

	public interface SixGestureDetectorListener {

		void onFlingToStop();

		void onFlingToLeft();

		void onFlingToRight();

		void onFlingToUp();

		void onFlingToDown();

		void onZoomIn();

		void onZoomOut();

		void onStopZoom();

		void onFlingJoyseickToMove(int posx, int posy, int speed);

		void onFlingJoyseickToStop();

		boolean JudgePTZJoyseick();

		public void onPanomorpIndex(int index);
		public void onDoubleClick(int x, int y);
	}

	private SixGestureDetectorListener mListener;
	private GestureDetector mGestureDetector;
	private View mContentView;

	public SixGestureDetector(final Context context, final View contentView) {
		// The Context must implement SixGestureDetectorListener; otherwise this cast throws
		// ClassCastException.
		mListener = (SixGestureDetectorListener) context;
		// Because this class also implements OnDoubleTapListener, GestureDetector registers it for
		// double-tap callbacks as well.
		mGestureDetector = new GestureDetector(this);
		mContentView = contentView;
	  LogUtil.d("sam PTZ CamSupportPTZJoyseick: " + CamSupportPTZJoyseick);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		onTouchStartPointX=e.getX();
		onTouchStartPointY=e.getY();
		// Splits the view into quadrants using integer halves of its size: 1 is top-left, 2 is
		// top-right, 3 is bottom-left and 4 is bottom-right.
		if(onTouchStartPointX<mContentView.getWidth()/2){
			if(onTouchStartPointY<mContentView.getHeight()/2){
				mListener.onPanomorpIndex(1);
			}else{
				mListener.onPanomorpIndex(3);
			}
		}else{
			if(onTouchStartPointY<mContentView.getHeight()/2){
				mListener.onPanomorpIndex(2);
			}else{
				mListener.onPanomorpIndex(4);
			}
		}
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Flings only report a stop, and are ignored while a pinch is active.
		if (bIsZoomMod==false) {
			mListener.onFlingToStop();
			SafeLock = false;
		}
		return true;
	}

	public void onSingleTapUp(){
		if(CamSupportPTZJoyseick){
			mListener.onFlingJoyseickToStop();
		}
	}
	@Override
	public boolean onDoubleTap(MotionEvent e){
		mListener.onDoubleClick((int)e.getX(),(int)e.getY());
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e){
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e){
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// e1 is the gesture's down event, so the distances are the total travel since touch-down,
		// not the step since the last move. The larger axis decides which direction is tested.
		float sX = e1.getX();
		float sY = e1.getY();
		float eX = e2.getX();
		float eY = e2.getY();
		float dX = Math.abs(sX - eX);
		float dY = Math.abs(sY - eY);
		boolean movedRight = sX < eX;
		boolean movedDown = sY < eY;
		if (bIsZoomMod==false) {
			if (dX > dY) {
				if (dX > PTZ_THRESHOLD_X) {
					if (movedRight) {

						// X and Y keep separate modes, so one gesture can report a horizontal and
						// a vertical direction. Reversing direction past the threshold fires the
						// opposite callback once.
						if (mFlingXTouchMod != TouchMod.RIGHT) {

							mListener.onFlingToRight();
						}
						mFlingXTouchMod = TouchMod.RIGHT;
					} else {
						if (mFlingXTouchMod != TouchMod.LEFT) {
							mListener.onFlingToLeft();
						}
						mFlingXTouchMod = TouchMod.LEFT;
					}
				}
			} else {
				if (dY > PTZ_THRESHOLD_Y) {
					if (movedDown) {
						if (mFlingYTouchMod != TouchMod.DOWN) {
							mListener.onFlingToDown();
						}
						mFlingYTouchMod = TouchMod.DOWN;
					} else {
						if (mFlingYTouchMod != TouchMod.UP) {
							mListener.onFlingToUp();
						}
						mFlingYTouchMod = TouchMod.UP;
					}
				}
			}
		}

		return true;
	}

	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onTouch(View v, MotionEvent event) {
		// This switch runs before the event is forwarded. On ACTION_UP the state is therefore
		// already reset when GestureDetector reports any fling or tap.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_UP:
			SafeLock = false;
			bIsZoomMod = false;
			mListener.onStopZoom();

			mode = NONE;
			mZoomTouchMod = TouchMod.NULL;
			break;
		case MotionEvent.ACTION_DOWN:
			stopInterceptEvent();
			SafeLock = false;
			break;
		// A cancelled stream gets no ACTION_POINTER_UP, so a pinch ends here; the rest is as ACTION_UP.
		case MotionEvent.ACTION_CANCEL:
			if (bIsZoomMod) {
				bIsZoomMod = false;
				mListener.onStopZoom();
			}
			mode = NONE;
		case MotionEvent.ACTION_UP:

			startInterceptEvent();
			mListener.onFlingToStop();

			LockPTZ_X = false;
			LockPTZ_Y = false;
			PTZ_Y = 50;
			PTZ_X = 50;
			SafeLock = false;
			if (onFlingUse) {
				mListener.onFlingToStop();
				onFlingUse = false;
			}
			mZoomTouchMod = TouchMod.NULL;
			mFlingXTouchMod = TouchMod.NULL;
			mFlingYTouchMod = TouchMod.NULL;

			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			SafeLock = false;
			bIsZoomMod = true;
			// Records the starting finger spacing. ACTION_MOVE compares against it with a 1 px
			// dead band.
			oldDist = spacing(event);
			mode = ZOOM;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == ZOOM) {
				float dist = spacing(event);
				// oldDist only moves when a callback fires, so each zoom direction is reported
				// once and again only after the opposite one. For example, spacing 200 then 205
				// fires zoom-in, and 203 then fires nothing.
				if ((dist > (oldDist + 1)) && mZoomTouchMod != TouchMod.ZOOMIN) {
					mListener.onZoomIn();
					mZoomTouchMod = TouchMod.ZOOMIN;
					oldDist = dist;

				}
				if ((dist < (oldDist - 1)) && mZoomTouchMod != TouchMod.ZOOMOUT) {
					mListener.onZoomOut();
					mZoomTouchMod = TouchMod.ZOOMOUT;
					oldDist = dist;
				}
			}
			break;
		}
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Stops the parent from intercepting while a finger is down. Interception is re-enabled on
	 * ACTION_UP and ACTION_CANCEL.
	 */
	private void stopInterceptEvent() {
		mContentView.getParent().requestDisallowInterceptTouchEvent(true);
	}

	private void startInterceptEvent() {
		mContentView.getParent().requestDisallowInterceptTouchEvent(false);
	}

	private float spacing(MotionEvent event) {
		// Reads pointers 0 and 1, so it needs two pointers down. mode is reset to NONE on
		// ACTION_POINTER_UP so one remaining finger never reaches this.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
