/*
 * Fetches city data with GET requests through ServiceCenter.getApiV1 and maps each JSON reply into
 * an XTResult. Every method parses twice. Gson first maps the whole reply to a raw XTResult for
 * its top-level fields. JsonParser then re-reads the "info" member and deserialises it into the
 * concrete type: a city list, a single City, or a list of city lists. That typed value replaces
 * info. A null or empty reply gives a null result, so callers must check for null.
 */
package com.mirito.xiangtian.service;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ixnelio.framework.log.Logger;
import com.mirito.xiangtian.bean.City;
import com.mirito.xiangtian.bean.XTResult;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

public class CityServiceCenter {
	
	public static XTResult<List<City>> getSearchCities(String searchContent) {
		String partUrl = "/city/searchCities?token=YOUR_API_TOKEN&searchContent=%s";
		String absUrl = String.format(partUrl, searchContent);
		String responseString = ServiceCenter.getApiV1(absUrl);
		XTResult<List<City>> result = null;

		if (!TextUtils.isEmpty(responseString)) {
			// Parsing to the raw XTResult class leaves info as Gson's generic maps and lists,
			// which is why info is parsed again below with an exact type.
			result = new Gson().fromJson(responseString, XTResult.class);

			JsonParser parser 		= new JsonParser();
			JsonObject jsonObject 	= parser.parse(responseString).getAsJsonObject();

			// Without "info" in the reply, result keeps whatever the raw parse put in info.
			if(jsonObject.has("info")) {
				JsonArray jsonArray 	= jsonObject.get("info").getAsJsonArray();
				// The anonymous TypeToken subclass keeps List<City> at runtime; without it Gson
				// would return map objects instead of City elements.
				Type type 				= new TypeToken<List<City>>() {}.getType();
				List<City> info 		= new Gson().fromJson(jsonArray, type);
				result.setInfo(info);
			}
		}
		return result;
	}

	public static XTResult<List<City>> getHotCities(String type) {
		String partUrl = "/city/getHotCities?token=YOUR_API_TOKEN&type=%s";
		String absUrl = String.format(partUrl, type);
		String responseString = ServiceCenter.getApiV1(absUrl);
		XTResult<List<City>> result = null;

		if (!TextUtils.isEmpty(responseString)) {
			result = new Gson().fromJson(responseString, XTResult.class);

			JsonParser parser 		= new JsonParser();
			JsonObject jsonObject 	= parser.parse(responseString).getAsJsonObject();

			if(jsonObject.has("info")) {
				JsonArray jsonArray 	= jsonObject.get("info").getAsJsonArray();
				Type listType 			= new TypeToken<List<City>>() {}.getType();
				List<City> info 		= new Gson().fromJson(jsonArray, listType);
				result.setInfo(info);
			}
		}

		return result;
	}

	public static XTResult<City> getCityInfo(String cityNameParent, String cityNameChild) {
		String partUrl = "/city/getCityinfo?token=YOUR_API_TOKEN&cityNameParent=%s&cityNameChild=%s";
		String absUrl = String.format(partUrl, cityNameParent, cityNameChild);
		String responseString = ServiceCenter.getApiV1(absUrl);
		Logger.d("dev", "getCityInfo:" + responseString);
		XTResult<City> result = null;

		if (!TextUtils.isEmpty(responseString)) {
			result = new Gson().fromJson(responseString, XTResult.class);

			JsonParser parser = new JsonParser();
			JsonObject jsonObject = parser.parse(responseString).getAsJsonObject();

			if(jsonObject.has("info")) {
				// Here info must be a JSON object; getAsJsonObject throws IllegalStateException if
				// the reply holds an array there.
				JsonObject jsonObjectInfo 	= jsonObject.get("info").getAsJsonObject();
				City info 		= new Gson().fromJson(jsonObjectInfo, City.class);
				result.setInfo(info);
			}
		}

		return result;
	}

	public static XTResult<List<List<City>>> getNearbyCity(double latitude, double longitude) {
		String partUrl = "/city/getHotCities?token=YOUR_API_TOKEN&latitude=%s&lontitude=%s";
		// A double passed to %s is formatted with its toString, so a latitude of 31.5 is sent as
		// "31.5".
		String absUrl = String.format(partUrl, latitude, longitude);
		String responseString = ServiceCenter.getApiV1(absUrl);
		Logger.d("dev", "getNearbyCity:" + responseString);
		XTResult<List<List<City>>> result = null;
		if (!TextUtils.isEmpty(responseString)) {
			result = new Gson().fromJson(responseString, XTResult.class);

			JsonParser parser 			= new JsonParser();
			JsonObject jsonObject 		= parser.parse(responseString).getAsJsonObject();

			if(jsonObject.has("info")) {
				JsonArray jsonArray 		= jsonObject.get("info").getAsJsonArray();
				// There are three slots, indexed by each item's "type". A type outside 0 to 2
				// throws ArrayIndexOutOfBoundsException, a repeated type overwrites the earlier
				// list, and slots with no item stay null; for example, items of types 0 and 2 give
				// [list0, null, list2].
				List<City>[] cityModuleArr 	= (List<City>[]) new List[3];
				for (JsonElement jsonElement : jsonArray) {
					JsonObject itemJson 		= jsonElement.getAsJsonObject();
					// Items lacking either key are skipped without error.
					if (itemJson.has("type") && itemJson.has("cities")) {
						int type 				= itemJson.get("type").getAsInt();
						JsonArray cityArray 	= itemJson.get("cities").getAsJsonArray();
						Type listType 			= new TypeToken<List<City>>() {}.getType();
						List<City> itemList 	= new Gson().fromJson(cityArray, listType);

						cityModuleArr[type] = 	itemList;
					}
				}
				// Arrays.asList returns a fixed-size list backed by the array, so info always has
				// exactly three entries, some possibly null.
				result.setInfo(Arrays.asList(cityModuleArr));
			}
		}
		return result;
	}

}
