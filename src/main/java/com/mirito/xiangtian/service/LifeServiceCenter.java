/*
 * Wraps the life-service endpoints as static calls. These cover interest models, the weather
 * calendar, weather and family notices, travel plans and mixed life modules. Each call builds one
 * request, sends it through ServiceCenter and turns the reply into an XTResult. Reads use getApiV1
 * with values formatted into the query, except interest details, which use getApiWeather. Writes
 * go either as form pairs through postApiV1 or as a UTF-8 JSON body through postEntityApiV1.
 * Replies are first mapped onto a raw XTResult, then any list or detail payload is re-read from a
 * named key with a typed Gson call and stored with setInfo.
 */
package com.mirito.xiangtian.service;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ixnelio.framework.log.Logger;
import com.mirito.xiangtian.bean.CustomLifeModule;
import com.mirito.xiangtian.bean.FamilyAssistant;
import com.mirito.xiangtian.bean.FamilyNotice;
import com.mirito.xiangtian.bean.InterestDetail;
import com.mirito.xiangtian.bean.InterestModel;
import com.mirito.xiangtian.bean.TravelPlanAbstract;
import com.mirito.xiangtian.bean.TravelPlanDetail;
import com.mirito.xiangtian.bean.WeatherCalendar;
import com.mirito.xiangtian.bean.XTResult;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class holds no fields, so no instance or shared state is involved
 * and calls can be made in any order.
 */
public class LifeServiceCenter {

    /** 待定兴趣列表 */
    public static XTResult<List<InterestModel>> getOptionalInterestList() {
        // The query already carries the token and has no placeholders, so the path is passed to
        // getApiV1 without String.format.
        String partUrl = "/interestModel/getInterestModelList?token=YOUR_API_TOKEN";
        String response = ServiceCenter.getApiV1(partUrl);
        Logger.d("leo", "getInterestModuleList:" + response);

        XTResult<List<InterestModel>> result = null;
        // TextUtils.isEmpty is true for both null and the empty string, so either case returns
        // null without any parse attempt.
        if (!TextUtils.isEmpty(response)) {
            // Passing the raw XTResult class gives Gson no element type for the payload, so this
            // step is relied on for the envelope fields only. The typed list read below replaces
            // info. A reply that is not valid JSON throws from Gson here and is not caught.
            result = new Gson().fromJson(response, XTResult.class);

            // The same reply is parsed a second time into a tree. getAsJsonObject throws if the
            // top level is not a JSON object, for example a bare array.
            JsonObject jObject = new JsonParser().parse(response)
                    .getAsJsonObject();
            // When interest_models_list is missing, info keeps whatever the raw parse left in it
            // instead of being replaced.
            if (jObject.has("interest_models_list")) {
                JsonArray jArray = jObject.get("interest_models_list")
                        .getAsJsonArray();
                // The anonymous TypeToken subclass keeps the List<InterestModel> element type at
                // runtime, which a class literal cannot express.
                Type type = new TypeToken<List<InterestModel>>() {
                }.getType();
                List<InterestModel> info = new Gson().fromJson(jArray, type);
                result.setInfo(info);
            }

        }
        return result;
    }

    /** 获取用户已经选择的兴趣列表 */
    public static XTResult<List<InterestModel>> getUserInterestModelList(
            String uuid) {
        // Only uuid is formatted in. String.format turns a null uuid into the text null inside the
        // query rather than failing.
        String partUrl = "/interestModel/getUerInterestModelList?uuid=%s&token=YOUR_API_TOKEN";
        String absUrl = String.format(partUrl, uuid);
        String response = ServiceCenter.getApiV1(absUrl);
        Logger.d("leo", "getUserInterestModelList:" + response);

        XTResult<List<InterestModel>> result = null;
        if (!TextUtils.isEmpty(response)) {
            // This uses the same two-pass parse as getOptionalInterestList: the envelope comes
            // first, then the interest_models_list array as typed InterestModel items.
            result = new Gson().fromJson(response, XTResult.class);

            JsonObject jObject = new JsonParser().parse(response)
                    .getAsJsonObject();
            if (jObject.has("interest_models_list")) {
                JsonArray jArray = jObject.get("interest_models_list")
                        .getAsJsonArray();
                Type type = new TypeToken<List<InterestModel>>() {
                }.getType();
                List<InterestModel> info = new Gson().fromJson(jArray, type);
                result.setInfo(info);
            }
        }
        return result;
    }

    /**
     * Subscribes the user to an interest model for a city by posting four form pairs. The reply
     * carries no typed payload, so only the envelope is mapped, and a null or empty reply gives
     * null.
     */
    public static XTResult<Void> addUserInterestMode(String uuid,
            String modelId, String cityCode) {
        String partUrl = "/interestModel/addUserInterestModel";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uuid", uuid));
        params.add(new BasicNameValuePair("modelId", modelId));
        params.add(new BasicNameValuePair("cityCode", cityCode));
        params.add(new BasicNameValuePair("token",
                "YOUR_API_TOKEN"));
        String response = ServiceCenter.postApiV1(partUrl, params);
        Logger.d("leo", "addUserInterestMode:" + response);
        XTResult<Void> result = null;
        if (!TextUtils.isEmpty(response)) {
            result = new Gson().fromJson(response, XTResult.class);
        }
        return result;
    }

    public static XTResult<Void> deleteUserInterestMode(String uuid,
            String modelId, String cityCode) {
        // This sends exactly the same pairs as addUserInterestMode; only the endpoint path
        // differs.
        String partUrl = "/interestModel/removeUserInterestModel";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uuid", uuid));
        params.add(new BasicNameValuePair("modelId", modelId));
        params.add(new BasicNameValuePair("cityCode", cityCode));
        params.add(new BasicNameValuePair("token",
                "YOUR_API_TOKEN"));
        String response = ServiceCenter.postApiV1(partUrl, params);
        Logger.d("leo", "deleteUserInterestMode:" + response);
        XTResult<Void> result = null;
        if (!TextUtils.isEmpty(response)) {
            result = new Gson().fromJson(response, XTResult.class);
        }
        return result;
    }

    /**
     * Posts a JSON body instead of form pairs. A JSONException from put, or an
     * UnsupportedEncodingException from the entity, is printed and swallowed. Either one leaves
     * the result null, the same outcome as an empty reply.
     */
    public static XTResult<Void> saveCalendar(String uuid, String event,
            String date, int weekday, String cityCode, String calendarId) {
        String partUrl = "/calendar/orderCalendarweather";
        XTResult<Void> result = null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", "YOUR_API_TOKEN");
            jsonObject.put("uuid", uuid);
            jsonObject.put("event", event);
            jsonObject.put("orderdate", date);
            jsonObject.put("cityCode", cityCode);
            jsonObject.put("calendarId", calendarId);
            // A negative weekday marks the entry as not ordered and omits the weekday key. For
            // example, weekday 3 sends weekday 3 with isOrdered true, while -1 sends only
            // isOrdered false.
            if (weekday >= 0) {
                jsonObject.put("weekday", weekday);
                jsonObject.put("isOrdered", true);
            } else {
                jsonObject.put("isOrdered", false);
            }
            // The body is encoded as UTF-8 and the content type declares the same charset, so the
            // bytes sent and the declared encoding agree for non-ASCII event text.
            StringEntity entity = new StringEntity(jsonObject.toString(),
                    "UTF-8");
            entity.setContentType("application/json; charset=utf-8");
            String response = ServiceCenter.postEntityApiV1(partUrl, entity);
            Logger.d("leo", "saveCalendar:" + response);
            if (!TextUtils.isEmpty(response)) {
                result = new Gson().fromJson(response, XTResult.class);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Follows the same JSON-body flow and error handling as saveCalendar. noticeId is put as a
     * JSON number, not a string.
     */
    public static XTResult<Void> saveWeatherNotice(String uuid, String event,
            String cityCode, int noticeId) {
        String partUrl = "/weatherNotice/order";
        XTResult<Void> result = null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uuid", uuid);
            jsonObject.put("token", "YOUR_API_TOKEN");
            jsonObject.put("event", event);
            jsonObject.put("cityCode", cityCode);
            jsonObject.put("noticeId", noticeId);
            StringEntity entity = new StringEntity(jsonObject.toString(),
                    "UTF-8");
            entity.setContentType("application/json; charset=utf-8");
            String response = ServiceCenter.postEntityApiV1(partUrl, entity);
            Logger.d("leo", "saveWeatherNotice:" + response);
            if (!TextUtils.isEmpty(response)) {
                result = new Gson().fromJson(response, XTResult.class);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static XTResult<List<WeatherCalendar>> getWeatherCalendar(
            String uuid) {
        // Only uuid is formatted in, in the same way as getUserInterestModelList.
        String partUrl = "/calendar/getCalendarweather?uuid=%s&token=YOUR_API_TOKEN";
        String absUrl = String.format(partUrl, uuid);
        String response = ServiceCenter.getApiV1(absUrl);
        Logger.d("leo", "getWeatherCalendar:" + response);
        XTResult<List<WeatherCalendar>> result = null;
        if (!TextUtils.isEmpty(response)) {
            result = new Gson().fromJson(response, XTResult.class);
            JsonObject jsonObject = new JsonParser().parse(response)
                    .getAsJsonObject();
            // Here the payload array sits under info itself, so the typed WeatherCalendar list
            // replaces the untyped info the raw parse produced. getAsJsonArray throws if info
            // holds an object or a JSON null.
            if (jsonObject.has("info")) {
                JsonArray jsonArray = jsonObject.get("info").getAsJsonArray();
                Type type = new TypeToken<List<WeatherCalendar>>() {
                }.getType();
                List<WeatherCalendar> info = new Gson().fromJson(jsonArray,
                        type);
                result.setInfo(info);
            }
        }
        return result;
    }

    /**
     * Form POST keyed by uuid and calendarId. The type value is posted exactly as given.
     */
    public static XTResult<Void> deleteCalendarWeather(String uuid,
            String calendarId, String type) {
        String partUrl = "/calendar/removeCalendarweather";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uuid", uuid));
        params.add(new BasicNameValuePair("token",
                "YOUR_API_TOKEN"));
        params.add(new BasicNameValuePair("calendarId", calendarId));
        params.add(new BasicNameValuePair("type", type));
        String response = ServiceCenter.postApiV1(partUrl, params);
        Logger.d("leo", "deleteCalendarWeather:" + response);
        XTResult<Void> result = null;
        if (!TextUtils.isEmpty(response)) {
            result = new Gson().fromJson(response, XTResult.class);
        }
        return result;
    }

    /**
     * Reads from the weather API through getApiWeather rather than getApiV1. It uses the caller's
     * accessToken in place of the fixed token and fills modelId, accessToken and cityCode in that
     * order.
     */
    public static XTResult<InterestDetail> getInterestDetail(String modelId,
            String accessToken, String cityCode) {
        String partUrl = "/weather/model/%s?accessToken=%s&cityCode=%s";
        String absUrl = String.format(partUrl, modelId, accessToken, cityCode);
        String response = ServiceCenter.getApiWeather(absUrl);
        Logger.d("leo", "getInterestDetail:" + response);
        // The result is created up front, so this method never returns null. An empty reply yields
        // an XTResult whose info was never set, and the whole reply is mapped onto InterestDetail
        // with no envelope step.
        XTResult<InterestDetail> result = new XTResult<InterestDetail>();
        if (!TextUtils.isEmpty(response)) {
            InterestDetail info = new Gson().fromJson(response,
                    InterestDetail.class);
            result.setInfo(info);
        }
        return result;
    }

    public static XTResult<Void> addFamilyNotice(String uuid, String cityCode,
            String personName, String contactPhone, String orderId) {
        String partUrl = "/noticeModel/addNoticeModel";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("token",
                "YOUR_API_TOKEN"));
        params.add(new BasicNameValuePair("uuid", uuid));
        params.add(new BasicNameValuePair("cityCode", cityCode));
        params.add(new BasicNameValuePair("personName", personName));
        // contactPhone is posted under the key object_contact_info and orderId under noticeId, so
        // the wire names differ from the parameter names.
        params.add(new BasicNameValuePair("object_contact_info", contactPhone));
        params.add(new BasicNameValuePair("noticeId", orderId));
        Logger.d("leo", "uuid:" + uuid);
        Logger.d("leo", "cityCode:" + cityCode);
        String response = ServiceCenter.postApiV1(partUrl, params);
        Logger.d("leo", "addFamilyNotice:" + response);
        XTResult<Void> result = null;
        if (!TextUtils.isEmpty(response)) {
            result = new Gson().fromJson(response, XTResult.class);
        }
        return result;
    }

    public static XTResult<Void> deleteFamilyNotice(String uuid,
            String noticeId) {
        // Removes a notice by uuid and noticeId. Only the envelope of the reply is mapped.
        String partUrl = "/noticeModel/removeNoticeModel";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("token",
                "YOUR_API_TOKEN"));
        params.add(new BasicNameValuePair("uuid", uuid));
        params.add(new BasicNameValuePair("noticeId", noticeId));
        String response = ServiceCenter.postApiV1(partUrl, params);
        Logger.d("leo", "deleteFamilyNotice:" + response);
        XTResult<Void> result = null;
        if (!TextUtils.isEmpty(response)) {
            result = new Gson().fromJson(response, XTResult.class);
        }
        return result;
    }

    public static XTResult<List<FamilyNotice>> getFamilyNotice(String uuid) {
        String partUrl = "/noticeModel/listNoticeByUser?uuid=%s&token=YOUR_API_TOKEN";
        String absUrl = String.format(partUrl, uuid);
        String response = ServiceCenter.getApiV1(absUrl);
        Logger.d("leo", "getFamilyNotice:" + response);
        XTResult<List<FamilyNotice>> result = null;
        if (!TextUtils.isEmpty(response)) {
            result = new Gson().fromJson(response, XTResult.class);
            JsonObject jsonObject = new JsonParser().parse(response)
                    .getAsJsonObject();
            // The FamilyNotice list is read from noticeModelList rather than from info. Without
            // that key, info keeps what the raw parse produced.
            if (jsonObject != null && jsonObject.has("noticeModelList")) {
                JsonArray jsonArray = jsonObject.get("noticeModelList")
                        .getAsJsonArray();
                Type type = new TypeToken<List<FamilyNotice>>() {
                }.getType();
                List<FamilyNotice> info = new Gson().fromJson(jsonArray, type);
                result.setInfo(info);
            }
        }
        return result;
    }

    /**
     * Same JSON-body flow as saveCalendar.
     */
    public static XTResult<Void> addTravel(String uuid, String travelName,
            String travelId, String startDate, JSONArray travelCities) {
        String partUrl = "/travelModel/addTravelModel";
        XTResult<Void> result = null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", "YOUR_API_TOKEN");
            jsonObject.put("uuid", uuid);
            jsonObject.put("name", travelName);
            jsonObject.put("travelId", travelId);
            jsonObject.put("startTime", startDate);
            // travelCities is put as a nested JSONArray, so it is serialized as an array inside
            // the body rather than as quoted text.
            jsonObject.put("travelCities", travelCities);
            StringEntity entity = new StringEntity(jsonObject.toString(),
                    "UTF-8");
            entity.setContentType("application/json; charset=utf-8");
            String response = ServiceCenter.postEntityApiV1(partUrl, entity);
            Logger.d("leo", "addTravel:" + response);
            if (!TextUtils.isEmpty(response)) {
                result = new Gson().fromJson(response, XTResult.class);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static XTResult<List<TravelPlanAbstract>> getAllTravelPlan(
            String uuid) {
        String partUrl = "/travelModel/listUserAllTravelPlan?uuid=%s&token=YOUR_API_TOKEN";
        String absUrl = String.format(partUrl, uuid);
        String response = ServiceCenter.getApiV1(absUrl);
        Logger.d("leo", "getAllTravelPlan:" + response);
        XTResult<List<TravelPlanAbstract>> result = null;
        if (!TextUtils.isEmpty(response)) {
            result = new Gson().fromJson(response, XTResult.class);
            JsonObject jsonObject = new JsonParser().parse(response)
                    .getAsJsonObject();
            // Entries under travelList are read as TravelPlanAbstract items. getAsJsonArray throws
            // if that key holds anything other than an array.
            if (jsonObject.has("travelList")) {
                JsonArray jsonArray = jsonObject.get("travelList")
                        .getAsJsonArray();
                Type type = new TypeToken<List<TravelPlanAbstract>>() {
                }.getType();
                List<TravelPlanAbstract> info = new Gson().fromJson(jsonArray,
                        type);
                result.setInfo(info);
            }
        }
        return result;
    }

    public static XTResult<TravelPlanDetail> getTravelPlanDetail(String uuid,
            String travelId) {
        String partUrl = "/travelModel/listUserOneTravelPlan?uuid=%s&travelId=%s&token=YOUR_API_TOKEN";
        // uuid and travelId fill the two placeholders in the order they appear in the query.
        String absUrl = String.format(partUrl, uuid, travelId);
        String response = ServiceCenter.getApiV1(absUrl);
        Logger.d("leo", "getTravelPlanDetail:" + response);
        XTResult<TravelPlanDetail> result = null;
        if (!TextUtils.isEmpty(response)) {
            result = new Gson().fromJson(response, XTResult.class);
            JsonObject jsonObject = new JsonParser().parse(response)
                    .getAsJsonObject();
            // travelPlan holds a single object, so a plain class literal is enough and no
            // TypeToken is needed.
            if (jsonObject.has("travelPlan")) {
                TravelPlanDetail info = new Gson().fromJson(
                        jsonObject.get("travelPlan"), TravelPlanDetail.class);
                result.setInfo(info);
            }
        }
        return result;
    }

    /**
     * Form POST identifying the plan by uuid and travelId. Only the envelope of the reply is
     * mapped.
     */
    public static XTResult<Void> deleteTravelPlan(String uuid, String travelId) {
        String partUrl = "/travelModel/removeTravelModel";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("token",
                "YOUR_API_TOKEN"));
        params.add(new BasicNameValuePair("uuid", uuid));
        params.add(new BasicNameValuePair("travelId", travelId));
        String response = ServiceCenter.postApiV1(partUrl, params);
        Logger.d("leo", "deleteTravelPlan:" + response);
        XTResult<Void> result = null;
        if (!TextUtils.isEmpty(response)) {
            result = new Gson().fromJson(response, XTResult.class);
        }
        return result;
    }

    public static XTResult<List<CustomLifeModule>> getCustomLifeModule(
            String uuid) {
        String partUrl = "/lifeMix/getLifeModelList?uuid=%s&token=YOUR_API_TOKEN";
        String absUrl = String.format(partUrl, uuid);
        String response = ServiceCenter.getApiV1(absUrl);
        Logger.d("leo", "getCustomLifeModule:" + response);
        XTResult<List<CustomLifeModule>> result = null;
        if (!TextUtils.isEmpty(response)) {
            result = new Gson().fromJson(response, XTResult.class);
            JsonObject jsonObject = new JsonParser().parse(response)
                    .getAsJsonObject();
            // The info element is handed to Gson without an explicit array check. If info is not
            // an array, Gson throws while building the CustomLifeModule list.
            if (jsonObject.has("info")) {
                Type type = new TypeToken<List<CustomLifeModule>>() {
                }.getType();
                List<CustomLifeModule> info = new Gson().fromJson(
                        jsonObject.get("info"), type);
                result.setInfo(info);
            }
        }
        return result;
    }
    /**
     * Looked up by orderId alone, with no uuid. The info object is mapped onto a single
     * FamilyAssistant.
     */
    public static XTResult<FamilyAssistant> getFamilyAssistant(String orderId) {
        String partUrl = "/lifeMix/getRemindDetail?orderId=%s&token=YOUR_API_TOKEN";
        String absUrl = String.format(partUrl, orderId);
        String response = ServiceCenter.getApiV1(absUrl);
        Logger.d("leo", "getFamilyNotice:" + response);
        XTResult<FamilyAssistant> result = null;
        if (!TextUtils.isEmpty(response)) {
            result = new Gson().fromJson(response, XTResult.class);
            JsonObject jsonObject = new JsonParser().parse(response)
                    .getAsJsonObject();
            if (jsonObject.has("info")) {
                FamilyAssistant info = new Gson().fromJson(
                        jsonObject.get("info"), FamilyAssistant.class);
                result.setInfo(info);
            }
        }
        return result;
    }
    
    /**
     * isRain is formatted into the query as the text given. The info object is parsed as one
     * WeatherCalendar, the same type getWeatherCalendar returns in a list.
     */
    public static XTResult<WeatherCalendar> getAssistantDetail(String orderId,String isRain){
        String partUrl = "/lifeMix/getSecretaryDetail?orderId=%s&isRain=%s&token=YOUR_API_TOKEN";
        String absUrl = String.format(partUrl, orderId,isRain);
        String response = ServiceCenter.getApiV1(absUrl);
        Logger.d("leo", "getAssistantDetail:" + response);
        XTResult<WeatherCalendar> result = null;
        if (!TextUtils.isEmpty(response)) {
            result = new Gson().fromJson(response, XTResult.class);
            JsonObject jsonObject = new JsonParser().parse(response)
                    .getAsJsonObject();
            if (jsonObject.has("info")) {
                WeatherCalendar info = new Gson().fromJson(
                        jsonObject.get("info"), WeatherCalendar.class);
                result.setInfo(info);
            }
        }
        return result;
    }
}
