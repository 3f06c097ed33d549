/*
 * Runs a chat with a remote robot service: typed text or recorded voice shows up as a local bubble
 * in a ListView through ChatAdapter, is sent on the thread-pool executor, and the reply is
 * appended below it. Voice is sent in two steps: VoiceUploadTask uploads the recording, then
 * VoiceTalkTask sends the JSON content returned by the upload to the talk endpoint, and a voice
 * reply is played once the adapter hands over a ViewFlipper. When a call answers with code 40006,
 * the task starts GetRobotAccessToken with its request code (4001, 4002 or 4003) and its payload.
 * A local broadcast carrying one of those codes is handled by mBroadcastReceiver, which reruns the
 * matching task. All tasks share the fragment's adapter, list view and record button.
 */
package com.mirito.xiangtian.ui.robot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.ixnelio.framework.log.Logger;
import com.mirito.xiangtian.MyApplication;
import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.RobotBean;
import com.mirito.xiangtian.bean.VoiceUploadResult;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.ServiceCenter;
import com.mirito.xiangtian.task.GetRobotAccessToken;
import com.mirito.xiangtian.ui.base.BaseFragment;
import com.mirito.xiangtian.util.CheckAudioPermission;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.view.LibToast;
import com.mirito.xiangtian.view.RobotRelativeLayout;

import java.io.File;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

public class RobotFragment extends BaseFragment {
	private RobotRelativeLayout mRlMain;
	private LinearLayout mLlVoiceHint;
	private RecordButton mBtnRecord;
	private AudioRecorder mAudioRecorder;
	private LinearLayout mLlTextInput;
	private EditText mEtInput;
	private ImageView mIvSendText;

	private ListView mListView;
	private ChatAdapter mAdapter;

	/**
	 * Set each time the view is created, so it refers to the most recently created fragment and
	 * stays null until the first onCreateSubView.
	 */
	private static RobotFragment mInstance;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(getString(R.string.robot_title));
		// Registered here and unregistered in onDestroy, so the receiver stays active for the
		// fragment's whole life, not just while it is resumed.
		IntentFilter intentFilter = new IntentFilter("robot_retrieve_weather");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, intentFilter);
	}

	@Override
	public View onCreateSubView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Assigned before inflating, so getInstance already returns this fragment while the view
		// is being built.
		mInstance = this;
		View view = inflater.inflate(R.layout.fragment_robot, container, false);
		initView(view);
		return view;
	}

	public static RobotFragment getInstance() {
		return mInstance;
	}

	private void initView(View mainView) {
		mRlMain = (RobotRelativeLayout) mainView.findViewById(R.id.rl_main_robot);
		mRlMain.setActivity(getActivity());

		mLlVoiceHint = (LinearLayout) mainView.findViewById(R.id.ll_voice_hint);
		// One recorder is shared with the record button and is released in onDestroy.
		mAudioRecorder = new AudioRecorder();

		// 录音按钮
		mBtnRecord = (RecordButton) mainView.findViewById(R.id.iv_send);
		mRlMain.setRecordButton(mBtnRecord);
		mBtnRecord.setAudioRecord(mAudioRecorder);
		mBtnRecord.setRecordListener(new RecordButton.RecordListener() {
			@Override
			public void recordEnd(String outFileName) {
				// Request code 4001 travels with the upload, so a token refresh can rerun the
				// upload with the same file and duration.
				new VoiceUploadTask(outFileName, mBtnRecord.getRecordTime(), 
						4001). 
				                  executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		// 会话界面
		mListView = (ListView) mainView.findViewById(R.id.lv_robot_msg);
		mAdapter = new ChatAdapter(getActivity(), this);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The record button is hidden while the finger drags the list and shown again when
				// scrolling stops; the fling state leaves it as it is.
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					mBtnRecord.setVisibility(View.VISIBLE);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					mBtnRecord.setVisibility(View.GONE);
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
		// 文字输入布局
		mLlTextInput = (LinearLayout) mainView.findViewById(R.id.ll_text_input_robot);
		// The root layout and the record button both get the text-input layout, which lets them
		// switch between voice and text input.
		mRlMain.setTextInput(mLlTextInput);
		mBtnRecord.setTextInputLayout(mLlTextInput);

		// 文本输入框
		mEtInput = (EditText) mainView.findViewById(R.id.et_input_robot);
		// 发送按钮
		mIvSendText = (ImageView) mainView.findViewById(R.id.iv_send_text_robot);
		mIvSendText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Input is trimmed first, so whitespace-only text such as "  " becomes empty and
				// the click does nothing.
				String content = mEtInput.getText().toString().trim();
				if (!TextUtils.isEmpty(content)) {
					Utils.hideKeyboard(getActivity());

					// The field is cleared and voice input is restored before the request starts,
					// so the typed text now lives only in the task.
					mEtInput.setText("");
					mLlTextInput.setVisibility(View.GONE);
					mBtnRecord.setVisibility(View.VISIBLE);

					new TextTalkTask(content, 4003).
					                  executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});
	}

	public ListView getListView() {
		return mListView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the shared recorder; the receiver registered in onActivityCreated is removed on
		// the next line.
		mAudioRecorder.release();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Builds a JSON object with msgtype "text" and a nested "text" object holding content. For
	 * "hi", the nested object is {"content":"hi"}. Returns an empty string if a JSONException
	 * occurs.
	 */
	public String getTextJsonContent(String content) {
		String jsonString = "";
		JSONObject json = new JSONObject();
		try {
			json.put("msgtype", "text");
			JSONObject subJson = new JSONObject();
			subJson.put("content", content);
			json.put("text", subJson);
			jsonString = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonString;
	}

	/**
	 * Sends one typed message: onPreExecute adds the user's bubble, doInBackground calls the talk
	 * service, and onPostExecute marks the bubble and appends the reply.
	 */
	class TextTalkTask extends AsyncTask<Void, Void, RobotBean> {
		private int mRequestCode;
		private String mContent;
		private String mJsonContent;
		private RobotBean mRobotBean;

		public TextTalkTask(String content, int requestCode) {
			mContent = content;
			mRequestCode = requestCode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The voice hint is hidden for good once any message is sent.
			if (mLlVoiceHint.getVisibility() == View.VISIBLE) {
				mLlVoiceHint.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(mContent)) {
				mJsonContent = getTextJsonContent(mContent);

				// The bubble is added before the request, so it appears at once; its send status
				// is set later in onPostExecute.
				mRobotBean = new RobotBean();
				mRobotBean.setMsgtype("text");
				mRobotBean.setText(new RobotBean.TextInfo(mContent));
				mAdapter.add(mRobotBean);
				mAdapter.notifyDataSetChanged();
				// Selecting the last index scrolls the list to the newest item.
				mListView.setSelection(mAdapter.getCount()-1);
			}
		}

		@Override
		protected RobotBean doInBackground(Void... params) {
			// Uses the cached access token, an empty second argument, the type "text", the
			// application's latitude and longitude as strings, and the JSON body built in
			// onPreExecute.
			return ServiceCenter.robotTalk(CacheCenter.getAccessToken(), "", "text", 
					String.valueOf(MyApplication.getInstance().getLat()), 
					String.valueOf(MyApplication.getInstance().getLon()), 
					mJsonContent);
		}

		@Override
		protected void onPostExecute(RobotBean result) {
			super.onPostExecute(result);
			// A 40006 code makes the task start GetRobotAccessToken with this request code and
			// the typed text, and the bubble keeps no send status; every other outcome updates the
			// bubble and scrolls to the end.
			if (result != null && 40006 == result.getCode()) {
				new GetRobotAccessToken(mRequestCode, mContent).
				   executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				if (result != null) {
					// A non-empty result message means the server refused the request: the bubble
					// is marked failed and the message is toasted. Otherwise the bubble is marked
					// sent and the reply bean becomes its own item.
					if (!result.isResultMsgEmpty()) {
						mRobotBean.setSendStatus("send_failed");
						LibToast.show(result.getMessage());
					} else {
						mRobotBean.setSendStatus("send_sucess");
						mAdapter.add(result);
					}
				} else {
					Utils.showError();
				}
				mAdapter.notifyDataSetChanged();
				mListView.setSelection(mAdapter.getCount()-1);
			}
		}
	}

	/**
	 * Uploads a recorded file as multipart form data. It adds the user's voice bubble first, then
	 * either retries after a token refresh or passes the upload's JSON content to VoiceTalkTask.
	 */
	class VoiceUploadTask extends AsyncTask<Void, Void, XTResult<VoiceUploadResult>> {
		private String outFileName;
		private String recordTime;
		private MultipartEntity mpEntity;
		private RobotBean mRobotBean;
		private int mRequestCode;

		public VoiceUploadTask(String outFileName, String recordTime, int requestCode) {
			this.outFileName = outFileName;
			this.recordTime = recordTime;
			this.mRequestCode = requestCode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mLlVoiceHint.getVisibility() == View.VISIBLE) {
				mLlVoiceHint.setVisibility(View.GONE);
			}

			File file = new File(outFileName);
			// File.length() returns 0 for a missing file, so both an empty file and a missing file
			// take the else branch. In that case neither the entity nor the bubble is created.
			if (file != null && file.length() > 0) {
				Logger.d("robotlog", "file len:" + file.length());
				ContentBody fBody = new FileBody(file);
				mpEntity = new MultipartEntity();
				// The recording is sent under the form field name "media".
				mpEntity.addPart("media", fBody);

				mRobotBean = new RobotBean();
				mRobotBean.setMsgtype("voice");
				mRobotBean.setVoiceLen(recordTime);
				// The bubble keeps the local path and the duration text so the user's own
				// recording can be shown and replayed.
				mRobotBean.setVoice(new RobotBean.VoiceInfo(outFileName));
				mAdapter.add(mRobotBean);
				mAdapter.notifyDataSetChanged();
				mListView.setSelection(mAdapter.getCount()-1);
			} else {
				LibToast.show(R.string.record_permission_error);
			}
		}

		@Override
		protected XTResult<VoiceUploadResult> doInBackground(Void... params) {
			return ServiceCenter.uploadVoice(CacheCenter.getAccessToken(), mpEntity);
		}

		@Override
		protected void onPostExecute(XTResult<VoiceUploadResult> result) {
			super.onPostExecute(result);
			// Here the code is compared as a String, while the talk tasks compare an int. The
			// retry carries the file name and duration so the upload can be redone.
			if (result != null && "40006".equals(result.getCode())) {
				GetRobotAccessToken task = new GetRobotAccessToken(
						mRequestCode, outFileName, recordTime);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				if (result != null) {
					if (!result.isResultMsgEmpty()) {
						mRobotBean.setSendStatus("send_failed");
						LibToast.show(result.getMessage());
					} else {
						// After a successful upload, the bubble is marked sent and the server's
						// JSON content goes to VoiceTalkTask with code 4002. That task appends the
						// robot's reply.
						VoiceUploadResult voiceUploadResult = result.getInfo();
						Logger.d("robotlog", "mediaId:" + voiceUploadResult.getMediaId());
						mRobotBean.setSendStatus("send_sucess");
						String jsonString = voiceUploadResult.getJsonContent();
						new VoiceTalkTask(jsonString, 4002). 
						                  executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				} else {
					// When the file was empty there is no bubble, so a null result only marks a
					// bubble and shows the error if one was added.
					if (mRobotBean != null) {					
						mRobotBean.setSendStatus("send_failed");
						Utils.showError();
					}
				}
				// Only refreshes the list; unlike the text path, it does not scroll.
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 发送语音并获取结果
	 */
	class VoiceTalkTask extends AsyncTask<Void, Void, RobotBean> {
		/**
		 * JSON content returned by the upload; it is also the payload handed to
		 * GetRobotAccessToken for a 4002 retry.
		 */
		private String jsonContent;
		private int mRequestCode;

		public VoiceTalkTask(String jsonContent, int requestCode) {
			this.jsonContent = jsonContent;
			this.mRequestCode = requestCode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected RobotBean doInBackground(Void... params) {
			return ServiceCenter.robotTalk(CacheCenter.getAccessToken(), "", "voice", 
					String.valueOf(MyApplication.getInstance().getLat()), 
					String.valueOf(MyApplication.getInstance().getLon()), 
					jsonContent);
		}

		@Override
		protected void onPostExecute(RobotBean result) {
			super.onPostExecute(result);

			// On 40006 the same content is queued for retry with code 4002, and no item is added.
			if (result != null && 40006 == result.getCode()) {
				GetRobotAccessToken task = new GetRobotAccessToken(mRequestCode, jsonContent);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				if (result != null) {
					if (!result.isResultMsgEmpty()) {
						LibToast.show(result.getMessage());
					} else {
						String msgType = result.getMsgtype();
						if ("voice".equals(msgType)) {
							//添加一个此语音返回，需要在getView中去播放语音
							mAdapter.setOnGetFlipperListenr(new ChatAdapter.OnGetFlipperListener() {
								@Override
								public void onGetFlipper(ViewFlipper viewFlipper) {
									VoicePlayer voicePlayer = new VoicePlayer();
									voicePlayer.setViewFlipper(viewFlipper);
									new PlayVoiceTask(result.getVoice().getMediaId(), voicePlayer).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							});
						}

						// The reply is appended whatever its type, after any voice listener is in
						// place.
						mAdapter.add(result);
						mAdapter.notifyDataSetChanged();
						mListView.setSelection(mAdapter.getCount()-1);

						// A non-empty answer adds a second, server-sent text bubble, so a single
						// voice reply can produce two list items.
						String textResult = result.getAnswer();
						if (!TextUtils.isEmpty(textResult)) {
							RobotBean textRobotBean = new RobotBean();
							textRobotBean.setSender("server");
							textRobotBean.setSendStatus("send_sucess");
							textRobotBean.setMsgtype("text");
							textRobotBean.setText(new RobotBean.TextInfo(textResult));
							mAdapter.add(textRobotBean);
							mAdapter.notifyDataSetChanged();
							mListView.setSelection(mAdapter.getCount()-1);
						}
					}
				} else {
					Utils.showError();
				}
			}
		}
	}

	/**
	 * Plays a reply on a background thread through the given VoicePlayer, which already holds the
	 * ViewFlipper for that list item; it returns nothing.
	 */
	class PlayVoiceTask extends AsyncTask<Void, Void, Void> {
		private String audioFile;
		private VoicePlayer player;

		public PlayVoiceTask(String audioFile, VoicePlayer player) {
			this.audioFile = audioFile;
			this.player = player;
		}

		@Override
		protected Void doInBackground(Void... params) {
			player.play(audioFile);
			return null;
		}
	}

	/**
	 * Asks the service to recognise the speech of a media id. The result is appended only when
	 * there is no error message and its text content is non-empty; an error message is toasted
	 * instead.
	 */
	class SpeechRecognitionTask extends AsyncTask<Void, Void, RobotBean> {
		private String mediaId;

		public SpeechRecognitionTask(String mediaId) {
			this.mediaId = mediaId;
		}

		@Override
		protected RobotBean doInBackground(Void... params) {
			return ServiceCenter.speechRecognition(CacheCenter.getAccessToken(), mediaId);
		}

		@Override
		protected void onPostExecute(RobotBean result) {
			super.onPostExecute(result);
			if (result != null) {
				if (result.isResultMsgEmpty()) {
					String content = result.getText().getContent();
					if (!TextUtils.isEmpty(content)) {
						mAdapter.add(result);
						mAdapter.notifyDataSetChanged();
						mListView.setSelection(mAdapter.getCount()-1);
					}
				} else {
					LibToast.show(result.getMessage());
				}
			} else {
				Utils.showError();
			}
		}
	}
		
	/**
	 * Empties the conversation and redraws the list; it relies on the adapter already existing, so
	 * it must come after the view is created.
	 */
	public void clearChat(){
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume: a state of exactly 1 enables touch on the record button, and
		// any other value disables it.
		int state = CheckAudioPermission.getRecordState();
		if (state == 1) {
			mBtnRecord.setmIsTouchEnabled(true);
		} else {
			mBtnRecord.setmIsTouchEnabled(false);
		}
		Logger.d("TAGS", "state:" + state);
	}

	/**
	 * Probes recording access by readying, starting and stopping a throwaway recorder. Success
	 * enables the record button; any exception disables it, shows a permission toast and logs the
	 * error.
	 */
	class GetRecordPermissionTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			AudioRecorder audioRecorder = new AudioRecorder();
			try {
				audioRecorder.ready();
				audioRecorder.start();
				audioRecorder.stop();
				mBtnRecord.setmIsTouchEnabled(true);
			} catch (Exception e) {
				mBtnRecord.setmIsTouchEnabled(false);
				LibToast.show(R.string.record_permission_error);
				Logger.e("robotlog", "msg: " + e);
			}
			return null;
		}
	}

	/**
	 * Reruns a request after a token refresh, using the request code and payload carried by the
	 * broadcast.
	 */
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			// Only 4001 (re-upload a recording), 4002 (resend recognised voice content) and 4003
			// (resend a text) are handled; any other value, including the default 0 when the extra
			// is missing, is ignored.
			int requestCode = intent.getIntExtra("request_weather", 0);
			switch (requestCode) {
			case 4001:
				String outFileName = intent.getStringExtra("out_file_name");
				String recordTime = intent.getStringExtra("record_time");

				// Cases 4001 and 4003 remove the last adapter item before resending, because the
				// retried task adds its own bubble in onPreExecute; this assumes the last item
				// is still the failed message, and it throws on an empty adapter.
				mAdapter.remove(mAdapter.getItem(mAdapter.getCount()-1));
				mAdapter.notifyDataSetChanged();
				new VoiceUploadTask(outFileName, recordTime, 4001). 
				                  executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				break;
			case 4002:
				// Case 4002 leaves the adapter as it is and only resends the stored voice content.
				String jsonContent = intent.getStringExtra("voice_content");
				new VoiceTalkTask(jsonContent, 4002). 
				                  executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				break;
			case 4003:
				mAdapter.remove(mAdapter.getItem(mAdapter.getCount()-1));
				// The retried text is read from the "voice_content" extra, the same key case 4002
				// uses.
				new TextTalkTask(intent.getStringExtra("voice_content"), 4003).
				                  executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				break;
			}
		}
	};
}
