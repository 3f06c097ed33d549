/*
 * Weather record made of string fields, with getters and setters. Instances sort by their date
 * string, so a list of them can be ordered with Collections.sort and no separate comparator.
 */
package com.mirito.xiangtian.bean;

public class WeatherInfo implements Comparable<WeatherInfo> {
    /**
     * This class sets no units or formats; each value is kept exactly as set, and each field is
     * null until set.
     */
    private String N_HOURR;
    private String N_MAXT;
    private String N_MAXU;
    private String N_MINT;
    private String N_MINU;
    private String N_P;
    private String N_T;
    private String N_TOTAL_CLOUD_COVERAGE;
    private String N_TOTAL_CLOUD_LOWRAGE;
    private String N_U;
    private String N_VV1HMIN;
    private String N_WD10DD;
    private String N_WD10DF;
    private String VC2_CURRENT_METEO_CODE;
    private String VC2_12CURRENT_METEO_CODE;
    /**
     * The only field used for ordering in compareTo.
     */
    private String date;

    /**
     * 返回降水量，可能为null
     */
    public String getN_HOURR() {
        return N_HOURR;
    }

    public void setN_HOURR(String n_HOURR) {
        N_HOURR = n_HOURR;
    }

    public String getN_MAXT() {
        return N_MAXT;
    }

    public void setN_MAXT(String n_MAXT) {
        N_MAXT = n_MAXT;
    }

    public String getN_MAXU() {
        return N_MAXU;
    }

    public void setN_MAXU(String n_MAXU) {
        N_MAXU = n_MAXU;
    }

    public String getN_MINT() {
        return N_MINT;
    }

    public void setN_MINT(String n_MINT) {
        N_MINT = n_MINT;
    }

    public String getN_MINU() {
        return N_MINU;
    }

    public void setN_MINU(String n_MINU) {
        N_MINU = n_MINU;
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

    public void setN_T(String n_T) {
        N_T = n_T;
    }

    public String getN_TOTAL_CLOUD_COVERAGE() {
        return N_TOTAL_CLOUD_COVERAGE;
    }

    public void setN_TOTAL_CLOUD_COVERAGE(String n_TOTAL_CLOUD_COVERAGE) {
        N_TOTAL_CLOUD_COVERAGE = n_TOTAL_CLOUD_COVERAGE;
    }

    public String getN_TOTAL_CLOUD_LOWRAGE() {
        return N_TOTAL_CLOUD_LOWRAGE;
    }

    public void setN_TOTAL_CLOUD_LOWRAGE(String n_TOTAL_CLOUD_LOWRAGE) {
        N_TOTAL_CLOUD_LOWRAGE = n_TOTAL_CLOUD_LOWRAGE;
    }

    public String getN_U() {
        return N_U;
    }

    public void setN_U(String n_U) {
        N_U = n_U;
    }

    public String getN_VV1HMIN() {
        return N_VV1HMIN;
    }

    public void setN_VV1HMIN(String n_VV1HMIN) {
        N_VV1HMIN = n_VV1HMIN;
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

    public String getVC2_CURRENT_METEO_CODE() {
        return VC2_CURRENT_METEO_CODE;
    }

    public void setVC2_CURRENT_METEO_CODE(String vC2_CURRENT_METEO_CODE) {
        VC2_CURRENT_METEO_CODE = vC2_CURRENT_METEO_CODE;
    }

    public String getVC2_12CURRENT_METEO_CODE() {
        return VC2_12CURRENT_METEO_CODE;
    }

    public void setVC2_12CURRENT_METEO_CODE(String vC2_12CURRENT_METEO_CODE) {
        VC2_12CURRENT_METEO_CODE = vC2_12CURRENT_METEO_CODE;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

	/**
	 * Compares the date strings character by character, so the order is chronological only when
	 * every date has the same fixed, zero-padded layout: "9" sorts after "10". A null date on
	 * either side, or a null argument, throws NullPointerException. Equal dates return 0, and
	 * since Collections.sort is stable, such entries keep their input order.
	 */
	@Override
	public int compareTo(WeatherInfo weather) {
		return getDate().compareTo(weather.getDate());
	}
}
