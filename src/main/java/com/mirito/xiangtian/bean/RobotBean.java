/*
 * Holds one robot chat message: a result code and message, a sender and send status, and a payload
 * held in one of four optional fields: a TextInfo, a VoiceInfo, a list of WeatherInfo entries or a
 * list of FineWeather entries. A new instance starts as a client message in the loading state, so
 * callers only set sender for server replies and move sendStatus on once the send ends. The only
 * logic is isResultMsgEmpty; everything else is plain get and set.
 */
package com.mirito.xiangtian.bean;

import android.text.TextUtils;

import java.util.List;

public class RobotBean {

	/**
	 * Allowed values for sender. The field starts as SENDER_CLIENT, so only messages from the
	 * other side need setSender(SENDER_SERVER).
	 */
	public static final String SENDER_SERVER = "server";
	public static final String SENDER_CLIENT = "client";
	
	/**
	 * Allowed values for sendStatus. Compare against these constants rather than typed literals,
	 * because the stored strings differ from the constant names.
	 */
	public static final String STATUS_SEND_LOADING = "loading";				// 正在发送
	public static final String STATUS_SEND_SUCCESS = "send_sucess";			// 发送成功
	public static final String STATUS_SEND_FAILED = "send_failed";			// 发送失败
	
	/**
	 * Allowed values for msgtype. The field is a plain String, so nothing here stops it from
	 * holding some other value.
	 */
	public static final String MESSAGE_TYPE_TEXT = "text";
	public static final String MESSAGE_TYPE_VOICE = "voice";
	public static final String MESSAGE_TYPE_WEATHER = "weather";
	public static final String MESSAGE_TYPE_FINE_WEATHER = "fineWeather";
	
	/**
	 * code and message are the raw result fields; this class never checks code, and message is
	 * only tested by isResultMsgEmpty.
	 */
	int code;
	String message;
	String answer;					// 语音识别返回的用户输入的文本
	String city;					// 逐三小时预报返回的城市
	String cityCode;				// 逐三小时预报返回的城市代码
	String voiceLen;				// 返回的语音播报的时长
	String createTime;				// 逐三小时预报返回的创建时间
	String msgtype;					// 消息类型
	/**
	 * Defaults set at construction, so a freshly built bean reads as a client message that is
	 * still loading.
	 */
	String sender = SENDER_CLIENT;
	String sendStatus = STATUS_SEND_LOADING;
	TextInfo text;
	VoiceInfo voice;
	List<WeatherInfo> weatherInfo;
	List<FineWeather> fineWeather;
	
	/**
	 * True for null, for "", and for the literal text "null". A message of one space returns
	 * false, because TextUtils.isEmpty only tests for null or length 0.
	 */
	public boolean isResultMsgEmpty() {
		return TextUtils.isEmpty(message) || "null".equals(message);
	}
	
	public String getMsgtype() {
		return msgtype;
	}
	public void setMsgtype(String msgtype) {
		this.msgtype = msgtype;
	}
	public String getAnswer() {
		return answer;
	}
	public void setAnswer(String answer) {
		this.answer = answer;
	}
	public String getVoiceLen() {
		return voiceLen;
	}
	public void setVoiceLen(String voiceLen) {
		this.voiceLen = voiceLen;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getCityCode() {
		return cityCode;
	}
	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public TextInfo getText() {
		return text;
	}
	public void setText(TextInfo text) {
		this.text = text;
	}
	public VoiceInfo getVoice() {
		return voice;
	}
	public void setVoice(VoiceInfo voice) {
		this.voice = voice;
	}
	/**
	 * Returns the stored list reference itself, or null until set, so edits the caller makes to
	 * the list show up in this bean.
	 */
	public List<WeatherInfo> getWeatherInfo() {
		return weatherInfo;
	}
	public void setWeatherInfo(List<WeatherInfo> weatherInfo) {
		this.weatherInfo = weatherInfo;
	}
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getSender() {
		return sender;
	}
	public void setSender(String sender) {
		this.sender = sender;
	}
	public String getSendStatus() {
		return sendStatus;
	}
	public void setSendStatus(String sendStatus) {
		this.sendStatus = sendStatus;
	}

	public List<FineWeather> getFineWeather() {
		return fineWeather;
	}

	public void setFineWeather(List<FineWeather> fineWeather) {
		this.fineWeather = fineWeather;
	}

	/**
	 * Same field set as the top-level WeatherInfo class, but without Comparable, so a list of
	 * these needs an explicit Comparator to be sorted.
	 */
	public static class WeatherInfo {
	    private String N_HOURR;
	    private String N_MAXT;
	    private String N_MAXU;
	    private String N_MINT;
	    private String N_MINU;
	    private String N_P;
	    private String N_T;
	    private String N_TOTAL_CLOUD_COVERAGE;
	    private String N_TOTAL_CLOUD_LOWRAGE;
	    private String N_U;
	    private String N_VV1HMIN;
	    private String N_WD10DD;
	    private String N_WD10DF;
	    private String VC2_CURRENT_METEO_CODE;
	    private String VC2_12CURRENT_METEO_CODE;
	    private String date;
	    
		public String getN_HOURR() {
			return N_HOURR;
		}
		public void setN_HOURR(String n_HOURR) {
			N_HOURR = n_HOURR;
		}
		public String getN_MAXT() {
			return N_MAXT;
		}
		public void setN_MAXT(String n_MAXT) {
			N_MAXT = n_MAXT;
		}
		public String getN_MAXU() {
			return N_MAXU;
		}
		public void setN_MAXU(String n_MAXU) {
			N_MAXU = n_MAXU;
		}
		public String getN_MINT() {
			return N_MINT;
		}
		public void setN_MINT(String n_MINT) {
			N_MINT = n_MINT;
		}
		public String getN_MINU() {
			return N_MINU;
		}
		public void setN_MINU(String n_MINU) {
			N_MINU = n_MINU;
		}
		public String getN_P() {
			return N_P;
		}
		public void setN_P(String n_P) {
			N_P = n_P;
		}
		public String getN_T() {
			return N_T;
		}
		public void setN_T(String n_T) {
			N_T = n_T;
		}
		public String getN_TOTAL_CLOUD_COVERAGE() {
			return N_TOTAL_CLOUD_COVERAGE;
		}
		public void setN_TOTAL_CLOUD_COVERAGE(String n_TOTAL_CLOUD_COVERAGE) {
			N_TOTAL_CLOUD_COVERAGE = n_TOTAL_CLOUD_COVERAGE;
		}
		public String getN_TOTAL_CLOUD_LOWRAGE() {
			return N_TOTAL_CLOUD_LOWRAGE;
		}
		public void setN_TOTAL_CLOUD_LOWRAGE(String n_TOTAL_CLOUD_LOWRAGE) {
			N_TOTAL_CLOUD_LOWRAGE = n_TOTAL_CLOUD_LOWRAGE;
		}
		public String getN_U() {
			return N_U;
		}
		public void setN_U(String n_U) {
			N_U = n_U;
		}
		public String getN_VV1HMIN() {
			return N_VV1HMIN;
		}
		public void setN_VV1HMIN(String n_VV1HMIN) {
			N_VV1HMIN = n_VV1HMIN;
		}
		public String getN_WD10DD() {
			return N_WD10DD;
		}
		public void setN_WD10DD(String n_WD10DD) {
			N_WD10DD = n_WD10DD;
		}
		public String getN_WD10DF() {
			return N_WD10DF;
		}
		public void setN_WD10DF(String n_WD10DF) {
			N_WD10DF = n_WD10DF;
		}
		public String getVC2_CURRENT_METEO_CODE() {
			return VC2_CURRENT_METEO_CODE;
		}
		public void setVC2_CURRENT_METEO_CODE(String vC2_CURRENT_METEO_CODE) {
			VC2_CURRENT_METEO_CODE = vC2_CURRENT_METEO_CODE;
		}
		public String getDate() {
			return date;
		}
		public void setDate(String date) {
			this.date = date;
		}
		public String getVC2_12CURRENT_METEO_CODE() {
			return VC2_12CURRENT_METEO_CODE;
		}
		public void setVC2_12CURRENT_METEO_CODE(String vC2_12CURRENT_METEO_CODE) {
			VC2_12CURRENT_METEO_CODE = vC2_12CURRENT_METEO_CODE;
		}
	}
	
	/**
	 * Reduced forecast entry with four string fields. The values are text, so any numeric use
	 * means parsing them in the caller.
	 */
	public static class FineWeather {
		private String N_T; // 气温
		private String VC2_CURRENT_METEO_CODE; // 天气状况
		private String FORECAST_TIME; // 预报时间
		private String N_HOURR; //降水
		
		public String getFORECAST_TIME() {
			return FORECAST_TIME;
		}
		public void setFORECAST_TIME(String fORECAST_TIME) {
			FORECAST_TIME = fORECAST_TIME;
		}
		public String getN_T() {
			return N_T;
		}
		public void setN_T(String n_T) {
			N_T = n_T;
		}
		public String getN_HOURR() {
			return N_HOURR;
		}
		public void setN_HOURR(String n_HOURR) {
			N_HOURR = n_HOURR;
		}
		public String getVC2_CURRENT_METEO_CODE() {
			return VC2_CURRENT_METEO_CODE;
		}
		public void setVC2_CURRENT_METEO_CODE(String vC2_CURRENT_METEO_CODE) {
			VC2_CURRENT_METEO_CODE = vC2_CURRENT_METEO_CODE;
		}
		
	}
	
	/**
	 * Declaring this constructor removes the implicit no-argument one, so every TextInfo must be
	 * created with a content value, which may be null.
	 */
	public static class TextInfo {
		String content;
		
		public TextInfo(String content) {
			this.content = content;
		}

		public String getContent() {
			return content;
		}
		public void setContent(String content) {
			this.content = content;
		}
	}
	
	/**
	 * Like TextInfo, this has only the one-argument constructor, so a media id must be passed in,
	 * even if it is null.
	 */
	public static class VoiceInfo {
		String mediaId;	
		
		public VoiceInfo(String mediaId) {
			this.mediaId = mediaId;
		}

		public String getMediaId() {
			return mediaId;
		}
		public void setMediaId(String mediaId) {
			this.mediaId = mediaId;
		}
	}
}
