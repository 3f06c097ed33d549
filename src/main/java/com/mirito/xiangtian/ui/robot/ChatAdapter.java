/*
 * Binds chat messages to rows of a list: each RobotBean whose sender is "client" fills the right
 * bubble, and each one whose sender is "server" fills the left bubble. A row shows text, a voice
 * length, or a strip of weather forecast rows. Tapping a voice bubble runs PlayVoiceTask on the
 * one shared player. A failed client send shows a retry button that runs ReUploadVoiceTask; after
 * a successful upload that task runs VoiceTalkTask, whose reply is appended and scrolled to. Each
 * task changes message state and calls notifyDataSetChanged, so getView redraws the affected rows.
 */
package com.mirito.xiangtian.ui.robot;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixnelio.framework.log.Logger;
import com.mirito.xiangtian.MyApplication;
import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.RobotBean;
import com.mirito.xiangtian.bean.UserDetail;
import com.mirito.xiangtian.bean.VoiceUploadResult;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.ServiceCenter;
import com.mirito.xiangtian.util.TimeUtils;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.util.WeatherUtils;
import com.mirito.xiangtian.view.CircleImageView;
import com.mirito.xiangtian.view.LibToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;

public class ChatAdapter extends ArrayAdapter<RobotBean> {

	/**
	 * One player serves every row; each playback task hands it the tapped row's flipper just
	 * before playing.
	 */
	private VoicePlayer mPlayer = new VoicePlayer();
	
	/**
	 * Optional callback, set through setOnGetFlipperListenr and nulled inside getView once it has
	 * fired.
	 */
	private OnGetFlipperListener onGetFlipperListener;
	
	/**
	 * Supplies the list view that VoiceTalkTask scrolls after it appends a reply.
	 */
	private RobotFragment mFragment;
	
	/**
	 * Starts with an empty list; items arrive later through add, as VoiceTalkTask does.
	 */
	public ChatAdapter(Context context, RobotFragment fragment) {
		super(context, 0);
		this.mFragment = fragment;
	}
	
	public ChatAdapter(Context context, List<RobotBean> msgList) {
		super(context, 0, msgList);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// The single row layout holding both bubbles is inflated only when no recycled view is
		// offered; the holder caches child lookups on the view's tag so later binds skip
		// findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.activity_chat_list_item_right, null);
			viewHolder = new ViewHolder();
			viewHolder.leftRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.msg_left_relativeLayout);
			viewHolder.rightRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.msg_right_relativeLayout);
			viewHolder.leftContainer = (LinearLayout) convertView.findViewById(R.id.layout_msg_left);
			viewHolder.rightContent = (LinearLayout) convertView.findViewById(R.id.layout_msg_right);
			
			viewHolder.bottomContainer = (LinearLayout) convertView.findViewById(R.id.msg_bottom_container);
			
			viewHolder.time = (TextView) convertView.findViewById(R.id.msg_time);
			viewHolder.leftMsg = (TextView) convertView.findViewById(R.id.msg_left);
			viewHolder.rightMsg = (TextView) convertView.findViewById(R.id.msg_right);
			
			viewHolder.leftHead = (CircleImageView) convertView.findViewById(R.id.head_member_icon_left);
			viewHolder.rightHead = (CircleImageView) convertView.findViewById(R.id.head_member_icon_right);
			
			viewHolder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.msg_send_loading);
			viewHolder.mImageButton = (ImageButton) convertView.findViewById(R.id.send_again);
			
			viewHolder.leftFlipper = (ViewFlipper) convertView.findViewById(R.id.left_flipper);
			viewHolder.rightFlipper = (ViewFlipper) convertView.findViewById(R.id.flipper_right);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// A recycled row may still show another message's spinner, retry button, flipper frame or
		// click handlers, so all of these are reset before binding, and each flipper returns to
		// its last child.
		viewHolder.mProgressBar.setVisibility(View.GONE);
		viewHolder.mImageButton.setVisibility(View.GONE);
		viewHolder.leftFlipper.setVisibility(View.GONE);
		viewHolder.leftFlipper.setDisplayedChild(viewHolder.leftFlipper.getChildCount() -1);
		viewHolder.rightFlipper.setDisplayedChild(viewHolder.rightFlipper.getChildCount() -1);
		viewHolder.leftRelativeLayout.setOnClickListener(null);
		viewHolder.rightRelativeLayout.setOnClickListener(null);
		
		final RobotBean msg = getItem(position);
		
		String msgType = msg.getMsgtype();
		
		// Senders "client" and "server" each get a branch below; any other sender gets none.
		if ("client".equals(msg.getSender())) {
			viewHolder.rightRelativeLayout.setVisibility(View.VISIBLE);
			viewHolder.leftRelativeLayout.setVisibility(View.GONE);
			
			viewHolder.bottomContainer.setVisibility(View.GONE);
			
			UserDetail userDetail = CacheCenter.getCurrentUserDetail();
			if (userDetail != null) {
				// The avatar is the cached current user's image, drawn only when a user detail is
				// cached.
				ImageLoader.getInstance().displayImage(ServiceCenter.getServerResource(userDetail.getImageurl()), viewHolder.rightHead);
			}
			
			// Status values are matched as exact strings: "loading" shows the spinner,
			// "send_failed" shows the retry button, and anything else leaves both hidden from the
			// reset above.
			String sendStatus = msg.getSendStatus();
			if ("loading".equals(sendStatus)) {
				viewHolder.mProgressBar.setVisibility(View.VISIBLE);
			}
			
			if ("send_sucess".equals(sendStatus)) {
				viewHolder.mProgressBar.setVisibility(View.GONE);
			}
			
			if ("send_failed".equals(sendStatus)) {
				viewHolder.mImageButton.setVisibility(View.VISIBLE);
				// The handler captures this row's message object, which the retry task changes and
				// then redraws.
				viewHolder.mImageButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						new ReUploadVoiceTask(msg).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				});
			}
			
			
			if ("voice".equals(msgType)) {
				viewHolder.rightFlipper.setVisibility(View.VISIBLE);
				
				// voiceLen must be a decimal integer string, since Integer.valueOf throws
				// otherwise; the number is shown followed by a double quote, so 4 becomes 4".
				int voiceLen = Integer.valueOf(msg.getVoiceLen());
				viewHolder.rightMsg.setText(voiceLen + "\"");
				
				// Bubble width grows in three steps: below 3 gives 80dp, 3 to 5 gives 110dp, and 6
				// or more gives 140dp; for example, 4 fails the first test and passes the second,
				// so the width is 110dp.
				if (voiceLen < 3) {
					viewHolder.rightContent.getLayoutParams().width = Utils.dip2px(getContext(), 80);
				}else if (voiceLen < 6) {
					viewHolder.rightContent.getLayoutParams().width = Utils.dip2px(getContext(), 110);
				}else {
					viewHolder.rightContent.getLayoutParams().width = Utils.dip2px(getContext(), 140);
				}
				
				// For a client message, ReUploadVoiceTask also reads this media id as a local file
				// path; here it goes to the player together with this row's right flipper.
				viewHolder.rightRelativeLayout.setOnClickListener(new OnVoiceClick(msg.getVoice().getMediaId(), viewHolder.rightFlipper));
			}
			
			if ("text".equals(msgType)) {
				// INVISIBLE keeps the flipper's space, and the width returns to wrap content
				// because a recycled voice row may have left a fixed width.
				viewHolder.rightFlipper.setVisibility(View.INVISIBLE);
				viewHolder.rightMsg.setText(msg.getText().getContent());
				viewHolder.rightContent.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			
			
		}
		
		if ("server".equals(msg.getSender())) {
			// Both bubbles start hidden and only a recognised type below shows the left one, so an
			// unknown type yields an empty row.
			viewHolder.leftRelativeLayout.setVisibility(View.GONE);
			viewHolder.rightRelativeLayout.setVisibility(View.GONE);
			
			viewHolder.bottomContainer.setVisibility(View.GONE);
			
			if ("text".equals(msgType)) {
				viewHolder.leftRelativeLayout.setVisibility(View.VISIBLE);
				
				viewHolder.leftMsg.setText(msg.getText().getContent());
				viewHolder.leftContainer.setBackgroundResource(R.drawable.message_left_text);
			}
			
			if ("voice".equals(msgType)) {
				viewHolder.leftRelativeLayout.setVisibility(View.VISIBLE);
				
				viewHolder.leftContainer.setBackgroundResource(R.drawable.message_left);
				viewHolder.leftFlipper.setVisibility(View.VISIBLE);
				viewHolder.leftMsg.setText("");
				
				// The click plays this message's media id and animates the left flipper of this
				// same row.
				viewHolder.leftRelativeLayout.setOnClickListener(new OnVoiceClick(msg.getVoice().getMediaId(), viewHolder.leftFlipper));
				if (onGetFlipperListener != null) {
					// Fires once, on the first robot voice row bound after the listener is set: the
					// newest, as the list lays out from its selected last row upwards.
					onGetFlipperListener.onGetFlipper(viewHolder.leftFlipper);
					onGetFlipperListener = null;
				}
			}
			
			if ("weather".equals(msgType)) {
				viewHolder.leftRelativeLayout.setVisibility(View.VISIBLE);
				
				viewHolder.leftContainer.setBackgroundResource(R.drawable.message_left_text);
				
				String createTime = msg.getCreateTime();
				// Only timestamps of 16 or more characters are cut to their first 16; null, empty
				// or shorter values reach the format unchanged.
				if (!TextUtils.isEmpty(createTime) && createTime.length() >= 16) {
					createTime = createTime.substring(0, 16);
				}
				// The format string takes the trimmed time and the city as its two arguments.
				viewHolder.leftMsg.setText(String.format(getContext().getString(R.string.robot_weather_msg), createTime, msg.getCity()));
				
				List<RobotBean.WeatherInfo> weatherList = msg.getWeatherInfo();
				if (weatherList != null && weatherList.size() > 0) {
					// Rows from an earlier bind are cleared first because the container is reused
					// by recycled views; with a null or empty list the container stays GONE from
					// above.
					viewHolder.bottomContainer.removeAllViews();
					viewHolder.bottomContainer.setVisibility(View.VISIBLE);
					
					for (RobotBean.WeatherInfo weatherItem : weatherList) {
						// indexOf matches by equals, so for distinct items it equals the number of
						// rows already added, and addView keeps list order.
						int index = weatherList.indexOf(weatherItem);
						
						View viewItem = LayoutInflater.from(getContext()).inflate(R.layout.robot_weather_item, viewHolder.bottomContainer, false);
						
						//日期
						TextView tvDate = (TextView) viewItem.findViewById(R.id.robot_msg_tv_date);
						// The date must have at least 10 characters; only that prefix is passed
						// on.
						tvDate.setText(Utils.getTodayOrTomorowOrWeek(weatherItem.getDate().substring(0, 10)));
						
						//天气描述 及 天气图标
						String weatherCode = weatherItem.getVC2_12CURRENT_METEO_CODE();
						// The code from the 12-hour field is preferred; the other field is used
						// when it is null or empty.
						if (TextUtils.isEmpty(weatherCode)) {
							weatherCode = weatherItem.getVC2_CURRENT_METEO_CODE();
						}
						
						if (!TextUtils.isEmpty(weatherCode)) {
							// The code may arrive as a decimal string: "12.0" becomes 12 and stays
							// "12", while "3.0" becomes 3 and is padded to "03", giving drawables
							// d12 and d03.
							float weatherCodeF = Float.valueOf(weatherCode);
							int weatherCodeI = (int) weatherCodeF;
							String weatherCodeStr = String.valueOf(weatherCodeI);
							if (weatherCodeI < 10) {
								weatherCodeStr = "0" + weatherCodeStr;
							}
						
							TextView tvWeatherDesc = (TextView) viewItem.findViewById(R.id.robot_msg_tv_weather_desc);
							// The description lookup receives the original string, not the padded
							// one.
							tvWeatherDesc.setText(WeatherUtils.getWeatherDescription(weatherCode));
							weatherCodeStr = "d" + weatherCodeStr;
							ImageView ivWeather = (ImageView) viewItem.findViewById(R.id.robot_msg_iv_weather);
							// The drawable is resolved by name at run time from the "d" prefix
							// plus the two-digit code.
							int imageResId = Utils.getDrawableId(getContext(), weatherCodeStr);
							ivWeather.setImageResource(imageResId);
						}
						
						//高温
						String tempH = weatherItem.getN_MAXT();
						if (!TextUtils.isEmpty(tempH)) {
							TextView tvTempH = (TextView) viewItem.findViewById(R.id.robot_msg_tv_h_temp);
							// Temperatures are parsed as floats and cut toward zero before the
							// degree sign is added, so "27.8" shows 27° and "-3.5" shows -3°.
							tvTempH.setText(String.format("%s\u00b0", (int) Float.valueOf(tempH).floatValue()));
						}
						
						//低温
						String tempL = weatherItem.getN_MINT();
						if (!TextUtils.isEmpty(tempL)) {
							TextView tvTempL = (TextView) viewItem.findViewById(R.id.robot_msg_tv_l_temp);
							tvTempL.setText(String.format("%s\u00b0", (int) Float.valueOf(tempL).floatValue()));
						}
						
						viewHolder.bottomContainer.addView(viewItem, index);
					}
				}
			}
			
			// Same bubble and header as the weather case, but each row is a timed forecast with
			// one temperature.
			if ("fineWeather".equals(msgType)) {
				viewHolder.leftRelativeLayout.setVisibility(View.VISIBLE);
				
				viewHolder.leftContainer.setBackgroundResource(R.drawable.message_left_text);
				
				String createTime = msg.getCreateTime();
				if (!TextUtils.isEmpty(createTime) && createTime.length() >= 16) {
					createTime = createTime.substring(0, 16);
				}
				viewHolder.leftMsg.setText(String.format(getContext().getString(R.string.robot_fine_weather_msg), createTime, msg.getCity()));
				
				List<RobotBean.FineWeather> fineWeatherList = msg.getFineWeather();
				if (fineWeatherList != null && fineWeatherList.size() > 0) {
					viewHolder.bottomContainer.removeAllViews();
					viewHolder.bottomContainer.setVisibility(View.VISIBLE);
					
					for (RobotBean.FineWeather weatherItem : fineWeatherList) {
						
						View viewItem = LayoutInflater.from(getContext()).inflate(R.layout.robot_fine_weather_item, viewHolder.bottomContainer, false);

						//日期
						TextView tvDate = (TextView) viewItem.findViewById(R.id.tv_robot_fine_weather_date);
						tvDate.setText(TimeUtils.getDayHour(weatherItem.getFORECAST_TIME()));
						
						//天气描述及天气图标
						String weatherCode = weatherItem.getVC2_CURRENT_METEO_CODE();
						if (!TextUtils.isEmpty(weatherCode)) {
							// Here the code must be an integer string; "5" is padded to "05",
							// which is used for both the description and drawable d05.
							int weatherCodeI = Integer.valueOf(weatherCode);
							if (weatherCodeI < 10) {
								weatherCode = "0" + weatherCode;
							}
							
							TextView tvWeatherDesc = (TextView) viewItem.findViewById(R.id.tv_robot_fine_weather_desc);
							tvWeatherDesc.setText(WeatherUtils.getWeatherDescription(weatherCode));
							
							weatherCode = "d" + weatherCode;
							int imageResId = Utils.getDrawableId(getContext(), weatherCode);
							ImageView ivWeather = (ImageView) viewItem.findViewById(R.id.iv_robot_fine_weather);
							ivWeather.setImageResource(imageResId);
							
							// The temperature is filled only inside this branch, so a row without
							// a code shows none.
							TextView tvTemp = (TextView) viewItem.findViewById(R.id.tv_robot_fine_weather_temp);
							String temp = weatherItem.getN_T();
							if (!TextUtils.isEmpty(temp)) {
								tvTemp.setText(String.format("%s\u00b0", (int) Float.valueOf(temp).floatValue()));
							}
						}
						
						// For distinct items, indexOf by equals gives each row its list position.
						viewHolder.bottomContainer.addView(viewItem, fineWeatherList.indexOf(weatherItem));
					}
				}
			}
		}
		
		return convertView;
	}



	/**
	 * Per-row cache of child views, stored as the row view's tag.
	 */
	class ViewHolder{
		RelativeLayout leftRelativeLayout, rightRelativeLayout;
		LinearLayout leftContainer, rightContent;
		LinearLayout bottomContainer;
		TextView time;
		TextView leftMsg;
		TextView rightMsg;
		CircleImageView leftHead, rightHead;
		ProgressBar mProgressBar;
		ImageButton mImageButton;
		ViewFlipper leftFlipper, rightFlipper;
	}
	
	/**
	 * Keeps the media id and flipper fixed when the row was bound, and starts playback off the UI
	 * thread on each tap.
	 */
	class OnVoiceClick implements View.OnClickListener{
		private String mediaId;
		private ViewFlipper flipper; 

		public OnVoiceClick(String mediaId, ViewFlipper flipper) {
			this.mediaId = mediaId;
			this.flipper = flipper;
		}

		@Override
		public void onClick(View v) {
			new PlayVoiceTask(mediaId, flipper).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	class PlayVoiceTask extends AsyncTask<Void, Void, Void>{
		private String audioFile;
		private ViewFlipper flipper;

		public PlayVoiceTask(String audioFile, ViewFlipper flipper) {
			this.audioFile = audioFile;
			this.flipper = flipper;
		}

		/**
		 * Runs on the thread pool, so both player calls come from a background thread; setting the
		 * flipper first ties the shared player to the tapped row.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			mPlayer.setViewFlipper(flipper);
			mPlayer.play(audioFile);
			
			return null;
		}
	}
	
	/**
	 * Retries a client voice message: it marks the message loading, uploads the local file, then
	 * marks it sent or failed and, on success, asks the robot for a reply.
	 */
	class ReUploadVoiceTask extends AsyncTask<Void, Void, XTResult<VoiceUploadResult>>{
		
		RobotBean msg;
		
		public ReUploadVoiceTask(RobotBean msg) {
			this.msg = msg;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Runs on the UI thread before the upload, so the redraw shows the spinner instead of
			// the retry button.
			msg.setSendStatus("loading");
			ChatAdapter.this.notifyDataSetChanged();
		}

		@Override
		protected XTResult<VoiceUploadResult> doInBackground(Void... params) {
			// The media id is read as a local path; a missing or empty file has length 0, so
			// nothing is sent and null is returned.
			File outFile = new File(msg.getVoice().getMediaId());
			XTResult<VoiceUploadResult> result = null;
			if (outFile != null && (outFile.length() > 0)) {

				Logger.d("leo", "fileLen:"+outFile.length());
				ContentBody contentBody = new FileBody(outFile);
				MultipartEntity mpEntity = new MultipartEntity();
				// The file is sent as the multipart part named "media", together with the cached
				// access token.
				mpEntity.addPart("media", contentBody);
				
				result = ServiceCenter.uploadVoice(CacheCenter.getAccessToken(), mpEntity);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(XTResult<VoiceUploadResult> result) {
			super.onPostExecute(result);
			
			// There are three outcomes: null, meaning no upload or no response, shows the generic
			// error; an empty result message means success; otherwise the server message is
			// toasted. Every path redraws at the end.
			if (result != null) {
				if (result.isResultMsgEmpty()) {
					msg.setSendStatus("send_sucess");
					VoiceUploadResult voiceResult = result.getInfo();
					String jsonContent = voiceResult.getJsonContent();
					// The upload's JSON content is forwarded unchanged to the robot talk call.
					new VoiceTalkTask(jsonContent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else {
					msg.setSendStatus("send_failed");
					LibToast.show(result.getMessage());
				}
			}else{
				msg.setSendStatus("send_failed");
				Utils.showError();
			}
			
			ChatAdapter.this.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Sends an uploaded voice message to the robot and appends the reply to this adapter.
	 */
	class VoiceTalkTask extends AsyncTask<Void, Void, RobotBean>{
		
		private String jsonContent;

		public VoiceTalkTask(String jsonContent) {
			this.jsonContent = jsonContent;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected RobotBean doInBackground(Void... params) {
			// The text is empty and the type is "voice"; latitude and longitude from the
			// application are sent as strings alongside the upload's JSON.
			return ServiceCenter.robotTalk(CacheCenter.getAccessToken(), "", "voice", String.valueOf(MyApplication.getInstance().getLat()), String.valueOf(MyApplication.getInstance().getLon()), jsonContent);
		}
		
		@Override
		protected void onPostExecute(RobotBean result) {
			super.onPostExecute(result);
			
			if (result != null) {
				// A non-empty result message marks a failed reply and is only toasted; a clean
				// reply is appended, redrawn and scrolled to through the fragment's list.
				if (!result.isResultMsgEmpty()) {
					LibToast.show(result.getMessage());
				}else {
					ChatAdapter.this.add(result);
					ChatAdapter.this.notifyDataSetChanged();
					//将listview滚到最后一条
					mFragment.getListView().setSelection(ChatAdapter.this.getCount() - 1);
				}
			}else {
				Utils.showError();
			}
		}
	}

	/**
	 * Takes effect at the next bind of a robot voice row only; it is cleared after one use.
	 */
	public void setOnGetFlipperListenr(OnGetFlipperListener onGetFlipperListener){
		this.onGetFlipperListener = onGetFlipperListener;
	}
	
	/**
	 * Lets a caller receive the left flipper of a robot voice row once that row is bound.
	 */
	public interface OnGetFlipperListener{
		public void onGetFlipper(ViewFlipper viewFlipper);
	}
}
