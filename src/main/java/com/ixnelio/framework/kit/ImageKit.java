package com.ixnelio.framework.kit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers.
 */
public class ImageKit {

	/**
	 * Upper limit, in pixels, for the longer side of a decoded bitmap.
	 */
	private static final int MAX_SIDE = 1024;

	/**
	 * The bitmap as PNG bytes.
	 */
	public static byte[] bitmapToBytes(Bitmap bitmap) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Decodes the image file at path, halved until its longer side is at most 1024 pixels; null
	 * when the file cannot be decoded.
	 */
	public static Bitmap compressBitmap(String path) {
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// Reads only the size into outWidth and outHeight and allocates no pixels; both are -1
		// when the file cannot be decoded.
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = 1;
		// Steps through powers of two. E.g. 3000x2000 gives 3000, 1500, 750, so inSampleSize is 4
		// and the bitmap 750x500. A -1 size skips the loop, and the decode returns null.
		while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_SIDE)
			opts.inSampleSize *= 2;
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// The drawable needs a positive intrinsic width and height; createBitmap throws otherwise.
		final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
				Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		// Sets the bounds so the drawable fills the whole bitmap.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
}
