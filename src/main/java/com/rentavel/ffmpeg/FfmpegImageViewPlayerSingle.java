/*
 * Displays decoded frames in an ImageView and toggles a progress bar and status text around
 * relinks and dewarp messages, through FfmpegBasePlayer callbacks. The frame callback stores the
 * bitmap and posts the drawable swap to the view's queue, hiding the spinner and text. setView and
 * setLinkView must run first, since the callbacks use the progress bar and text view directly.
 * ChangeColor reposts itself on mHandler until onRelinkView, onDewarpMsg(false) or StopColorTimer
 * removes it.
 */
package com.rentavel.ffmpeg;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

public class FfmpegImageViewPlayerSingle extends FfmpegBasePlayer {
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the player, so its
	 * posted runnables and the color timer run there.
	 */
	Handler mHandler = new Handler();
	public ImageView mImageView;
	boolean bIsSplit = true;
	public Bitmap mBitmap = null;
	public Drawable mDrawableImage = null;
	public android.widget.ProgressBar mLoading;
	public android.widget.TextView mConnectView;
	
	boolean mViewReady = false;
	public boolean bLockPost = false;
	
	public enum eDisplayMode {		
		E_VTYPE_PTZ, 
		E_VTYPE_QUAD , 
		E_VTYPE_PERI ,
		E_VTYPE_PERI_CUSTOM

	};
	
	
	
	float left = 0.0f;
	float right = 0.0f;
	float top = 0.0f;
	float down = 0.0f;
	
	public int index = 0;
	
	boolean bChangingColor = false;
	
	int ColorFlag = 0;
	
	public FfmpegImageViewPlayerSingle (){
		super();
		
	}
	
	public FfmpegImageViewPlayerSingle (boolean playAudio){
		super(playAudio);
		
	}
	
	public void setView(ImageView imageView){
		if(imageView != null){
			mImageView = imageView;
			
			// A null view is ignored, leaving the previous view and readiness unchanged.
			mViewReady = true;
		}
	}

	@Override
	protected void onImage(Bitmap image, double timestamp) {
		// A non-null frame is kept in mBitmap for onRecycleView; otherwise a task recycles the
		// bitmap currently shown.
		if(image != null && mImageView != null){
			mBitmap = image;
			mImageView.post(new Runnable() {
				@Override
				public void run() {
					mDrawableImage = new BitmapDrawable(image);
					if(mLoading.getVisibility()==View.VISIBLE)
					{
						mLoading.setVisibility(View.GONE);
					}
					mImageView.setImageDrawable(mDrawableImage);
					
					
					if(mConnectView.getVisibility()==View.VISIBLE)
					{
						mConnectView.setVisibility(View.GONE);
					}
				}
			});
		}else{
			mImageView.post(new Runnable() {
				@Override
				public void run() {
					if(mDrawableImage != null){
						recycleImageView(mImageView);
						mDrawableImage = null;
					}
				}
			});
		}
	}

	@Override
	protected boolean isViewReady() {
		return mViewReady;
	}

	@Override
	protected void onRecycleView() {
		// The view's bitmap is recycled first, then the stored frame; both helpers skip recycled
		// bitmaps, so the same bitmap reached twice is recycled once.
		mImageView.post(new Runnable() {
			@Override
			public void run() {
				if(mDrawableImage != null){
					recycleImageView(mImageView);
					mDrawableImage = null;
				}
				if(mBitmap != null){
					recycleBitmap(mBitmap);
					mBitmap = null;
				}
			}
		});
	}
	
	@Override
	protected boolean canPlayAudio() {
		return true;
	}

	@Override
	protected boolean canPlayVideo() {
		return true;
	}
	
	public void SetDewarpMod(int mod)
	{
		
	}
	public void UnLockPost() {
		bLockPost = false;
	}
	
	public void setLinkView(android.widget.ProgressBar progressBar,android.widget.TextView textview){
		mLoading = progressBar ;
		mConnectView = textview;
	}
	
	public void setFocusView(int index) {
		this.index = index;
	}

	@Override
	public void onRelinkView() {
		// Stops the blinking before showing the spinner and clearing the image; visibility is read
		// on the calling thread while the changes are posted.
		mHandler.removeCallbacks(ChangeColor);
		if(mLoading.getVisibility()==View.GONE){
			mHandler.post(new Runnable() {
				public void run() {
					mLoading.setVisibility(View.VISIBLE);
				}
			});
		};
		mHandler.post(new Runnable() {
			public void run() {
				mImageView.setImageDrawable(null);
			}
		});
			
		if(mConnectView.getVisibility()==View.VISIBLE){
			mHandler.post(new Runnable() {
				public void run() {
					mConnectView.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public void onDewarpMsg(boolean open) {
		// Open hides the image, shows the status text with blinking and hides the spinner; closed
		// shows the image, hides the text and stops blinking.
		if(open){
			if(mImageView.getVisibility()==View.VISIBLE){
				mHandler.post(new Runnable() {
				public void run() {
					mImageView.setVisibility(View.GONE);
				}
			});
		   };
		   if(mConnectView.getVisibility()==View.GONE){
			mHandler.post(new Runnable() {
				public void run() {
					mConnectView.setVisibility(View.VISIBLE);
					// Guarded because ChangeColor reposts itself, so a second start would run two
					// chains and toggle twice per second.
					if(!bChangingColor) {
						mHandler.postDelayed(ChangeColor, 1000);
						bChangingColor = true;
					}
					
				}
			});
		    };
		    
				
		    if(mLoading.getVisibility()==View.VISIBLE)
		    {
		    	mHandler.post(new Runnable() {
					public void run() {
						bChangingColor = false;
						mLoading.setVisibility(View.GONE);
						
					}
				});  
		    }
		}else{
			if(mImageView.getVisibility()==View.GONE){
				mHandler.post(new Runnable() {
				public void run() {
					mImageView.setVisibility(View.VISIBLE);
				}
			});
		    }
		    if(mConnectView.getVisibility()==View.VISIBLE){
			mHandler.post(new Runnable() {
				public void run() {
					mConnectView.setVisibility(View.GONE);	
					mHandler.removeCallbacks(ChangeColor);
					bChangingColor = false;
				}
			});
		    }
		    
		}
	}
	
	// Toggles the connect text color every second
	public Runnable ChangeColor = new Runnable() {
		@Override
		public void run() { 
			// Flag 0 sets the first color and flips to 1; with the 1000 ms repost, a full cycle
			// takes two seconds.
			if(ColorFlag == 0){
				mConnectView.setTextColor(Color.parseColor("#646464"));
				ColorFlag = 1;
			}else {
				mConnectView.setTextColor(Color.parseColor("#0078DC"));
				ColorFlag = 0;
			}
			
			
			mHandler.postDelayed(ChangeColor, 1000);
		}
	};
	
	public void StopColorTimer() {
		mHandler.removeCallbacks(ChangeColor);
		bChangingColor = false;
	}

	public static void recycleImageView(View v) {
		if (v == null)
			return;


		if (v instanceof ImageView) {
			ImageView imageView = (ImageView)v;

			Drawable drawable = imageView.getDrawable();
			if(drawable != null && drawable instanceof BitmapDrawable){
				Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
				if(bitmap != null && !bitmap.isRecycled()){
					// The view drops the bitmap before it is recycled, so it will not try to draw
					// a recycled bitmap.
					imageView.setImageBitmap(null);
					bitmap.recycle();
				}
			}
		}

	}

	public static void recycleBitmap(Bitmap bitmap) {
		// Null or already recycled bitmaps are ignored, so repeated calls are harmless.
		if (bitmap !=null && !bitmap.isRecycled()){
			bitmap.recycle();
		}
	}

}
