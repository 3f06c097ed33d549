/*
 * Serializable record for one custom-life module entry, carrying its type code, order city and
 * code, dates, detail URL, order id and status, weather text and reminder kind. The int constants
 * are the values stored in life_type, and getModuleType maps them to display names. The string
 * constants are the values of riliType, and isRain turns that field into a 1/0 flag. All other
 * members are plain getters and setters with no validation.
 */
package com.mirito.xiangtian.bean;

import java.io.Serializable;

/**
 * 定制生活模块
 *
 */

public class CustomLifeModule implements Serializable {

    private static final long serialVersionUID = -5062905346704771255L;

    /**
     * 订单类型1:气象预警 2:旅行预订 3:家人消息 4:兴趣爱好
     */
    private int               life_type;

    /** 订单城市名称 */
    private String            order_city;

    /** 城市编码 */
    private String            cityCode;

    /**
     * Order date kept as a raw string; nothing here parses or checks its format.
     */
    private String            orderdate;

    /** 当前的公历日期 */
    private String            date;
    /** 星期几 */
    private String            weekday;

    /**
     * 用于生活模块的时间距离显示 1天内，显示x小时前 1天后10天内，距离x天 10天后大于10天，显示监测到时间
     */
    private String            time_distance;

    /** 相关数据的详情url */
    private String            detail_url;
    /** 订单 id */
    private int               order_id;

    /** 订单状态描述 */
    private String            order_desc;

    /** 天气描述字段 */
    private String            weather;

    private String            model_id;

    /**
     * 提醒模块类型 weather_notice：天气提醒 calendar:日历提醒
     */
    private String            riliType;

    /**
     * Codes for life_type; they match the 1 to 4 list in the life_type comment and are the cases
     * getModuleType switches on.
     */
    public static final int   MODULE_TYPE_ASSISTANT = 1;
    public static final int   MODULE_TYPE_TRAVEL    = 2;
    public static final int   MODULE_TYPE_FAMILY    = 3;
    public static final int   MODULE_TYPE_INTEREST  = 4;

    /**
     * Values expected in riliType; only ASSISTANT_TYPE_WEATHER is tested, in isRain.
     */
    public static final String ASSISTANT_TYPE_WEATHER  = "weather_notice";
    public static final String ASSISTANT_TYPE_CALENDAR = "calendar";

    /**
     * Display names returned by getModuleType, one for each MODULE_TYPE_ code.
     */
    public static final String MODULE_NAME_ASSISTANT = "天气小秘书";
    public static final String MODULE_NAME_TRAVEL = "旅行行程";
    public static final String MODULE_NAME_FAMILY = "亲情小秘书";
    public static final String MODULE_NAME_INTEREST = "兴趣爱好";
    
    /**
     * Maps a life_type code to its display name, e.g. 2 gives MODULE_NAME_TRAVEL. Any code outside
     * 1 to 4, including the 0 of an unset life_type, gives an empty string rather than null.
     */
    public static String getModuleType(int typeCode) {
        String type = "";
        switch (typeCode) {

            case MODULE_TYPE_ASSISTANT: // 气象预警
                type = MODULE_NAME_ASSISTANT;
                break;
            case MODULE_TYPE_TRAVEL: // 旅行预定
                type = MODULE_NAME_TRAVEL;
                break;
            case MODULE_TYPE_FAMILY: // 亲人消息
                type = MODULE_NAME_FAMILY;
                break;
            case MODULE_TYPE_INTEREST: // 兴趣爱好
                type = MODULE_NAME_INTEREST;
                break;
            default:
                break;
        }

        return type;
    }

    public int getLife_type() {
        return life_type;
    }

    public void setLife_type(int life_type) {
        this.life_type = life_type;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getOrder_city() {
        return order_city;
    }

    public void setOrder_city(String order_city) {
        this.order_city = order_city;
    }

    public String getOrderdate() {
        return orderdate;
    }

    public void setOrderdate(String orderdate) {
        this.orderdate = orderdate;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getWeekday() {
        return weekday;
    }

    public void setWeekday(String weekday) {
        this.weekday = weekday;
    }

    public String getTime_distance() {
        return time_distance;
    }

    public void setTime_distance(String time_distance) {
        this.time_distance = time_distance;
    }

    public String getDetail_url() {
        return detail_url;
    }

    public void setDetail_url(String detail_url) {
        this.detail_url = detail_url;
    }

    public int getOrder_id() {
        return order_id;
    }

    public void setOrder_id(int order_id) {
        this.order_id = order_id;
    }

    public String getOrder_desc() {
        return order_desc;
    }

    public void setOrder_desc(String order_desc) {
        this.order_desc = order_desc;
    }

    public String getModel_id() {
        return model_id;
    }

    public void setModel_id(String model_id) {
        this.model_id = model_id;
    }

    public String getWeather() {
        return weather;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    public String getRiliType() {
        return riliType;
    }

    public void setRiliType(String riliType) {
        this.riliType = riliType;
    }

    /**
     * Returns 1 when riliType equals "weather_notice" and 0 otherwise. That includes a null
     * riliType, since equals is called on the constant. The result is an int flag, not a boolean.
     */
    public int isRain() {
        if (ASSISTANT_TYPE_WEATHER.equals(riliType)) {
            return 1;
        }
        return 0;
    }

}
