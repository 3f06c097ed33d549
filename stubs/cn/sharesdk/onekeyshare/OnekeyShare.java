package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare), which no registry here serves:
 * show() shares through Android's share chooser, its one platform, named "SystemShare". The
 * customize callback runs first; then an ACTION_SEND carries the title as subject, the text, url
 * and image url as text, and the image file as a file: stream (a device on Android 7 or later
 * refuses file: uris from apps that target it; the app runs under Robolectric here).
 */
public class OnekeyShare {

	private final Platform.ShareParams mParams = new Platform.ShareParams();
	private String mImagePath;
	private String mImageUrl;
	private ShareContentCustomizeCallback mCallback;

	/** No sign-in happens here. */
	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
		mParams.setTitle(title);
	}

	/** The title link and the site name are for QQ, which the share chooser does not use. */
	public void setTitleUrl(String titleUrl) {
	}

	public void setSite(String site) {
	}

	public void setText(String text) {
		mParams.setText(text);
	}

	public void setImagePath(String imagePath) {
		mImagePath = imagePath;
	}

	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}

	public void setUrl(String url) {
		mParams.setUrl(url);
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		mCallback = callback;
	}

	public void show(Context context) {
		if (mCallback != null) {
			// ShareSDK calls this after the user picks a platform. Here it runs before the chooser
			// opens, always with "SystemShare".
			mCallback.onShare(new Platform("SystemShare"), mParams);
		}
		String text = "";
		for (String part : new String[] { mParams.getText(), mParams.getUrl(), mImageUrl }) {
			if (!TextUtils.isEmpty(part)) {
				text += text.isEmpty() ? part : "\n" + part;
			}
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, mParams.getTitle());
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (mImagePath != null) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mImagePath)));
		} else {
			intent.setType("text/plain");
		}
		context.startActivity(Intent.createChooser(intent, "分享"));
	}
}
