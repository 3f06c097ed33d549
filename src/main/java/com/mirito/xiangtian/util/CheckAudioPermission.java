package com.mirito.xiangtian.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Tries the microphone: records one buffer and lets it go.
 */
public class CheckAudioPermission {

	/**
	 * 1 when recording works; -1 when the recorder does not start (in use), -2 when nothing can be
	 * read or the recorder cannot be made (no permission).
	 */
	public static int getRecordState() {
		// 8 kHz mono 16-bit, with the smallest buffer the device allows for that format.
		final int size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord record = null;
		try {
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size);
			record.startRecording();
			if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
				return -1;
			return record.read(new byte[size], 0, size) > 0 ? 1 : -2;
		} catch (Exception e) {
			return -2;
		} finally {
			// Released in every outcome, so the microphone is free for the real recorder
			// afterwards.
			if (record != null)
				record.release();
		}
	}
}
