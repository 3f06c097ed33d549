/*
 * Central HTTP helper that builds absolute URLs from a configurable main server base and two robot
 * service bases, sends GET or POST requests through HttpKit, and turns each reply into a string
 * with ResponseHelper. The service methods further down call these helpers and map JSON replies
 * into XTResult, AppVersion or RobotBean with Gson, parsing nested fields a second time with
 * concrete types. Only get, and the getApiV1/getApiV2 wrappers that call it, rewrite the shared
 * token before sending. The POST helpers and the weather and version requests send URLs unchanged.
 * Empty replies give null from the XTResult and RobotBean methods, while getLatestVersion returns
 * a default AppVersion.
 */
package com.mirito.xiangtian.service;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ixnelio.framework.encode.YLBase64;
import com.ixnelio.framework.kit.StringKit;
import com.ixnelio.framework.log.Logger;
import com.ixnelio.framework.net.HttpKit;
import com.ixnelio.framework.net.ResponseHelper;
import com.mirito.xiangtian.bean.AppVersion;
import com.mirito.xiangtian.bean.AuthToken;
import com.mirito.xiangtian.bean.RobotBean;
import com.mirito.xiangtian.bean.VoiceUploadResult;
import com.mirito.xiangtian.bean.XTResult;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务中心
 *
 */
public class ServiceCenter {

    /**
     * 服务器地址
     */
    public static final String SERVER = System.getProperty("xiangtian.server", "https://server.example");

    /**
     * 服务器地址-Mobile
     */
    public static final String SERVER_MOBILE = "http://mobile.example";


    /**
     * 机器人  语音服务器地址
     */
	public static final String SERVER_ROBOT_VOICE = System.getProperty("xiangtian.server.voice", "https://mobile.example:37777");//正式地址

    /**
     * 机器人  服务器地址
     */
    public static final String SERVER_WEATHER_SERVICE = System.getProperty("xiangtian.server.weather", "https://mobile.example:37778");//正式地址

    /**
     * TOKEN is the ready-made query pair that callers append after a trailing '&' in their paths.
     * get searches URLs for this raw value in order to rewrite it.
     */
    public static final String TOKEN_VALUE = "YOUR_API_TOKEN";
    public static final String TOKEN = "token=" + TOKEN_VALUE;

    private static final String TAG_HTTP = "http";

    /**
     * Like SERVER, this is fixed when the class initialises. Setting the xiangtian.server property
     * afterwards changes neither value.
     */
    public static final String URL_VERSION_CONFIG = SERVER + "/ANDROID_NEWEST_VERSION.txt";

    /**
     * 获取服务器资源完整地址，如图片
     *
     * @param partPath 服务器资源的不完整路径
     * @return 服务器资源路径
     */
    public static String getServerResource(String partPath) {
        // Plain concatenation with no separator, so partPath must begin with '/'. For example,
        // "/img/a.png" becomes SERVER + "/img/a.png".
        StringBuilder sb = new StringBuilder();
        sb.append(SERVER).append(partPath);
        return sb.toString();
    }

    /**
     * HTTP GET到服务器
     *
     * @param dst 目标HTTP地址
     * @return 服务器返回的全部数据
     */
    public static String get(String dst) {

        // String.replace swaps every occurrence of the raw token. The UUID is new on each call, so
        // two identical requests carry different encoded tokens. A URL that lacks the token is
        // sent unchanged.
        if (dst.contains(TOKEN_VALUE)) {        // 将token替换为附加随机uuid后的Base64编码
            String uuid = UUID.randomUUID().toString();
            String encode = YLBase64.encode(TOKEN_VALUE + "&&" + uuid);
            dst = dst.replace(TOKEN_VALUE, encode);
        }
        Logger.d("HttpGet", "Dst:" + dst);
        // Callers in this class check the result with TextUtils.isEmpty, which treats null and ""
        // alike.
        return ResponseHelper.parseString(HttpKit.get(dst));
    }

    /**
     * GET APIV1接口
     *
     * @param partUrl 请求URL
     * @return 请求结果
     */
    public static String getApiV1(String partUrl) {
        // Builds SERVER + "/api/v1" + partUrl. For example, "/tag/getTagsOfUser?uuid=7&token=…"
        // becomes SERVER + "/api/v1/tag/getTagsOfUser?uuid=7&token=…". The URL then goes through
        // get so the token is rewritten.
        final StringBuilder sb = new StringBuilder();
        sb.append(SERVER).append("/api/v1");
        sb.append(partUrl);
        Logger.d("HttpGet", sb.toString());
        return get(sb.toString());
    }

    /**
     * GET APIV2接口
     *
     * @param partUrl 请求URL
     * @return 请求结果
     */
    public static String getApiV2(String partUrl) {
        // Same as getApiV1 but under the /api/v2 prefix. Within this class only getAuthToken calls
        // it.
        final StringBuilder sb = new StringBuilder();
        sb.append(SERVER).append("/api/v2");
        sb.append(partUrl);
        Logger.d("HttpGet", sb.toString());
        return get(sb.toString());
    }

    /**
     * 机器人
     * 天气查询
     */
    public static String getApiWeather(String partUrl) {
        // Calls HttpKit directly instead of get, so any token in partUrl is sent raw. The base is
        // the weather service address, with no /api prefix.
        final StringBuilder sb = new StringBuilder();
        sb.append(SERVER_WEATHER_SERVICE);
        sb.append(partUrl);
        Logger.d("leo", "get Url:" + sb.toString());
        return ResponseHelper.parseString(HttpKit.get(sb.toString()));
    }


    /**
     * HTTP POST到服务器的API接口
     *
     * @param partUrl 局部路径
     * @param params  参数
     * @return 服务器返回的全部数据
     */
    public static String postApiV1(String partUrl, List<NameValuePair> params) {
        // Form POST under /api/v1. The URL is sent without the token rewrite that get performs.
        final StringBuilder sb = new StringBuilder();
        sb.append(SERVER).append("/api/v1");
        sb.append(partUrl);
        Logger.d(TAG_HTTP, sb.toString());
        return ResponseHelper.parseString(HttpKit.postForm(sb.toString(), params));
    }

    /**
     * 发送实体到指定的API
     */
    public static String postEntityApiV1(String partUrl, HttpEntity entity) {
        // Same URL rule as postApiV1, but the body is the given entity rather than form pairs.
        final StringBuilder sb = new StringBuilder();
        sb.append(SERVER).append("/api/v1");
        sb.append(partUrl);
        Logger.d(TAG_HTTP, sb.toString());
        return ResponseHelper.parseString(HttpKit.post(sb.toString(), entity));
    }

    /**
     * 发送文件到指定的API
     */
    public static String postFileApiV1(String partUrl, MultipartEntity mpEntity) {
        // Only builds the URL; logging and sending happen in postFile.
        final StringBuilder sb = new StringBuilder();
        sb.append(SERVER).append("/api/v1");
        sb.append(partUrl);
        return postFile(sb.toString(), mpEntity);
    }


    /**
     * HTTP POST到服务器的API接口
     *
     * @param partUrl 局部路径
     * @param params  参数
     * @return 服务器返回的全部数据
     */
    public static String postApiV2(String partUrl, List<NameValuePair> params) {
        // The /api/v2 counterpart of postApiV1, also without the token rewrite.
        final StringBuilder sb = new StringBuilder();
        sb.append(SERVER).append("/api/v2");
        sb.append(partUrl);
        Logger.d(TAG_HTTP, sb.toString());
        return ResponseHelper.parseString(HttpKit.postForm(sb.toString(), params));
    }

    /**
     * HTTP POST到指定服务器地址
     *
     * @param uri 服务器地址
     * @return 服务器返回数据
     */
    public static String post(String uri, List<NameValuePair> params) {
        // uri must already be absolute. robotTalk and speechRecognition pass full robot service
        // URLs here.
        Logger.d(TAG_HTTP, uri);
        return ResponseHelper.parseString(HttpKit.postForm(uri, params));
    }

    /**
     * HTTP POST文件
     *
     * @param uri     服务器地址
     * @param mpEntity 文件实体
     * @return 服务器返回数据
     */
    public static String postFile(String uri, MultipartEntity mpEntity) {
        // uploadVoice also sends through here, with a full robot voice URL outside the /api/v1
        // tree.
        Logger.d(TAG_HTTP, uri);
        return ResponseHelper.parseString(HttpKit.post(uri, mpEntity));
    }

    /**
     * 获取服务器最新版本号
     *
     * @return 服务器最新版本号
     * @throws JSONException
     */
    public static AppVersion getLatestVersion() throws JSONException {
        // Fetched from the server root, not under /api/v1, and with no token.
        final String partUrl = "/latest.json";
        final StringBuilder sb = new StringBuilder();
        sb.append(SERVER).append(partUrl);
        final String ret = ResponseHelper.parseString(HttpKit.get(sb.toString()));
        // An empty reply returns a default AppVersion rather than null. Non-empty text that is not
        // a JSON object throws JSONException to the caller.
        if (StringKit.isNotEmpty(ret)) {
            final JSONObject json = new JSONObject(ret);
            return AppVersion.fromJson(json);
        }
        return new AppVersion();
    }


    /**
     * 获取AuthToken
     */
    public static XTResult<AuthToken> getAuthToken() {
        // Uses the v2 prefix, and the raw token is rewritten by get before sending.
        final String partUrl = "/oauth/getToken?" + ServiceCenter.TOKEN;
        final String resp = ServiceCenter.getApiV2(partUrl);
        XTResult<AuthToken> result = null;
        if (!TextUtils.isEmpty(resp)) {
            result = new Gson().fromJson(resp, XTResult.class);

            // The payload sits under "info" and is read again as AuthToken, because the raw-class
            // parse above cannot type it. If "info" is absent, get yields null, Gson returns null
            // for a null element, and info ends up null.
            JsonElement jsonElement = new JsonParser().parse(resp).getAsJsonObject().get("info");
            AuthToken info = new Gson().fromJson(jsonElement, AuthToken.class);
            result.setInfo(info);
        }

        return result;
    }


    /**
     * 上传语音文件
     */
    public static XTResult<VoiceUploadResult> uploadVoice(String accessToken, MultipartEntity mpEntity) {
        // The request goes to the robot voice server. accessToken is a caller-supplied value
        // separate from TOKEN, and it is not rewritten.
        final String partUrl = "/media/upload?accessToken=%s&type=voice";
        final String absUrl = SERVER_ROBOT_VOICE + String.format(partUrl, accessToken);
        String response = ServiceCenter.postFile(absUrl, mpEntity);
        Logger.d("leo", "reseponse:" + response);
        XTResult<VoiceUploadResult> result = null;
        if (!TextUtils.isEmpty(response)) {
            result = new Gson().fromJson(response, XTResult.class);
            // An empty result message counts as success. The whole reply, not a nested field, is
            // then parsed as VoiceUploadResult to get values such as the media id. On failure the
            // result keeps its code and message, and info is never set.
            if (result.isResultMsgEmpty()) {
                Logger.d("leo", "upload sucess!");
                VoiceUploadResult voiceInfo = new Gson().fromJson(response, VoiceUploadResult.class);
                Logger.d("leo", "voiceInfo mediaId:" + voiceInfo.getMediaId());
                result.setInfo(voiceInfo);

            } else {
                Logger.d("leo", "upload failed!");
            }
        }

        return result;
    }


    /**
     * 发送语音聊天消息
     *
     * @param accessToken  访问令牌
     * @param resType      应答类型
     */
    public static RobotBean robotTalk(String accessToken, String userId, String resType, String latitude, String longitude, String content) {
        // Identity, reply type and coordinates go in the query string, while the message text
        // travels as the form field "content".
        final String partUrl = "/talk/p2c?accessToken=%s&userId=%s&resType=%s&latitude=%s&longitude=%s";
        final String absUrl = SERVER_WEATHER_SERVICE + String.format(partUrl, accessToken, userId, resType, latitude, longitude);
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("content", content));
        String response = post(absUrl, params);

        Logger.d("leo", "robotTalk:" + response);
        RobotBean result = null;
        if (!TextUtils.isEmpty(response)) {
            result = new Gson().fromJson(response, RobotBean.class);
            // A non-empty message means the server reported an error. The bean is returned with
            // its code and message and no nested payload.
            if (!result.isResultMsgEmpty()) {       // 错误日志返回
                Logger.d("leo", "RobotMessage is not null  code:" + result.getCode() + " msg:" + result.getMessage());
            } else {
                // msgtype selects which nested field is parsed again. "text" and "voice" are
                // objects, while "weather" and "fineWeather" both read the "weatherInfo" array but
                // into different element types. Any other value, or null, returns the bean with
                // only its top-level fields plus sender.
                String msgType = result.getMsgtype();
                // The sender is set before any nested parsing, so it is present whatever the
                // msgtype.
                result.setSender("server");

                if ("text".equals(msgType)) {
                    JsonElement jsonElement = new JsonParser().parse(response).getAsJsonObject().get("text");

                    RobotBean.TextInfo info = new Gson().fromJson(jsonElement, RobotBean.TextInfo.class);
                    result.setText(info);
                } else if ("voice".equals(msgType)) {
                    JsonElement jsonElement = new JsonParser().parse(response).getAsJsonObject().get("voice");

                    RobotBean.VoiceInfo info = new Gson().fromJson(jsonElement, RobotBean.VoiceInfo.class);
                    result.setVoice(info);
                } else if ("weather".equals(msgType)) {
                    JsonArray jsonArray = new JsonParser().parse(response).getAsJsonObject().get("weatherInfo").getAsJsonArray();
                    // A TypeToken is needed because a List's element type is erased at runtime. A
                    // two-element array yields a two-item list in the same order.
                    Type type = new TypeToken<List<RobotBean.WeatherInfo>>() {
                    }.getType();
                    List<RobotBean.WeatherInfo> info = new Gson().fromJson(jsonArray, type);
                    result.setWeatherInfo(info);
                } else if ("fineWeather".equals(msgType)) {
                    JsonArray jsonArray = new JsonParser().parse(response).getAsJsonObject().get("weatherInfo").getAsJsonArray();
                    Type type = new TypeToken<List<RobotBean.FineWeather>>() {
                    }.getType();
                    List<RobotBean.FineWeather> info = new Gson().fromJson(jsonArray, type);
                    result.setFineWeather(info);
                }
            }

        }
        return result;
    }


    /**
     * 语音识别
     */
    public static RobotBean speechRecognition(String accessToken, String mediaId) {
        final String partUrl = "/speech/recognition";
        final String absUrl = SERVER_ROBOT_VOICE + partUrl;
        // Unlike robotTalk, both values go in the form body and the URL carries no query string.
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("accessToken", accessToken));
        params.add(new BasicNameValuePair("mediaId", mediaId));

        Logger.e("leo", "speechRecognitionMediaId:" + mediaId);
        String response = post(absUrl, params);
        Logger.d("leo", "speechRecognition:" + response);

        RobotBean result = null;
        if (!TextUtils.isEmpty(response)) {
            // There is no error-message check here, so the bean is returned as parsed. Only a
            // "text" msgtype gets its nested "text" object read; any other type keeps its
            // top-level fields plus sender.
            result = new Gson().fromJson(response, RobotBean.class);

            String msgType = result.getMsgtype();
            result.setSender("server");
            if ("text".equals(msgType)) {
                JsonElement jsonElement = new JsonParser().parse(response).getAsJsonObject().get("text");
                Logger.d("leo", "jsonElement:" + jsonElement);
                RobotBean.TextInfo info = new Gson().fromJson(jsonElement, RobotBean.TextInfo.class);
                result.setText(info);
            }

        }
        return result;
    }

}
