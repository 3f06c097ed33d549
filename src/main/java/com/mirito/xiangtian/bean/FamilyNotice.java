/*
 * String-only holder for a notice entry: its id, a person's name, city code and name, a detail
 * URL, a weather description and a background resource value. It has getters and setters only and
 * no logic, so any field can be null.
 */
package com.mirito.xiangtian.bean;

public class FamilyNotice {

    private String noticeId;

    private String personName;

    private String cityCode;

    private String cityName;

    /**
     * Named with an underscore like CustomLifeModule's detail_url, unlike the camel-case fields
     * beside it; its accessors keep the same spelling.
     */
    private String detail_url;

    private String weatherDesc;

    /**
     * Stored as a String, not an int resource id; nothing here resolves it.
     */
    private String bgResource;

    public String getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getDetail_url() {
        return detail_url;
    }

    public void setDetail_url(String detail_url) {
        this.detail_url = detail_url;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public void setWeatherDesc(String weatherDesc) {
        this.weatherDesc = weatherDesc;
    }

    public String getBgResource() {
        return bgResource;
    }

    public void setBgResource(String bgResource) {
        this.bgResource = bgResource;
    }

}
