/*
 * Converts images between PNG bytes, Bitmap and Drawable, and loads images from a local file path
 * or an http/https URL at reduced size. A load runs loadBitmap twice: first a bounds-only pass to
 * learn the size, then a real decode with a power-of-two sample size. The matrix-based
 * ResizeBitmap then stretches the result to the exact target. URL images are fetched through
 * UrlUtil, so each URL load makes two network requests.
 */
package com.rentavel.lib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ImageUtil {

	public static byte[] Bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}

	public static Bitmap Bytes2Bitmap(byte[] in, int offset, int length) {
		// An empty array yields null without decoding. BitmapFactory returns null for data it
		// cannot decode.
		if (in.length != 0)
			return BitmapFactory.decodeByteArray(in, offset, length);
		return null;
	}

	public static Bitmap Bytes2Bitmap(byte[] in) {
		return Bytes2Bitmap(in, 0, in.length);
	}

	public static Bitmap Bytes2Bitmap(byte[] in, int m) {
		Bitmap b = Bytes2Bitmap(in);
		if (b != null) {
			int w, h;
			// Fits the longer side to m and keeps the aspect ratio; square images take the else
			// branch. Example: 800x600 with m=200 gives 200x150, since round(600*200/800)=150.
			if (b.getWidth() > b.getHeight()) {
				w = m;
				h = (int) Math.round((double) b.getHeight() * m / b.getWidth());
			} else {
				w = (int) Math.round((double) b.getWidth() * m / b.getHeight());
				h = m;
			}
			return ResizeBitmap(b, w, h);
		}
		return null;
	}

	public static Bitmap DrawableToBitmap(Drawable drawable) {
		// Any transparency needs the alpha channel of ARGB_8888, while opaque drawables use
		// RGB_565 at half the memory per pixel. Drawables without an intrinsic size report -1,
		// which createBitmap rejects.
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565;
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), config);
		// canvas
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	public static Drawable BitmapToDrawable(Bitmap bitmap) {
		return (bitmap == null) ? null : new BitmapDrawable(bitmap);
	}

	public static Bitmap ResizeBitmap(Bitmap original, int width, int height) {
		int originalWidth = original.getWidth();
		int originalHeight = original.getHeight();

		// Each axis scales on its own, so the aspect ratio changes when the target's differs.
		// Example: 400x300 to 200x200 scales by 0.5 and about 0.667.
		float scaleWidth = ((float) width) / originalWidth;
		float scaleHeight = ((float) height) / originalHeight;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		return Bitmap.createBitmap(original, 0, 0, originalWidth, originalHeight, matrix, false);
	}

	public static Bitmap ResizeBitmap(String filePathOrUrl, int width, int height) {
		return ResizeBitmap(filePathOrUrl, width, height, false);
	}

	public static Bitmap ResizeBitmap(String filePathOrUrl, int targetW, int targetH, boolean noResize) {
		LogUtil.e("ResizeBitmap", filePathOrUrl);
		// Load Options
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		loadBitmap(filePathOrUrl, bmOptions);

		// Calculate inSampleSize: Get the size of the image
		int scaleFactor = 1;
		if (bmOptions.outWidth > 0 && bmOptions.outHeight > 0) {
			LogUtil.e("ResizeBitmap", "outWidth " + bmOptions.outWidth + " outHeight " + bmOptions.outHeight);
			int photoW = bmOptions.outWidth;
			int photoH = bmOptions.outHeight;

			// Determine how much to scale down the image
			while ((photoW > targetW || photoH > targetH)) {
				scaleFactor *= 2;
				photoW /= 2;
				photoH /= 2;
			}
		} else {
			// The bounds could not be read, for example after a failed fetch, so a fixed factor of
			// 4 is used.
			scaleFactor = 4;
		}
		LogUtil.e("ResizeBitmap", "inSampleSize " + scaleFactor);

		// Decode the image into a Bitmap
		bmOptions.inJustDecodeBounds = false;
		// Together with turning off inJustDecodeBounds, this resets the options object left over
		// from the bounds pass before the real decode.
		bmOptions.outWidth = 0;
		bmOptions.outHeight = 0;
		bmOptions.inSampleSize = scaleFactor;

		Bitmap result = loadBitmap(filePathOrUrl, bmOptions);

		// With noResize the bitmap is reduced only by the power-of-two sample size, so it is
		// generally not the exact target size.
		if (noResize)
			return result;

		// Otherwise the sampled bitmap is stretched to exactly targetW by targetH, ignoring the
		// aspect ratio.
		if (result == null)
			return null;
		else
			return ResizeBitmap(result, targetW, targetH);
	}

	public static Drawable ResizeDrawable(String filePathOrUrl, int width, int height) {
		return ResizeDrawable(filePathOrUrl, width, height, false);
	}

	public static Drawable ResizeDrawable(String filePathOrUrl, int width, int height, boolean noResize) {
		return BitmapToDrawable(ResizeBitmap(filePathOrUrl, width, height, noResize));
	}

	private static Bitmap loadBitmap(String filePathOrUrl, BitmapFactory.Options ops) {
		Bitmap result = null;
		if (filePathOrUrl.startsWith("http://") || filePathOrUrl.startsWith("https://")) {
			try {
				InputStream is = UrlUtil.getInputStream(filePathOrUrl);
				if (is != null) {
					// UrlUtil returns null for a failed request or a non-200 status; that case is
					// logged and yields null here.
					result = BitmapFactory.decodeStream(is, null, ops);
					is.close();
				} else
					LogUtil.e("Unable to open InputStream: " + filePathOrUrl);
			} catch (Exception e) {
				LogUtil.e("ImageLoadTask", e.toString());
			}
		} else {
			try {
				result = BitmapFactory.decodeFile(filePathOrUrl, ops);
			} catch (Exception e) {
				LogUtil.e("ImageLoadTask", e.toString());
			}
		}
		return result;
	}
}
