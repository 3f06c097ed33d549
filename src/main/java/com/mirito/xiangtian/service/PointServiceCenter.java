/*
 * Calls the points and prize endpoints: a paged prize list, one prize's detail, exchanging a
 * prize, and a paged list of the user's own prizes. Each static method builds its request and
 * sends it through ServiceCenter. It maps the reply onto a raw XTResult, then re-reads the payload
 * from list or info with a typed Gson call. A null or empty reply gives null.
 */
package com.mirito.xiangtian.service;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ixnelio.framework.log.Logger;
import com.mirito.xiangtian.bean.MyPrizeDetail;
import com.mirito.xiangtian.bean.PrizeAbstract;
import com.mirito.xiangtian.bean.PrizeDetail;
import com.mirito.xiangtian.bean.XTResult;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PointServiceCenter {

    /** 获取奖品列表 */
    public static XTResult<List<PrizeAbstract>> getPrizeList(int page) {
        // page is an int but formatted with %s, which prints its decimal text, so page 2 becomes
        // page=2 in the query.
        String partUrl = "/prizes/list?page=%s&token=YOUR_API_TOKEN";
        String absUrl = String.format(partUrl, page);
        String response = ServiceCenter.getApiV1(absUrl);
        Logger.d("leo", "getPrizeList:" + response);
        XTResult<List<PrizeAbstract>> result = null;
        if (!TextUtils.isEmpty(response)) {
            // The raw class literal fills only the envelope reliably. The typed PrizeAbstract list
            // replaces info when the list key exists.
            result = new Gson().fromJson(response, XTResult.class);
            JsonObject jsonObject = new JsonParser().parse(response)
                    .getAsJsonObject();
            // Prize lists sit under list rather than info. Without that key, info is left as the
            // raw parse set it.
            if (jsonObject.has("list")) {
                Type type = new TypeToken<List<PrizeAbstract>>() {
                }.getType();
                JsonArray jsonArray = jsonObject.get("list").getAsJsonArray();
                List<PrizeAbstract> info = new Gson().fromJson(jsonArray, type);
                result.setInfo(info);
            }
        }
        return result;
    }

    /** 根据奖品id获取奖品详情 */
    public static XTResult<PrizeDetail> getPrizeDetail(int prizeId) {
        String partUrl = "/prizes/detail?id=%s&token=YOUR_API_TOKEN";
        String absUrl = String.format(partUrl, prizeId);
        String response = ServiceCenter.getApiV1(absUrl);
        Logger.d("leo", "getPrizeDetail:" + response);
        XTResult<PrizeDetail> result = null;
        if (!TextUtils.isEmpty(response)) {
            result = new Gson().fromJson(response, XTResult.class);
            JsonObject jsonObject = new JsonParser().parse(response)
                    .getAsJsonObject();
            // getAsJsonObject throws unless info is a JSON object, so an array or a JSON null
            // there raises an exception instead of returning a result.
            if (jsonObject.has("info")) {
                JsonObject subObject = jsonObject.get("info")
                        .getAsJsonObject();
                PrizeDetail info = new Gson()
                        .fromJson(subObject, PrizeDetail.class);
                result.setInfo(info);
            }
        }
        return result;
    }

    /** 兑换奖品 */
    public static XTResult<Void> exchangePrize(String uuid, String prizeId,
            String selectCount) {
        String partUrl = "/userPrizes/createUserPrize";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("token",
                "YOUR_API_TOKEN"));
        params.add(new BasicNameValuePair("uuid", uuid));
        params.add(new BasicNameValuePair("prizeId", prizeId));
        params.add(new BasicNameValuePair("selectCount", selectCount));
        String response = ServiceCenter.postApiV1(partUrl, params);
        Logger.d("leo", "exchangePrize:" + response);
        XTResult<Void> result = null;
        if (!TextUtils.isEmpty(response)) {
            result = new Gson().fromJson(response, XTResult.class);
        }
        return result;
    }

    /** 我的奖品列表 */
    public static XTResult<List<MyPrizeDetail>> getMyPrizeList(String uuid,
            int page, int status) {
        // Arguments fill the placeholders in the order uuid, page, status. Both ints print as
        // plain decimals, so page 1 with status 0 gives page=1&status=0.
        String partUrl = "/userPrizes/getUserPrizeList?uuid=%s&page=%s&status=%s&token=YOUR_API_TOKEN";
        String absUrl = String.format(partUrl, uuid, page, status);
        String response = ServiceCenter.getApiV1(absUrl);
        Logger.d("leo", "getUserPrizeList:" + response);
        XTResult<List<MyPrizeDetail>> result = null;
        if (!TextUtils.isEmpty(response)) {
            result = new Gson().fromJson(response, XTResult.class);
            JsonObject jsonObject = new JsonParser().parse(response)
                    .getAsJsonObject();
            // The user's prizes are also read from list and typed as MyPrizeDetail. A non-array
            // value there makes getAsJsonArray throw.
            if (jsonObject.has("list")) {
                JsonArray jsonArray = jsonObject.get("list").getAsJsonArray();
                Type type = new TypeToken<List<MyPrizeDetail>>() {
                }.getType();
                List<MyPrizeDetail> info = new Gson()
                        .fromJson(jsonArray, type);
                result.setInfo(info);
            }
        }
        return result;
    }

}
