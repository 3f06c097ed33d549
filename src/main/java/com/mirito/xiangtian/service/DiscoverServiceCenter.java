/*
 * Wraps the community endpoints: paged thread lists for the shared feed and the user's own
 * threads, liking, posting with an image, deleting, and counting new threads. GET calls go through
 * ServiceCenter.getApiV1, form posts through postApiV1, and the multipart upload through
 * postFileApiV1. Each reply is mapped by Gson to a raw XTResult; where the endpoint returns data,
 * chosen members are re-read with JsonParser and set as the typed info. A null or empty reply
 * gives a null result. The two list methods parse in the same way and pass image, user photo and
 * web link values through ServiceCenter.getServerResource.
 */
package com.mirito.xiangtian.service;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ixnelio.framework.log.Logger;
import com.mirito.xiangtian.bean.ThreadInfo;
import com.mirito.xiangtian.bean.XTResult;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

public class DiscoverServiceCenter {

	/**
	 * 获取同城帖子信息
	 * @param page				页码
	 * @param uuid				帖子uuid
	 * @return
	 */
	public static XTResult<ThreadInfo> getThreadInfo(int page, String uuid) {
		String partUrl = "/community/getcThread?pageNo=%s&uuid=%s&token=YOUR_API_TOKEN";
		String absUrl = String.format(partUrl, page, uuid);
		String responseString = ServiceCenter.getApiV1(absUrl);
		Logger.d("dev", "getThreadInfo:" + responseString);
		XTResult<ThreadInfo> result = null;

		if (!TextUtils.isEmpty(responseString)) {
			// The raw parse supplies the top-level fields; info is always replaced below with a
			// ThreadInfo, which is empty when the reply carries neither lastTID nor a non-empty
			// info array.
			result = new Gson().fromJson(responseString, XTResult.class);

			JsonParser parser 		= new JsonParser();
			JsonObject jsonObject 	= parser.parse(responseString).getAsJsonObject();
			ThreadInfo threadInfo	= new ThreadInfo();

			// Set only when the key is present; getAsInt throws NumberFormatException if the value
			// is not numeric.
			if(jsonObject.has("lastTID"))
				threadInfo.setLastThreadId(jsonObject.get("lastTID").getAsInt());

			if(jsonObject.has("info")) {

				JsonArray jsonArray 	= jsonObject.get("info").getAsJsonArray();
				Type type 				= new TypeToken<List<ThreadInfo.ThreadDetail>>() {}.getType();
				List<ThreadInfo.ThreadDetail> threadList = new Gson().fromJson(jsonArray, type);
				if (threadList != null && threadList.size()>0 ) {
					// Index i pairs each ThreadDetail with the JSON element at the same position,
					// because Gson built the list from that array in order. Since abstract cannot
					// be a Java field name, its value is copied by hand from the matching element.
					for(int i=0; i<threadList.size(); i++ ){
						ThreadInfo.ThreadDetail threadDetailTemp = threadList.get(i);
						JsonObject jsonObjectTemp = jsonArray.get(i).getAsJsonObject();
						if(jsonObjectTemp.has("abstract"))
							threadDetailTemp.setThreadAbstract(jsonObjectTemp.get("abstract").getAsString());
						// Each of the three fields is passed through getServerResource and written
						// back in place, so the returned details hold its output rather than the
						// raw server value.
						threadDetailTemp.setImage(ServiceCenter.getServerResource(threadDetailTemp.getImage()));
						threadDetailTemp.setUserphoto(ServiceCenter.getServerResource(threadDetailTemp.getUserphoto()));
						threadDetailTemp.setWeblink(ServiceCenter.getServerResource(threadDetailTemp.getWeblink()));
					}
					// An empty or missing list leaves the thread list on ThreadInfo unset.
					threadInfo.setThreadList(threadList);
				}
			}
			result.setInfo(threadInfo);
		}
		return result;
	}

	/**
	 * 帖子点赞
	 * @param uuid			用户id
	 * @param tid			帖子id
	 * @return
	 */
	public static XTResult<Void> threadLike(String uuid, String tid) {
		// The token is sent in the query string, while uuid and tid go as form parameters.
		String partUrl = "/community/updateZan?token=YOUR_API_TOKEN";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uuid", uuid));
		params.add(new BasicNameValuePair("tid",  tid));
		String responseString = ServiceCenter.postApiV1(partUrl, params);
		Logger.d("dev", "threadLike:" + responseString);
		XTResult<Void> result = null;

		if (!TextUtils.isEmpty(responseString)) {
			// With a Void payload only the top-level fields from the raw parse carry meaning.
			result = new Gson().fromJson(responseString, XTResult.class);
		}
		return result;
	}

	/**
	 * 发送帖子
	 * @param uuid			用户id
	 * @param abstractStr	帖子内容
	 * @param imageFile		帖子图片
	 * @param location		帖子位置信息
	 * @return
	 */
	public static XTResult<Void> postThread(String uuid, String abstractStr, File imageFile,
											String location, String weather, String degree) {
		String partUrl = "/community/postcThread";
		MultipartEntity mpEntity = new MultipartEntity();
		try {
			// This StringBody is built without a charset, so it uses the library default, whereas
			// the text fields below are sent as UTF-8.
			mpEntity.addPart("uuid",		new StringBody(uuid));
			mpEntity.addPart("token",		new StringBody("YOUR_API_TOKEN"));
			mpEntity.addPart("abstract",	new StringBody(abstractStr, Charset.forName("UTF-8")));
			mpEntity.addPart("image",		new FileBody(imageFile, "image/jpeg" ));
			mpEntity.addPart("location",	new StringBody(location, Charset.forName("UTF-8")));
			Logger.d("dev","weather["+weather+"]");
			Logger.d("dev","imageFileLen:"+imageFile.length());
			mpEntity.addPart("weather",	new StringBody(weather, Charset.forName("UTF-8")));
			mpEntity.addPart("degree",	new StringBody(degree, Charset.forName("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			Logger.e("dev","postThread:"+e);
		}
		String responseString = ServiceCenter.postFileApiV1(partUrl, mpEntity);
		Logger.d("dev", "postThread:" + responseString);
		XTResult<Void> result = null;

		if (!TextUtils.isEmpty(responseString)) {
			result = new Gson().fromJson(responseString, XTResult.class);
		}
		return result;
	}

	/**
	 *获取我的跳跳数据
	 * @param page
	 * @param uuid
	 * @return
	 */

	public static XTResult<ThreadInfo> getMyThreadInfo(int page, String uuid) {
		// This method parses in the same way as getThreadInfo but against the user's own list
		// endpoint; its log line still reads "getThreadInfo".
		String partUrl = "/mycommunity/list?pageNo=%s&uuid=%s&token=YOUR_API_TOKEN";
		String absUrl = String.format(partUrl, page, uuid);
		String responseString = ServiceCenter.getApiV1(absUrl);
		Logger.d("dev", "getThreadInfo:" + responseString);
		XTResult<ThreadInfo> result = null;

		if (!TextUtils.isEmpty(responseString)) {
			result = new Gson().fromJson(responseString, XTResult.class);

			JsonParser parser 		= new JsonParser();
			JsonObject jsonObject 	= parser.parse(responseString).getAsJsonObject();
			ThreadInfo threadInfo	= new ThreadInfo();

			if(jsonObject.has("lastTID"))
				threadInfo.setLastThreadId(jsonObject.get("lastTID").getAsInt());

			if(jsonObject.has("info")) {

				JsonArray jsonArray 	= jsonObject.get("info").getAsJsonArray();
				Type type 				= new TypeToken<List<ThreadInfo.ThreadDetail>>() {}.getType();
				List<ThreadInfo.ThreadDetail> threadList = new Gson().fromJson(jsonArray, type);
				if (threadList != null && threadList.size()>0 ) {
					for(int i=0; i<threadList.size(); i++ ){
						ThreadInfo.ThreadDetail threadDetailTemp = threadList.get(i);
						JsonObject jsonObjectTemp = jsonArray.get(i).getAsJsonObject();
						if(jsonObjectTemp.has("abstract"))
							threadDetailTemp.setThreadAbstract(jsonObjectTemp.get("abstract").getAsString());
						threadDetailTemp.setImage(ServiceCenter.getServerResource(threadDetailTemp.getImage()));
						threadDetailTemp.setUserphoto(ServiceCenter.getServerResource(threadDetailTemp.getUserphoto()));
						threadDetailTemp.setWeblink(ServiceCenter.getServerResource(threadDetailTemp.getWeblink()));
					}
					threadInfo.setThreadList(threadList);
				}
			}
			result.setInfo(threadInfo);
		}
		return result;
	}


	/**
	 *删除我的跳跳内容
	 * @param uuid			用户id
	 * @param tid			帖子id
	 * @return
	 */
	public static XTResult<Void> deleteMyThread(String uuid, String tid) {
		String partUrl = "/mycommunity/removeThread";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Unlike threadLike, this call sends the token as a form parameter next to uuid and tid.
		params.add(new BasicNameValuePair("token", "YOUR_API_TOKEN"));
		params.add(new BasicNameValuePair("uuid", uuid));
		params.add(new BasicNameValuePair("tid",  tid));
		String responseString = ServiceCenter.postApiV1(partUrl, params);
		XTResult<Void> result = null;

		if (!TextUtils.isEmpty(responseString)) {
			result = new Gson().fromJson(responseString, XTResult.class);
		}
		return result;
	}

	/**
	 * 帖子是否有更新
	 * @param lastThreadId	最后一个帖子ID
	 * @return
	 */
	public static XTResult<Integer> getThreadUpdateNum(int lastThreadId) {
		// id carries the thread id passed in, so the count is measured from that thread.
		String partUrl = "/community/getNewthreadNum?id=%s&token=YOUR_API_TOKEN";
		String absUrl = String.format(partUrl, lastThreadId);
		String responseString = ServiceCenter.getApiV1(absUrl);
		Logger.d("dev", "getThreadUpdateNum:" + responseString);
		XTResult<Integer> result = null;

		if (!TextUtils.isEmpty(responseString)) {
			result=new Gson().fromJson(responseString, XTResult.class);
			JsonParser parser=new JsonParser();
			JsonObject jsonObject = parser.parse(responseString).getAsJsonObject();
			// Without "num", info keeps whatever the raw parse put there; a non-numeric num makes
			// getAsInt throw NumberFormatException.
			if(jsonObject.has("num")){
				int newThreadNum = jsonObject.get("num").getAsInt();
				result.setInfo(newThreadNum);
			}
		}

		return result;
	}
}
