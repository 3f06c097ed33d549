package com.mirito.xiangtian.ui.robot;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.ViewFlipper;

import com.ixnelio.framework.kit.StringKit;
import com.ixnelio.framework.log.Logger;
import com.ixnelio.framework.net.HttpKit;
import com.mirito.xiangtian.MyApplication;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.ServiceCenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Plays one voice message at a time and flips the given ViewFlipper while it plays. play() takes
 * a local file path, or else a media id of the voice server, whose audio it downloads first (once,
 * into the cache); call it off the main thread.
 */
public class VoicePlayer {
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
	private ViewFlipper mViewFlipper;
	private ViewFlipper mPlayingFlipper;
	private MediaPlayer mPlayer;

	public void setViewFlipper(ViewFlipper viewFlipper) {
		mViewFlipper = viewFlipper;
	}

	public synchronized void play(String audioFile) {
		// A new play stops the current one first, so only one message sounds and its flipper
		// resets.
		stop(mPlayer);
		// Captured now, so a later setViewFlipper does not change which flipper this playback
		// resets.
		mPlayingFlipper = mViewFlipper;
		try {
			File file = new File(audioFile);
			if (!file.exists()) {
				file = download(audioFile);
			}
			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(file.getPath());
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// stop() compares mp with mPlayer, so a completion from a player already
					// replaced does nothing.
					stop(mp);
				}
			});
			mPlayer.prepare();
			mPlayer.start();
			animate(mPlayingFlipper, true);
		} catch (Exception e) {
			Logger.e("VoicePlayer", "play " + audioFile + ": " + e);
			// Releases whatever player was made so far and resets the flipper.
			stop(mPlayer);
		}
	}

	private static File download(String mediaId) throws Exception {
		// The cache name is the media id, so each id is fetched once and an existing file is
		// reused.
		File file = new File(MyApplication.getInstance().getCacheDir(), "voice_" + mediaId);
		if (file.exists()) {
			return file;
		}
		byte[] bytes = StringKit.stream2Bytes(HttpKit.get(ServiceCenter.SERVER_ROBOT_VOICE + "/media/get?mediaId="
				+ mediaId + "&accessToken=" + CacheCenter.getAccessToken()).getInputStream());
		OutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}

	/** Ends the playback of player if it is still the current one and resets its flipper. */
	private synchronized void stop(MediaPlayer player) {
		if (player != mPlayer) {
			return;
		}
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		if (mPlayingFlipper != null) {
			animate(mPlayingFlipper, false);
			mPlayingFlipper = null;
		}
	}

	private static void animate(final ViewFlipper flipper, final boolean start) {
		// play() runs off the main thread, so flipper calls are posted to it.
		sMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (start) {
					flipper.startFlipping();
				} else {
					flipper.stopFlipping();
					// The last child is the resting frame after playback.
					flipper.setDisplayedChild(flipper.getChildCount() - 1);
				}
			}
		});
	}
}
