package com.mirito.xiangtian.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.ixnelio.framework.log.Logger;

/**
 * File paths of picked images.
 */
public class ContentUriUtil {

	/**
	 * The file path of a file Uri, a MediaStore Uri or a media document Uri (Android 4.4 on, e.g.
	 * document id "image:42"); null when it cannot be found, as for a null Uri.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null)
			return null;
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		String selection = null;
		String[] args = null;
		Cursor cursor = null;
		try {
			if (DocumentsContract.isDocumentUri(context, uri)) {
				selection = MediaStore.Images.Media._ID + "=?";
				// The part after ":" is the MediaStore row id ("42" from "image:42"). The lookup
				// is always among external images. An id with no ":" throws and gives null.
				args = new String[] { DocumentsContract.getDocumentId(uri).split(":")[1] };
				uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			}
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, selection,
					args, null);
			// A null or empty cursor gives null.
			return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
		} catch (Exception e) {
			Logger.e("ContentUriUtil", e.getMessage(), e);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
}
