package com.rentavel.lib.cam;

import android.graphics.Bitmap;

/**
 * Listener of one SixVr. SixVr delivers every call on the main thread.
 */
public interface SixVrCallback {

	void onStateChange(SixVr vr);

	void onImage(SixVr vr, Bitmap image, int index);

	void onError(SixVr vr, String message, int code);

	void onDisconnected(SixVr vr);
}
