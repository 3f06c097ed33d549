/*
 * Plain string holder for an order record: order date and location, creation time, city code, and
 * a person's name, contact info and weixinNumber. It has only getters and setters, with no
 * parsing, validation or defaults, so every field stays null until it is set.
 */
package com.mirito.xiangtian.bean;

public class FamilyAssistant {

    /**
     * Dates and times here, like createAt, are unparsed strings; callers own their format.
     */
    private String orderdate;

    private String orderLocation;

    private String createAt;

    private String cityCode;

    private String personName;

    private String objectContactInfo;

    private String weixinNumber;

    public String getOrderdate() {
        return orderdate;
    }

    public void setOrderdate(String orderdate) {
        this.orderdate = orderdate;
    }

    public String getOrderLocation() {
        return orderLocation;
    }

    public void setOrderLocation(String orderLocation) {
        this.orderLocation = orderLocation;
    }

    public String getCreateAt() {
        return createAt;
    }

    public void setCreateAt(String createAt) {
        this.createAt = createAt;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getObjectContactInfo() {
        return objectContactInfo;
    }

    public void setObjectContactInfo(String objectContactInfo) {
        this.objectContactInfo = objectContactInfo;
    }

    public String getWeixinNumber() {
        return weixinNumber;
    }

    public void setWeixinNumber(String weixinNumber) {
        this.weixinNumber = weixinNumber;
    }

}
