/*
 * Shows decoded video frames in an ImageView and drives the loading bar and connect text around
 * them. Frame updates and view changes are posted to the UI thread. Each new frame recycles the
 * bitmap of the drawable it replaces. The relink and dewarp callbacks switch between the progress
 * bar and a connect message whose text colour blinks through a self-reposting timer. setView and
 * setLinkView must both be called before frames or these callbacks arrive, because the posted code
 * reads mImageView, mLoading and mConnectView.
 */
package com.rentavel.ffmpeg;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class FfmpegImageViewPlayer extends FfmpegBasePlayer {
    public ImageView mImageView;
    public ProgressBar mLoading;
    public TextView mConnectView;
    Handler mHandler = new Handler();
    boolean bIsSplit = true;

    private float mScale = 1.0f;

    public Bitmap mBitmap = null;
    public Drawable mDrawableImage = null;
    public enum eDisplayMode {
        E_VTYPE_PTZ,
        E_VTYPE_QUAD,
        E_VTYPE_PERI,
        E_VTYPE_PERI_CUSTOM,
    };

    public FfmpegImageViewPlayer() {
    }

    public FfmpegImageViewPlayer(boolean playAudio) {
        super(playAudio);
    }

    boolean mViewReady = false;

    public void setView(ImageView view) {
        if (view != null) {
            mImageView = view;
            mViewReady = true;
        }
    }

    @Override
    protected void onImage(final Bitmap image, double timestamp) {
        // A null frame or a missing view only clears the current drawable, and no new image is
        // shown.
        if (image == null || mImageView == null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mDrawableImage != null) {
                        recycleImageView(mImageView);
                        mDrawableImage = null;
                    }
                }
            });
            return;
        }

        mBitmap = image;
        mImageView.post(new Runnable() {
            @Override
            public void run() {
                // The old drawable's bitmap is recycled before the new frame replaces it, so at
                // most one frame bitmap stays live in the view.
                if (mDrawableImage != null) {
                    recycleImageView(mImageView);
                    mDrawableImage = null;
                }
                mDrawableImage = new BitmapDrawable(image);
                if(mLoading.getVisibility()== View.VISIBLE) {
                    mLoading.setVisibility(View.GONE);
                }
                mImageView.setImageDrawable(mDrawableImage);

                if (mConnectView.getVisibility() == View.VISIBLE) {
                    mConnectView.setVisibility(View.GONE);
                }
            }
        });
    }
    @Override
    protected boolean canPlayVideo() {
        return true;
    }

    @Override
    protected boolean canPlayAudio() {
        return true;
    }

    @Override
    protected boolean isViewReady() {
        return mViewReady;
    }

    @Override
    protected void onRecycleView() {
        // mBitmap is normally the same bitmap the drawable holds. In that case recycleImageView
        // recycles it first, and recycleBitmap then skips it because isRecycled is already true.
        mImageView.post(new Runnable() {
            @Override
            public void run() {
                if(mDrawableImage != null) {
                    recycleImageView(mImageView);
                    mDrawableImage = null;
                }
                if(mBitmap != null) {
                    recycleBitmap(mBitmap);
                    mBitmap = null;
                }
            }
        });
    }
    public  boolean bLockPost = false;

    public void LockPost() {
        bLockPost = true;
    }

    public void UnLockPost() {
        bLockPost = false;
    }

    public void setLinkView(ProgressBar processbar, TextView textview) {
        mLoading = processbar;
        mConnectView = textview;

    }

    public int index = 0;

    public void setFocusView(int tag) {

        index = tag;
    }

    boolean bChangingColor = false;
    int ColorFlag = 0;
    /**
     * Alternates the connect text between two colours and reposts itself every 1000 ms. Only
     * removeCallbacks stops it. Starting from ColorFlag 0, the first run sets the first colour and
     * flips the flag to 1.
     */
    public Runnable ChangeColor = new Runnable() {
        @Override
        public void run() {
            if (ColorFlag == 0) {
                mConnectView.setTextColor(Color.parseColor("#646464"));
                ColorFlag = 1;
            } else {
                mConnectView.setTextColor(Color.parseColor("#0078DC"));
                ColorFlag = 0;
            }


            mHandler.postDelayed(ChangeColor, 1000);
        }
    };

    @Override
    public void onRelinkView() {

        // Stops any blinking before the view switches back to the loading state.
        mHandler.removeCallbacks(ChangeColor);

        // Visibility is checked on the calling thread, while the actual changes are posted to the
        // Handler's thread.
        if (mLoading.getVisibility() == View.GONE) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mLoading.setVisibility(View.VISIBLE);
                }
            });
        }
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mImageView.setImageDrawable(null);
            }
        });
        if (mConnectView.getVisibility() == View.VISIBLE) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mConnectView.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override

    public void onDewarpMsg(boolean bShow) {
        // true blanks the image, shows the connect text and starts blinking once. bChangingColor
        // keeps a repeat call from starting a second timer.
        if (bShow) {
            if (mConnectView.getVisibility() == View.GONE) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mImageView.setImageDrawable(null);
                        mConnectView.setVisibility(View.VISIBLE);
                        if (!bChangingColor) {
                            mHandler.postDelayed(ChangeColor, 1000);
                            bChangingColor = true;
                        }
                    }
                });
            }

            if (mLoading.getVisibility() == View.VISIBLE) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        bChangingColor = false;
                        mLoading.setVisibility(View.GONE);

                    }
                });
            }
        } else {
            // A false message hides the connect text and stops blinking, so a later true can start
            // the timer again.
            if (mConnectView.getVisibility() == View.VISIBLE) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mConnectView.setVisibility(View.GONE);
                        mHandler.removeCallbacks(ChangeColor);
                        bChangingColor = false;

                    }
                });
            }

        }
    }

    /**
     * Stops the blink timer from outside and resets the guard, so the next onDewarpMsg(true) can
     * start it again.
     */
    public void StopColorTimer() {
        mHandler.removeCallbacks(ChangeColor);
        bChangingColor = false;
    }

    public static void recycleImageView(View v) {
        if (v == null) {
            return;
        }
        // Only an ImageView showing a BitmapDrawable is affected. The view is cleared before the
        // recycle so it never draws a recycled bitmap, and bitmaps that are already recycled are
        // skipped.
        if (v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            Drawable drawable = iv.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
                Bitmap bitmap = bmpDrawable.getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {

                    iv.setImageBitmap(null);
                    bitmap.recycle();

                }
            }
        }
    }

    public static void recycleBitmap(Bitmap bitmap) {
        // Null and already-recycled bitmaps are ignored, so calling this twice on the same bitmap
        // is harmless.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
