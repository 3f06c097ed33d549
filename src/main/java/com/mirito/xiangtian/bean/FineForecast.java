/*
 * One time step of a fine-grained forecast: forecast time, precipitation, temperature and weather
 * code, all held as unparsed strings with plain accessors.
 */
package com.mirito.xiangtian.bean;

public class FineForecast {

    /**预报时间*/
    private String FORECAST_TIME;
    /**降水强度*/
    private String PRECIPITATION;
    /**温度*/
    private String TEMPERATURE;
    /**天气代码*/
    private String VC2_CURRENT_METEO_CODE;
    
    public String getFORECAST_TIME() {
        return FORECAST_TIME;
    }
    /**
     * The parameter differs from the field only in the case of its first letter, so the bare field
     * name assigns the field without needing this.
     */
    public void setFORECAST_TIME(String fORECAST_TIME) {
        FORECAST_TIME = fORECAST_TIME;
    }
    public String getPRECIPITATION() {
        return PRECIPITATION;
    }
    public void setPRECIPITATION(String pRECIPITATION) {
        PRECIPITATION = pRECIPITATION;
    }
    public String getTEMPERATURE() {
        return TEMPERATURE;
    }
    public void setTEMPERATURE(String tEMPERATURE) {
        TEMPERATURE = tEMPERATURE;
    }
    public String getVC2_CURRENT_METEO_CODE() {
        return VC2_CURRENT_METEO_CODE;
    }
    public void setVC2_CURRENT_METEO_CODE(String vC2_CURRENT_METEO_CODE) {
        VC2_CURRENT_METEO_CODE = vC2_CURRENT_METEO_CODE;
    }
    
}
