/*
 * Wraps three push-related server calls: binding a device registration id and alias to a user,
 * unbinding it, and reading a user's tag set. Each method fills a query path that ends with the
 * shared token pair and sends it as a GET through ServiceCenter.getApiV1. It returns null when the
 * reply is empty, and otherwise a result parsed with Gson.
 */
package com.mirito.xiangtian.service;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ixnelio.framework.log.Logger;
import com.mirito.xiangtian.bean.XTResult;

import java.lang.reflect.Type;
import java.util.Set;

public class PushServiceCenter {


    /**
     * 绑定用户注册id和别名
     * 
     * @param uuid 用户id
     * @param registration_id 注册id
     * @param alias 别名
     * @param phone 手机号
     */
    public static XTResult<Void> bindRegistrationId(String uuid,
            String registration_id, String alias, String phone) {
        // The token pair is appended before formatting, so it is part of the format string. The
        // four %s slots are then filled in order with uuid, registration_id, alias and phone, and
        // each value is inserted into the query exactly as given.
        final String partUrl = "/pushMessages/bindUserRegistrationIds?uuid=%s&registration_id=%s&alias=%s&phone=%s&"
                + ServiceCenter.TOKEN;
        final String absUrl = String.format(partUrl, uuid, registration_id,
                alias, phone);
        final String response = ServiceCenter.getApiV1(absUrl);
        Logger.d("leo", "bindRegistrationId:" + registration_id);
        // Stays null when the server sends nothing back, so callers must check for null before
        // reading the result.
        XTResult<Void> result = null;
        if (!TextUtils.isEmpty(response)) {
            result = new Gson().fromJson(response, XTResult.class);
        }
        return result;
    }


    /**
     * 解除绑定用户注册id
     */
    public static XTResult<Void> unBindRegistrationId(String uuid,
            String registration_id) {
        // Same request shape as binding, but with only uuid and registration_id. The reply is read
        // only as far as the top-level result.
        final String partUrl = "/pushMessages/unBindUserRegistrationIds?uuid=%s&registration_id=%s&"
                + ServiceCenter.TOKEN;
        final String absUrl = String.format(partUrl, uuid, registration_id);
        final String response = ServiceCenter.getApiV1(absUrl);
        Logger.d("leo", "unBindRegistrationId:" + registration_id);
        XTResult<Void> result = null;
        if (!TextUtils.isEmpty(response)) {
            result = new Gson().fromJson(response, XTResult.class);
        }
        return result;
    }

    /**
     * 获取用户的标签集合
     * @param uuid 用户id
     * @return 标签集合
     */
    public static XTResult<Set<String>> getJPushTag(String uuid) {
        final String partUrl = "/tag/getTagsOfUser?uuid=%s&"
                + ServiceCenter.TOKEN;
        final String absUrl = String.format(partUrl, uuid);
        final String response = ServiceCenter.getApiV1(absUrl);
        Logger.d("leo", "getJPushTag:" + response);
        XTResult<Set<String>> result = null;
        if (!TextUtils.isEmpty(response)) {

            // Parsing against the raw XTResult class gives Gson no element type for the payload.
            // The tags are therefore read again below from the "data" array with a concrete
            // Set<String> type.
            result = new Gson().fromJson(response, XTResult.class);
            
            JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject();
            // Without a "data" key, the top-level result is returned and setInfo is never called.
            // A data array of ["a","a","b"] yields a set of two tags, because the Set drops the
            // duplicate.
            if (jsonObject.has("data")) {
                JsonArray jsonArray = jsonObject.get("data").getAsJsonArray();
                Type type = new TypeToken<Set<String>>() {
                }.getType();
                Set<String> info = new Gson().fromJson(jsonArray, type);
                result.setInfo(info);
            } 
        }
        return result;
    }

}
