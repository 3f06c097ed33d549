/*
 * Live weather observation for one city, made up mostly of raw N_-prefixed string readings with
 * getters and setters. Three methods derive display values. getFormattedCreateTime reformats
 * createTime into an hour-minute update label, getFormattedTempNow builds a Spannable of N_T with
 * mixed text sizes, and getWeatherDesc turns the weather code into text through WeatherUtils. No
 * reading is parsed or checked when it is set, so these methods see exactly what was stored.
 */
package com.mirito.xiangtian.bean;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;

import com.mirito.xiangtian.util.WeatherUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 实体对象
 *
 */
public class RealState {
    /**城市名称*/
    private String city;
    /**城市代码*/
    private String cityCode;
    /**数据创建时间*/
    private String createTime;
    /**气压*/
    private String N_P;
    /**当前温度*/
    private String N_T;
    /**今日最高气温*/
    private String N_MAXT;
    /**今日最低气温*/
    private String N_MINT;
    /**相对湿度*/
    private String N_U;
    /**最高相对湿度*/
    private String N_MAXU;
    /**最低相对湿度*/
    private String N_MINU;
    /**水汽压*/
    private String N_VP;
    /**降水量*/
    private String N_HOURR;
    /**蒸发量*/
    private String N_EVAPORATION;
    /*10分钟平均风向*/
    private String N_WD10DD;
    /*10分钟平均风速*/
    private String N_WD10DF;
    /*现有天气*/
    private String N_EP;
    /*实际气温*/
    private String N_EPHMAX;
    /**实际气温*/
    private String N_EPHMIN;
    /**最小能见度*/
    private String N_VV1HMIN;
    /**总云量*/
    private String N_TOTAL_CLOUD_COVERAGE;
    /**天气代码*/
    private String VC2_CURRENT_METEO_CODE;
    /**雪量*/
    private String N_SNOW_AMNT;
    
    public String getCity() {
        return city;
    }
    public void setCity(String city) {
        this.city = city;
    }
    public String getCityCode() {
        return cityCode;
    }
    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }
    
    
    /**
     * Returns the raw timestamp; getFormattedCreateTime expects it in the form yyyy-MM-dd
     * HH:mm:ss.
     */
    public String getCreateTime() {
        return createTime;
    }
    
    /**
     * Parses createTime with the full pattern and keeps only hour and minute, adding the update
     * suffix; e.g. a value ending in 08:05:30 becomes 08:05更新. Null or empty input, or text that
     * fails to parse, returns an empty string, and the parse error is only printed. Both
     * formatters are built on each call, so no SimpleDateFormat is shared between threads.
     */
    public String getFormattedCreateTime() {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        SimpleDateFormat targetSdf = new SimpleDateFormat("HH:mm", Locale.CHINA); 
    	if (!TextUtils.isEmpty(getCreateTime())) {
			try {
				long timelastUpdate = sdf.parse(getCreateTime()).getTime();
    			return targetSdf.format(timelastUpdate)+"更新";
			} catch (ParseException e) {
				e.printStackTrace();
			}
    	}
    	return "";
    }
    
    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
    public String getN_P() {
        return N_P;
    }
    public void setN_P(String n_P) {
        N_P = n_P;
    }
    public String getN_T() {
        return N_T;
    }
	/**
	 * Splits N_T at its first dot. The integer part and the trailing degree sign get 75 dip, and
	 * the dot with its decimals gets 50 dip (AbsoluteSizeSpan with dip true). N_T must be non-null
	 * and contain a dot. Example: "23.5" gives length1 2 and length2 1, so "23.5°" gets [0,2) at
	 * 75, [2,4) ".5" at 50 and [4,5) "°" at 75.
	 */
	public Spannable getFormattedTempNow() {
        String tempNowStr = getN_T();

        // Index of the dot, which is also the length of the integer part, e.g. 1 for "9.0".
        int length1 = tempNowStr.indexOf(".");
        int length2 = tempNowStr.length() - 1 - length1; // 减去一位小数点

        String mCurrentTemperature = "" + tempNowStr + "°";

        Spannable wordtoSpan = new SpannableString(mCurrentTemperature);
        wordtoSpan.setSpan(new AbsoluteSizeSpan(75, true), 0, length1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Covers the dot plus length2 decimal digits and ends right before the appended degree
        // sign.
        wordtoSpan.setSpan(new AbsoluteSizeSpan(50, true), length1, length1
                + length2 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Runs from just after the last decimal digit to the end of the string, which is only the
        // degree sign.
        wordtoSpan.setSpan(
                new AbsoluteSizeSpan(75, true),
                length1 + length2 + 1,
                mCurrentTemperature.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return wordtoSpan;
    }
	public void setN_T(String n_T) {
        N_T = n_T;
    }
    public String getN_MAXT() {
        return N_MAXT;
    }
    public void setN_MAXT(String n_MAXT) {
        N_MAXT = n_MAXT;
    }
    public String getN_MINT() {
        return N_MINT;
    }
    public void setN_MINT(String n_MINT) {
        N_MINT = n_MINT;
    }
    public String getN_U() {
        return N_U;
    }
    public void setN_U(String n_U) {
        N_U = n_U;
    }
    public String getN_MAXU() {
        return N_MAXU;
    }
    public void setN_MAXU(String n_MAXU) {
        N_MAXU = n_MAXU;
    }
    public String getN_MINU() {
        return N_MINU;
    }
    public void setN_MINU(String n_MINU) {
        N_MINU = n_MINU;
    }
    public String getN_VP() {
        return N_VP;
    }
    public void setN_VP(String n_VP) {
        N_VP = n_VP;
    }
    public String getN_HOURR() {
        return N_HOURR;
    }
    public void setN_HOURR(String n_HOURR) {
        N_HOURR = n_HOURR;
    }
    public String getN_EVAPORATION() {
        return N_EVAPORATION;
    }
    public void setN_EVAPORATION(String n_EVAPORATION) {
        N_EVAPORATION = n_EVAPORATION;
    }
    public String getN_WD10DD() {
        return N_WD10DD;
    }
    public void setN_WD10DD(String n_WD10DD) {
        N_WD10DD = n_WD10DD;
    }
    public String getN_WD10DF() {
        return N_WD10DF;
    }
    public void setN_WD10DF(String n_WD10DF) {
        N_WD10DF = n_WD10DF;
    }
    public String getN_EP() {
        return N_EP;
    }
    public void setN_EP(String n_EP) {
        N_EP = n_EP;
    }
    public String getN_EPHMAX() {
        return N_EPHMAX;
    }
    public void setN_EPHMAX(String n_EPHMAX) {
        N_EPHMAX = n_EPHMAX;
    }
    public String getN_EPHMIN() {
        return N_EPHMIN;
    }
    public void setN_EPHMIN(String n_EPHMIN) {
        N_EPHMIN = n_EPHMIN;
    }
    public String getN_VV1HMIN() {
        return N_VV1HMIN;
    }
    public void setN_VV1HMIN(String n_VV1HMIN) {
        N_VV1HMIN = n_VV1HMIN;
    }
    public String getN_TOTAL_CLOUD_COVERAGE() {
        return N_TOTAL_CLOUD_COVERAGE;
    }
    public void setN_TOTAL_CLOUD_COVERAGE(String n_TOTAL_CLOUD_COVERAGE) {
        N_TOTAL_CLOUD_COVERAGE = n_TOTAL_CLOUD_COVERAGE;
    }
    public String getVC2_CURRENT_METEO_CODE() {
        return VC2_CURRENT_METEO_CODE;
    }
    public void setVC2_CURRENT_METEO_CODE(String vC2_CURRENT_METEO_CODE) {
        VC2_CURRENT_METEO_CODE = vC2_CURRENT_METEO_CODE;
    }
    public String getN_SNOW_AMNT() {
        return N_SNOW_AMNT;
    }
    public void setN_SNOW_AMNT(String n_SNOW_AMNT) {
        N_SNOW_AMNT = n_SNOW_AMNT;
    }

    /**
     * Returns WeatherUtils' description of VC2_CURRENT_METEO_CODE, or an empty string when the
     * code is null or empty, so this method never passes an empty code to the helper.
     */
    public String getWeatherDesc() {
        return !TextUtils.isEmpty(getVC2_CURRENT_METEO_CODE()) ? WeatherUtils
                .getWeatherDescription(getVC2_CURRENT_METEO_CODE()) : "";
    }
}
