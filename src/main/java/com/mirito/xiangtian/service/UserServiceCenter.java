/*
 * Wraps the user-account and city-preference HTTP endpoints as static calls that block until the
 * server answers, so callers must run them off the main thread. Each call builds a query string,
 * form pairs, a JSON body or a multipart entity and hands it to ServiceCenter. It logs the raw
 * reply and turns a non-empty reply into an XTResult with Gson, or returns null when the reply is
 * null or empty. Calls with a typed payload parse the reply a second time and set info by hand. A
 * separate background task fetches an access token and saves it through FileKit.
 */
package com.mirito.xiangtian.service;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ixnelio.framework.encode.YLBase64;
import com.ixnelio.framework.kit.FileKit;
import com.ixnelio.framework.log.Logger;
import com.mirito.xiangtian.MyApplication;
import com.mirito.xiangtian.bean.AuthToken;
import com.mirito.xiangtian.bean.City;
import com.mirito.xiangtian.bean.MyRecommend;
import com.mirito.xiangtian.bean.User;
import com.mirito.xiangtian.bean.UserDetail;
import com.mirito.xiangtian.bean.XTResult;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserServiceCenter {
    
    public static final String SERVER = "http://server.example";
    
    /**
     * Shared instance that exists only so getAccessToken can create the non-static inner
     * AccessTokenTask, which needs an enclosing UserServiceCenter.
     */
    private static UserServiceCenter mInstance = new UserServiceCenter();

	public UserServiceCenter() {
	};
	
	/**
	 * Returns at once and does not report the token to the caller. Using THREAD_POOL_EXECUTOR lets
	 * the task run alongside other AsyncTasks instead of waiting in the default serial queue.
	 */
	public static void getAccessToken() {
	    mInstance.new AccessTokenTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Null or empty codes give false. Any other code gives true only if it equals "40006" exactly,
	 * so "40006 " with a trailing space gives false.
	 */
	public static boolean isTokenInvalid(String statusCode) {
	    return !TextUtils.isEmpty(statusCode) && ("40006".equals(statusCode));
	}
	
    /**
     * The phone is put into the URL with String.format and no URL encoding, so characters such as
     * '+' or '&' reach the server unchanged.
     */
    public static XTResult<Void> checkPhoneNum(String phone) {
        XTResult<Void> result = null;
        final String URL_PART = "/userLogin/checkPhone?phone=%s&token=YOUR_API_TOKEN";
        String queryUrl = String.format(URL_PART, phone);
        String resp = ServiceCenter.getApiV1(queryUrl);
        Logger.d("XTLog", "resp:" + resp);
        if (!TextUtils.isEmpty(resp)) {
            // Gson parses into the raw XTResult class, so only the status fields are meant here. A
            // body that is not valid JSON makes Gson throw JsonSyntaxException instead of
            // returning null.
            result = new Gson().fromJson(resp, XTResult.class);
        }
        return result;
    }
    
    public static XTResult<Void> getPhoneCaptcha(String phone) {
        XTResult<Void> result = null;
        final String URL_PART = "/userLogin/getValicode?phone=%s&token=YOUR_API_TOKEN";
        String queryUrl = String.format(URL_PART, phone);
        String resp = ServiceCenter.getApiV1(queryUrl);
        Logger.d("XTLog", "resp:" + resp);
        if (!TextUtils.isEmpty(resp)) {
            result = new Gson().fromJson(resp, XTResult.class);
        }
        return result;
    }
    
    
    /**
     * Sent as form pairs over POST. Nickname and password are YLBase64-encoded first, while phone,
     * username, code, parent code and gender go as given.
     */
    public static XTResult<String> userRegister(String phoneNum, String userName, String nickName, String passWord,
            String testCode, String parentUserCode, String gender) {
        XTResult<String> result = null;
        final String URL_PART = "/userLogin/register";
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("nickname", YLBase64.encode(nickName)));
        nameValuePairs.add(new BasicNameValuePair("gender", gender));
        nameValuePairs.add(new BasicNameValuePair("phone", phoneNum));
        nameValuePairs.add(new BasicNameValuePair("username", userName));
        nameValuePairs.add(new BasicNameValuePair("password", YLBase64.encode(passWord)));
        nameValuePairs.add(new BasicNameValuePair("code", testCode));
        nameValuePairs.add(new BasicNameValuePair("parent_user_code", parentUserCode));
        String resp = ServiceCenter.postApiV1(
                URL_PART, nameValuePairs);
        Logger.d("XTLog", "response:" + resp);
        if(!TextUtils.isEmpty(resp)) {
            result = new Gson().fromJson(resp, XTResult.class);
            // The reply is parsed again because the new account's uuid sits at the top level of
            // the body, not under info. When uuid is absent, info keeps whatever Gson set in the
            // line above.
            JsonObject object = new JsonParser().parse(resp).getAsJsonObject();
            String uuid = null;
            if(object.has("uuid")) {
                uuid = object.get("uuid").getAsString();
                result.setInfo(uuid);
            }
        }
        return result;
    }
    
    /**
     * Both the login name and the password are YLBase64-encoded before being formatted into the
     * query string.
     */
    public static XTResult<User> userLogin(String userName, String psword) {
        XTResult<User> result = null;
        final String URL_PART = "/userLogin/login?usernameOrphone=%s&password=%s&token=YOUR_API_TOKEN";
        String queryUrl = String.format(URL_PART, YLBase64.encode(userName), YLBase64.encode(psword));
        String resp = ServiceCenter.getApiV1(queryUrl);
        Logger.d("XTLog", "resp:" + resp);
        if (!TextUtils.isEmpty(resp)) {
            result = new Gson().fromJson(resp, XTResult.class);
            // The User is read from the whole reply body, not from an info field, so User's fields
            // must match top-level keys of the login reply.
            User user = new Gson().fromJson(resp, User.class);
            result.setInfo(user);
        }
        return result;
    }
    
    public static XTResult<Void> resetPassword(String phone, String valid_code, String new_password) {
        XTResult<Void> result = null;
        final String URL_PART = "/userLogin/changePasswordByPhone?phone=%s&valid_code=%s&new_password=%s&token=YOUR_API_TOKEN";
        // Only the new password is encoded. The phone and the code go into the URL as given.
        String queryUrl = String.format(URL_PART, phone, valid_code, YLBase64.encode(new_password));
        String resp = ServiceCenter.getApiV1(queryUrl);
        Logger.d("XTLog", "resp:" + resp);
        if(!TextUtils.isEmpty(resp)) {
            result = new Gson().fromJson(resp, XTResult.class);
        }
        return result;
    }
    
    public static XTResult<UserDetail> getUserDetail(String uuid) {
        XTResult<UserDetail> result = null;
        final String URL_PART = "/userLogin/detailInfo?uuid=%s&token=YOUR_API_TOKEN";
        String queryUrl = String.format(URL_PART, uuid);
        String resp = ServiceCenter.getApiV1(queryUrl);
        Logger.d("XTLog", "resp:" + resp);
        if (!TextUtils.isEmpty(resp)) {
            result = new Gson().fromJson(resp, XTResult.class);
            JsonObject object = new JsonParser().parse(resp).getAsJsonObject();
            // The detail sits under info. If the reply has no info key, get returns null, Gson
            // returns null for a null element, and info ends up null.
            UserDetail info = new Gson().fromJson(object.get("info"), UserDetail.class);
            result.setInfo(info);
        }
        return result;
    }
    
    public static XTResult<Void> changePassword(String original_password, String new_password, String uuid) {
        XTResult<Void> result = null;
        final String URL_PART = "/userLogin/changePassword?original_password=%s&new_password=%s&uuid=%s&token=YOUR_API_TOKEN";
        // Both passwords are encoded and the uuid is not, the same way changePassword's caller
        // must supply them.
        String queryUrl = String.format(URL_PART, YLBase64.encode(original_password), YLBase64.encode(new_password), uuid);
        String resp = ServiceCenter.getApiV1(queryUrl);
        Logger.d("XTLog", "resp:" + resp);
        if (!TextUtils.isEmpty(resp)) {
            result = new Gson().fromJson(resp, XTResult.class);
        }
        return result;
    }
    
    public static XTResult<Void> changeUserGender(String gender, String uuid) {
        XTResult<Void> result = null;
        final String URL_PART = "/userLogin/edit";
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("sex", gender));
        // The edit endpoint receives the user's uuid under the key "token". changeUserNickName
        // sends the uuid the same way.
        nameValuePairs.add(new BasicNameValuePair("token", uuid));
        Logger.d("XTLog", "uuid:" + uuid);
        Logger.d("XTLog", "gender:" + gender);
        String resp = ServiceCenter.postApiV1(URL_PART, nameValuePairs);
        Logger.d("XTLog", "resp:" + resp);
        if (!TextUtils.isEmpty(resp)) {
            result = new Gson().fromJson(resp, XTResult.class);
        }
        return result;
    }
    
    public static XTResult<Void> changeUserNickName(String nickName, String uuid) {
        XTResult<Void> result = null;
        final String URL_PART = "/userLogin/edit";
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // Unlike userRegister, the nickname is posted here without YLBase64 encoding.
        nameValuePairs.add(new BasicNameValuePair("nickname", nickName));
        nameValuePairs.add(new BasicNameValuePair("token", uuid));
        Logger.d("XTLog", "uuid:" + uuid);
        String resp = ServiceCenter.postApiV1(URL_PART, nameValuePairs);
        Logger.d("XTLog", "resp:" + resp);
        if (!TextUtils.isEmpty(resp)) {
            result = new Gson().fromJson(resp, XTResult.class);
        }
        return result;
    }
    
    /**
     * The caller builds the whole multipart body, including any user id and the image part. This
     * method only posts it to the same edit endpoint used for gender and nickname.
     */
    public static XTResult<Void> changeUserHeadImage(MultipartEntity multipartEntity) {
        XTResult<Void> result = null;
        final String URL_PART = "/userLogin/edit";
        String resp = ServiceCenter.postFileApiV1(URL_PART, multipartEntity);
        Logger.d("XTLog", "resp:" + resp);
        if (!TextUtils.isEmpty(resp)) {
            result = new Gson().fromJson(resp, XTResult.class);
        }
        return result;
    }
    
    public static XTResult<Void> changePhoneNum(String oldPhone, String oldValidCode, String newPhone, String newValidCode, String uuid) {
        XTResult<Void> result = null;
        final String URL_PART = "/userLogin/updateUserPhone?old_phone=%s&old_code=%s&new_phone=%s&new_code=%s&uuid=%s&token=YOUR_API_TOKEN";
        // Five values fill five %s slots in order, so swapping old and new arguments sends them to
        // the wrong parameters without any error.
        String queryUrl = String.format(URL_PART, oldPhone, oldValidCode, newPhone, newValidCode, uuid);
        String resp = ServiceCenter.getApiV1(queryUrl);
        Logger.d("XTLog", "resp:" + resp);
        if (!TextUtils.isEmpty(resp)) {
            result = new Gson().fromJson(resp, XTResult.class);
        }
        return result;
    }
    
    public static XTResult<User> loginInThirdParty(String oauthID, String oauthSource, String nickName, String gender) {
        XTResult<User> result = null;
        final String URL_PART = "/userLogin/loginWithOAuth?OAuthID=%s&OAuthSource=%s&nickname=%s&gender=%s&token=YOUR_API_TOKEN";
        // Nickname and gender go into the URL unencoded. As in userLogin, the User is then parsed
        // from the whole body.
        String queryUrl = String.format(URL_PART, oauthID, oauthSource, nickName, gender);
        String resp = ServiceCenter.getApiV1(queryUrl);
        Logger.d("XTLog", "loginInThirdParty:" + resp);
        if (!TextUtils.isEmpty(resp)) {
            result = new Gson().fromJson(resp, XTResult.class);
            User user = new Gson().fromJson(resp, User.class);
            result.setInfo(user);
        }
        return result;
    }
    
    public static XTResult<List<City>> getUserCities(String userUuid) {
        XTResult<List<City>> result = null;
        final String URL_PART = "/orderCity/getUserCities?token=YOUR_API_TOKEN&uuid=%s";
        String queryUrl = String.format(URL_PART, userUuid);
        String resp = ServiceCenter.getApiV1(queryUrl);
        Logger.d("XTLog", "getUserCities:" + resp);
        if (!TextUtils.isEmpty(resp)) {
            result = new Gson().fromJson(resp, XTResult.class);
            JsonObject object = new JsonParser().parse(resp).getAsJsonObject();
            if (object.has("info")) {
                JsonArray info = object.get("info").getAsJsonArray();
                // The anonymous TypeToken subclass keeps the List<City> element type, which
                // erasure would otherwise lose. Without it Gson would return a list of maps. If
                // info is missing, the result keeps the status fields only.
                Type type = new TypeToken<List<City>>(){}.getType();
                List<City> cityList = new Gson().fromJson(info, type);
                result.setInfo(cityList);
            }
        }
        return result;
    }
    
    /**
     * Sent as a JSON object of token, uuid and the caller's city-code array, with a UTF-8 string
     * entity and an explicit JSON content type.
     */
    public static XTResult<Void> updateCustomCity(String userUuid, JSONArray cityCodeList) {
        XTResult<Void> result = null;
        final String URL_PART = "/orderCity/updateUserCities";
        JSONObject json = new JSONObject();
        try {
            json.put("token", "YOUR_API_TOKEN");
            json.put("uuid", userUuid);
            json.put("cityCodeList", cityCodeList);
            StringEntity body = new StringEntity(json.toString(), "UTF-8");
            body.setContentType("application/json; charset=utf-8");
            String resp = ServiceCenter.postEntityApiV1(URL_PART, body);
            Logger.d("XTLog", "updateCustomCity:" + resp);
            if (!TextUtils.isEmpty(resp)) {
                result = new Gson().fromJson(resp, XTResult.class);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    public static XTResult<List<MyRecommend>> getMyRecommendList(String uuid, int page) {
        XTResult<List<MyRecommend>> result = null;
        final String URL_PART = "/userLogin/myRecommend?uuid=%s&page=%s&token=YOUR_API_TOKEN";
        // page is an int but goes through %s, so page 2 becomes "page=2". The list is read from
        // info in the same way as getUserCities.
        String queryUrl = String.format(URL_PART, uuid, page);
        String resp = ServiceCenter.getApiV1(queryUrl);
        Logger.d("XTLog", "getRecommendList:" + resp);
        if (!TextUtils.isEmpty(resp)) {
            result = new Gson().fromJson(resp, XTResult.class);
            JsonObject object = new JsonParser().parse(resp).getAsJsonObject();
            if (object.has("info")) {
                JsonArray info = object.get("info").getAsJsonArray();
                Type type = new TypeToken<List<MyRecommend>>(){}.getType();
                List<MyRecommend> myRecommends = new Gson().fromJson(info, type);
                result.setInfo(myRecommends);
            }
        }
        return result;
    }
    
	/**
	 * Inner, non-static class. doInBackground runs on a pool thread, and onPostExecute runs on the
	 * main thread after it.
	 */
	private class AccessTokenTask extends AsyncTask<Void, Void, XTResult<AuthToken>> {

		@Override
		protected XTResult<AuthToken> doInBackground(Void... params) {
			// Whatever ServiceCenter.getAuthToken returns is handed to onPostExecute unchanged.
			return ServiceCenter.getAuthToken();
		}

		@Override
		protected void onPostExecute(XTResult<AuthToken> result) {
			super.onPostExecute(result);
			String accessToken = null;
			// The token is stored only when a result exists and reports success. A null or failed
			// result is logged, and the file is not touched.
			if (result != null && result.isResultOk()) {
				AuthToken authToken = result.getInfo();
				accessToken = authToken.getAccessToken();
				// Passes the application context, the token string and the name "auth_token" to
				// FileKit.save, so it does not depend on any Activity being alive.
				FileKit.save(MyApplication.getInstance(), accessToken, "auth_token");
				Logger.d("XTLog", "accessToken saved");
			}
			else {
				Logger.e("XTLog", "AuthTokenTask invalid result ");
			}
		}
		
		
	}
}
