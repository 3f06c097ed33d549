package com.mirito.xiangtian.ui.robot;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mirito.xiangtian.R;
import com.mirito.xiangtian.view.LibToast;

/**
 * Hold to talk: recording runs while the finger is down and ends on release. A recording of at
 * least one second goes to recordEnd; shorter ones are deleted. A tap opens the text input bar
 * instead.
 */
public class RecordButton extends ImageView {

	public interface RecordListener {
		void recordEnd(String outFileName);
	}

	private AudioRecorder mAudioRecorder;
	private RecordListener mRecordListener;
	private LinearLayout mTextInputLayout;
	private boolean mIsTouchEnabled;
	private boolean mRecording;
	private String mRecordTime;

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAudioRecord(AudioRecorder audioRecorder) {
		mAudioRecorder = audioRecorder;
	}

	public void setRecordListener(RecordListener recordListener) {
		mRecordListener = recordListener;
	}

	public void setTextInputLayout(LinearLayout textInputLayout) {
		mTextInputLayout = textInputLayout;
	}

	/** Called from any thread; it only sets whether a touch may record. */
	public void setmIsTouchEnabled(boolean isTouchEnabled) {
		mIsTouchEnabled = isTouchEnabled;
	}

	/** Length of the last recording in whole seconds. */
	public String getRecordTime() {
		return mRecordTime;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mIsTouchEnabled) {
				try {
					mAudioRecorder.ready();
					mAudioRecorder.start();
					mRecording = true;
					setPressed(true);
				} catch (RuntimeException e) {
					LibToast.show(R.string.record_permission_error);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// Measured from the press itself, not from when the recorder started.
			long time = event.getEventTime() - event.getDownTime();
			if (mRecording) {
				mRecording = false;
				setPressed(false);
				try {
					// MediaRecorder.stop() throws when called too soon after start. Setting time
					// to 0 sends such a take down the tap path below.
					mAudioRecorder.stop();
				} catch (RuntimeException e) {
					// nothing was recorded yet
					time = 0;
				}
				if (time >= 1000) {
					// Whole seconds, rounded down: 2900 ms gives "2".
					mRecordTime = String.valueOf(time / 1000);
					mRecordListener.recordEnd(mAudioRecorder.getAudioFileName());
					// The break skips the tap check below, so a real recording keeps this button
					// shown.
					break;
				}
				mAudioRecorder.deleteOldFile();
			}
			// Also reached when nothing was recorded (touch disabled or start failed). A short
			// press swaps to the text bar; a long one does nothing.
			if (time < 1000) {
				setVisibility(View.GONE);
				mTextInputLayout.setVisibility(View.VISIBLE);
			}
			break;
		}
		// Always true, so ACTION_UP is delivered after ACTION_DOWN.
		return true;
	}
}
