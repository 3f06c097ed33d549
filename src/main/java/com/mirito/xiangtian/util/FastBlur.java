package com.mirito.xiangtian.util;

import android.graphics.Bitmap;

/**
 * Box blur on the CPU: each pixel becomes the mean of its neighbours within radius, first along
 * rows, then along columns.
 */
public class FastBlur {

	/**
	 * Blurs in place when canReuseInBitmap, else a copy; null when radius < 1.
	 */
	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
		if (radius < 1)
			return null;
		final Bitmap bitmap = canReuseInBitmap ? sentBitmap : sentBitmap.copy(sentBitmap.getConfig(), true);
		final int w = bitmap.getWidth();
		final int h = bitmap.getHeight();
		final int[] pix = new int[w * h];
		final int[] tmp = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		blur(pix, tmp, w, h, 1, w, radius);
		// The second pass reads tmp with w and h swapped: each line is a column, pixels are w
		// apart within it, and columns are 1 apart.
		blur(tmp, pix, h, w, w, 1, radius);
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * One pass over lines pixels long len, step apart inside a line and lineStep between lines.
	 */
	private static void blur(int[] src, int[] dst, int len, int lines, int step, int lineStep, int radius) {
		for (int l = 0; l < lines; l++) {
			for (int i = 0; i < len; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				// The window is clipped at the edges, and n counts only the pixels summed. With
				// radius 2 at i = 0, three pixels are averaged.
				for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++, n++) {
					final int p = src[l * lineStep + k * step];
					// >>> keeps alpha unsigned, so 0xFF alpha sums as 255.
					a += p >>> 24;
					r += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
				}
				dst[l * lineStep + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
			}
		}
	}
}
