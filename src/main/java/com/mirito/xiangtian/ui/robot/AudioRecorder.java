/*
 * Each ready() releases the previous recorder and sets up a fresh one writing to a new file named
 * by the current time. start() then prepares and records, and stop() ends it. The file name stays
 * valid for reading or deleting until the next ready(). ready() must come before start(), stop()
 * or getAmplitude(), which use the recorder without a null check.
 */
package com.mirito.xiangtian.ui.robot;

import android.media.MediaRecorder;

import com.mirito.xiangtian.MyApplication;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone with MediaRecorder into a new AMR file in the app's cache folder.
 * ready() and start() throw when recording is refused.
 */
public class AudioRecorder implements RecordImp {
	private MediaRecorder mRecorder;
	private String mFileName;

	@Override
	public void ready() {
		// Frees the previous recorder first, so repeated recordings do not leave it open.
		release();
		mFileName = new File(MyApplication.getInstance().getCacheDir(), System.currentTimeMillis() + ".amr").getPath();
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(mFileName);
	}

	@Override
	public void start() {
		try {
			mRecorder.prepare();
		} catch (IOException e) {
			// Wrapped so callers only have to catch RuntimeException when preparing fails.
			throw new IllegalStateException(e);
		}
		mRecorder.start();
	}

	@Override
	public void stop() {
		mRecorder.stop();
	}

	@Override
	public double getAmplitude() {
		// The peak amplitude since the previous call, as MediaRecorder reports it.
		return mRecorder.getMaxAmplitude();
	}

	@Override
	public String getAudioFileName() {
		return mFileName;
	}

	@Override
	public void deleteOldFile() {
		// Deletes only the file set up by the latest ready().
		new File(mFileName).delete();
	}

	public void release() {
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
	}
}
