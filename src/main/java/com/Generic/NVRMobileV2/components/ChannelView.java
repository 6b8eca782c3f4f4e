/*
 * A single channel tile: inflates its layout, shows the channel name, a loading spinner and the
 * latest frame, and keeps the NVR, channel and view index for its owner to read back. Portrait
 * shows the short label and landscape the title, chosen once at construction, and debug mode
 * reveals a decode indicator.
 */
package com.Generic.NVRMobileV2.components;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.node.RentavelNvr;

public class ChannelView extends FrameLayout {
	
	ImageView mImage;
	TextView mTitle;
	TextView mCH;
	ProgressBar mLoading;
	TextView ConnectView;
	private int mView;
	private int mChannel;
	private RentavelNvr mNvr;
	ImageView mHardwareDecodeStatic;
	public View view;

	RentavelApplication.PlayerMod mPlayerMode;

	public ChannelView(Context context) {
		super(context);
		initView(context);
	}

	public ChannelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ChannelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	/**
	 * Orientation is read only here, so a tile that survives a rotation keeps the label chosen at
	 * creation.
	 */
	private void initView(Context context) {
		view = View.inflate (context, R.layout.component_channel, this);
		mImage = (ImageView) findViewById(R.id.image);
		mTitle = (TextView) findViewById(R.id.label);
		mCH = (TextView) findViewById(R.id.ch);
		mLoading = (ProgressBar) findViewById(R.id.progress);
		ConnectView = (TextView) findViewById(R.id.connect_message);
		
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			mTitle.setVisibility(View.GONE);
		}
		else{
			mCH.setVisibility(View.GONE);
		}

		mHardwareDecodeStatic = (ImageView) findViewById(R.id.decode_static_split);
		// Raised above its siblings in the FrameLayout so the image does not cover it.
		mHardwareDecodeStatic.bringToFront();
		if(RentavelApplication.getInstance().isDebugMode()){
			mHardwareDecodeStatic.setVisibility(View.VISIBLE);
		}
		else{
			mHardwareDecodeStatic.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Must come before setProgressing, which reads the stored NVR. Both labels get the same name
	 * so whichever is visible is correct.
	 */
	public void setContent (RentavelNvr nvr, int ch, int view) {
		mNvr = nvr;
		mChannel = ch;
		mView = view;
		
		mTitle.setText(nvr.getChName(ch));
		mCH.setText(mNvr.getChName(ch));
		
		setProgressing();
		ConnectView.setText(R.string.Connect_view_message);
		ConnectView.setTextSize(TypedValue.COMPLEX_UNIT_SP , 15);
	}
	
	public void setCameraName (String name) {
		mTitle.setText(name);
		mCH.setText(name);
	}
	
	/**
	 * Reads the short label, which setContent and setCameraName keep equal to the title.
	 */
	public String getCameraName () {
		return mCH.getText().toString();
	}
	
	public RentavelNvr getNvr() {
		return mNvr;
	}
	
	public int getChannel() {
		return mChannel;
	}
	
	public int getView() {
		return mView;
	}
	
	/**
	 * Whatever isSip returns, the spinner is shown and the connect message hidden.
	 */
	public void setProgressing () {
		if(mNvr.isSip(mChannel, 0)){
			mLoading.setVisibility(View.VISIBLE);
			ConnectView.setVisibility(View.GONE);
		}
		else{
			mLoading.setVisibility(View.VISIBLE);
			ConnectView.setVisibility(View.GONE);
		}
	}
	
	public void stopProgressing () {
		mLoading.setVisibility(View.GONE);
	}
	
	/**
	 * A delivered frame also ends the loading state.
	 */
	public void setImage (Bitmap bitmap) {
		if (mImage!=null)
		{
			mImage.setImageBitmap(bitmap);
			mLoading.setVisibility(View.GONE);
		}
	}

	/**
	 * Only stored for callers; the view itself does not read it.
	 */
	public void setPlayerMode(RentavelApplication.PlayerMod playerMode){
		mPlayerMode = playerMode;
	}

	public RentavelApplication.PlayerMod getPlayerMode(){
		return mPlayerMode;
	}
}
