package com.mirito.xiangtian.bean;

import java.util.List;

/**
 * Groups one set of weather results: current forecast, warning, air-quality list, live
 * observation, feeling temperature and forecast comparison. It only stores and returns these
 * objects and creates none by default, so each getter returns null until its setter runs, and
 * callers must check before use.
 */
public class MultiWeather {

    /** 当前预报 */
    private Forecast             forecast;

    /** 预警 */
    private WarningInfo          warning;

    /** 空气质量 */
    private List<AirQuality>     airQuality;

    /** 实况 */
    private RealState            realState;
    
    /**体感温度*/
    private FeelingTemperature   feelingTemperature;

    /** 预报对比 */
    private ForecastContrast forecastContrast;

    public FeelingTemperature getFeelingTemperature() {
        return feelingTemperature;
    }
    public void setFeelingTemperature(FeelingTemperature feelingTemperature) {
        this.feelingTemperature = feelingTemperature;
    }
    public ForecastContrast getForecastContrast() {
        return forecastContrast;
    }
    public void setForecastContrast(ForecastContrast forecastContrast) {
        this.forecastContrast = forecastContrast;
    }
    /**
     * Returns the same list that was set, not a copy, so changes made through either reference
     * show in the other.
     */
    public List<AirQuality> getAirQuality() {
        return airQuality;
    }
    public void setAirQuality(List<AirQuality> airQuality) {
        this.airQuality = airQuality;
    }
    public Forecast getForecast() {
        return forecast;
    }
    public void setForecast(Forecast forecast) {
        this.forecast = forecast;
    }

    public RealState getRealState() {
        return realState;
    }

    public void setRealState(RealState realState) {
        this.realState = realState;
    }

    public WarningInfo getWarning() {
        return warning;
    }

    public void setWarning(WarningInfo warning) {
        this.warning = warning;
    }

}
