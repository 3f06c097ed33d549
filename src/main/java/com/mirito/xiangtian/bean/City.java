/*
 * Serializable, cloneable city record holding a code, names, district names and location-lookup
 * details, with plain getters and setters. Instances sort by only the first letter of cityNameEn,
 * so a list sorted with it is grouped by initial, and the order inside each group is left to the
 * sort's stability.
 */
package com.mirito.xiangtian.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class City implements Comparable<City>, Serializable, Cloneable {

    private static final long serialVersionUID = 7201921866711087403L;
    /**城市唯一代码*/
    private String            cityCode;
    /**城市英文简写*/
    private String            cityNameEn;
    /**名称*/
    private String            cityName;
    /**名称全称*/
    private String            cityFullName;
    private String            districtNameEn;
    private String            districtNameCn;
    /**是否为定位城市*/
    private boolean           isLocCity;
    /**定位得到的地址*/
    private String            locAddress;

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getCityNameEn() {
        return cityNameEn;
    }

    public void setCityNameEn(String cityNameEn) {
        this.cityNameEn = cityNameEn;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getCityFullName() {
        return cityFullName;
    }

    public void setCityFullName(String cityFullName) {
        this.cityFullName = cityFullName;
    }

    public String getDistrictNameEn() {
        return districtNameEn;
    }

    public void setDistrictNameEn(String districtNameEn) {
        this.districtNameEn = districtNameEn;
    }

    public String getDistrictNameCn() {
        return districtNameCn;
    }

    public void setDistrictNameCn(String districtNameCn) {
        this.districtNameCn = districtNameCn;
    }

    public boolean isLocCity() {
        return isLocCity;
    }

    public void setLocCity(boolean isLocCity) {
        this.isLocCity = isLocCity;
    }

    public String getLocAddress() {
        return locAddress;
    }

    public void setLocAddress(String locAddress) {
        this.locAddress = locAddress;
    }

    /**
     * Compares only the first character of each cityNameEn, case-sensitively, and treats the two
     * cities as equal when either name is null or empty. Example: "shanghai" against "beijing"
     * gives 's' minus 'b' = 17, so Shanghai sorts after; "beijing" against "baoding" gives 0.
     */
    @Override
    public int compareTo(City another) {
        String thisCityEn = this.getCityNameEn();
        String otherCityEn = another.getCityNameEn();
        // 排序取一个（默认按照拼音）字符进行比较
        if(TextUtils.isEmpty(thisCityEn) || TextUtils.isEmpty(otherCityEn)){
            return 0;
        }
        return thisCityEn.substring(0, 1).compareTo(otherCityEn.substring(0, 1));
    }

    /**
     * Shallow field copy through Object.clone, made public; because the class implements
     * Cloneable, the declared exception is not raised for this class itself.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
