package com.mirito.xiangtian.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.ixnelio.framework.kit.ImageKit;
import com.ixnelio.framework.log.Logger;
import com.ixnelio.framework.widget.LibToast;
import com.mirito.xiangtian.MyApplication;
import com.mirito.xiangtian.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers for views, resources, times and bitmaps.
 */
public class Utils {

	/**
	 * Toasts the generic network error.
	 */
	public static void showError() {
		LibToast.show(MyApplication.getInstance().getString(R.string.network_error));
	}

	/**
	 * Sets the text, showing "" for null or "null".
	 */
	public static void setTextView(TextView textView, String text) {
		textView.setText(text == null || "null".equals(text) ? "" : text);
	}

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 rounds: 3 dp at density 1.5 is 4.5, which gives 5 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * The id of the drawable with this name, or 0.
	 */
	public static int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static int getLayoutId(Context context, String name) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}

	public static void hideKeyboard(Activity activity) {
		final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * "yyyy-MM-dd" to "昨天", "今天", "明天" or the weekday, e.g. "星期三".
	 */
	public static String getTodayOrTomorowOrWeek(String date) {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		try {
			final Date day = sdf.parse(date);
			// Both dates are at midnight. Rounding to whole days absorbs a 23- or 25-hour day.
			switch ((int) Math.round((day.getTime() - sdf.parse(sdf.format(new Date())).getTime()) / 86400000d)) {
			case -1:
				return "昨天";
			case 0:
				return "今天";
			case 1:
				return "明天";
			default:
				return new SimpleDateFormat("EEEE", Locale.CHINA).format(day);
			}
		} catch (ParseException e) {
			return date;
		}
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" to "刚刚", "x分钟前" or "x小时前" within a day, else "MM-dd HH:mm".
	 */
	public static String getShortTime(String time) {
		try {
			final long minutes = (System.currentTimeMillis()
					- new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time).getTime()) / 60000;
			if (minutes < 1)
				return "刚刚";
			if (minutes < 60)
				return minutes + "分钟前";
			if (minutes < 24 * 60)
				return minutes / 60 + "小时前";
			// Characters 5 to 15: "2016-07-05 08:30:12" gives "07-05 08:30".
			return time.substring(5, 16);
		} catch (ParseException e) {
			return time;
		}
	}

	/**
	 * The "HH:mm" in "HH:mm", "HH:mm:ss" or "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getHourMinute(String time) {
		final int colon = time.indexOf(':');
		// Two characters before the first colon and three from it. In "2016-07-05 08:30:12" the
		// colon is at 13, which gives "08:30". At least two characters must precede the colon.
		return time.substring(colon - 2, colon + 3);
	}

	/**
	 * Turns half-width characters into full-width ones, so Chinese text lines up.
	 */
	public static String ToSBC(String input) {
		final char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// The space becomes U+3000. Other printable ASCII (33 to 126) moves up by 65248 into
			// the full-width forms: 'A' (65) becomes U+FF21.
			if (c[i] == ' ')
				c[i] = '\u3000';
			else if (c[i] > ' ' && c[i] < 127)
				c[i] += 65248;
		}
		return new String(c);
	}

	/**
	 * The view drawn into a bitmap; null while the view has no size.
	 */
	public static Bitmap getViewBitmapNew(View view) {
		if (view.getWidth() == 0 || view.getHeight() == 0)
			return null;
		final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * The bitmap's shape (its alpha) filled with one color.
	 */
	public static Bitmap getAlphaBitmap(Bitmap bitmap, int color) {
		final Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final Paint paint = new Paint();
		paint.setColor(color);
		// extractAlpha keeps only the alpha, so drawing it with this paint fills the shape with
		// color.
		new Canvas(result).drawBitmap(bitmap.extractAlpha(), 0, 0, paint);
		return result;
	}

	/**
	 * Writes the bitmap as a JPEG of at most maxKB kilobytes (lowering the quality, down to 10) to
	 * path; null when it cannot be written.
	 */
	public static File compressImageToFile(Bitmap bitmap, int maxKB, String path) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Quality drops by 10 from 100 and stops at 10 even if the image is still over maxKB, so
		// the file can be larger than asked.
		while (out.size() > maxKB * 1024 && quality > 10) {
			out.reset();
			quality -= 10;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		return write(out.toByteArray(), new File(path));
	}

	/**
	 * Writes the bitmap as a PNG named name in dir; returns its path, or null when it cannot be
	 * written.
	 */
	public static String saveImage(String dir, String name, Bitmap bitmap) {
		final File file = write(ImageKit.bitmapToBytes(bitmap), new File(dir, name));
		return file == null ? null : file.getPath();
	}

	/**
	 * Writes the bytes to the file; returns it, or null when it cannot be written.
	 */
	private static File write(byte[] bytes, File file) {
		try {
			final FileOutputStream out = new FileOutputStream(file);
			out.write(bytes);
			out.close();
			return file;
		} catch (IOException e) {
			Logger.e("Utils", e.getMessage(), e);
			return null;
		}
	}

	/**
	 * The power of two that brings the decoded width down to about reqWidth.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth) {
		int inSampleSize = 1;
		// options.outWidth must already be set. Example: width 4000, reqWidth 1000 gives 4 (2000
		// and 1000 both pass, 500 does not), so the result is never narrower than reqWidth.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth)
			inSampleSize *= 2;
		return inSampleSize;
	}
}
