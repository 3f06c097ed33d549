/*
 * Utility methods that turn raw weather values into display values: wind bearings into compass
 * labels, wind speeds in m/s into force-scale labels and a 0–1 fraction, and temperatures into
 * colours from a lazily built table. Weather codes and warning types are looked up in JSON mapping
 * files read from the app's assets, and the lookup is repeated on every call. Forecast lists are
 * searched for the entry matching a date. Timestamps are reformatted through three shared static
 * SimpleDateFormat instances, each used with the same pattern on every call.
 */
package com.mirito.xiangtian.util;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.ixnelio.framework.log.Logger;
import com.mirito.xiangtian.MyApplication;
import com.mirito.xiangtian.bean.WeatherInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherUtils {

    /**
     * Parser for full timestamps with seconds; getFormattedUpdateTime parses its input with it.
     */
    private static SimpleDateFormat mSourceSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    /**
     * Parser for hour-precision timestamps; getAQIFormattedUpdateTime parses its input with it, so
     * the minutes come out as 00.
     */
    private static SimpleDateFormat mAQISdf = new SimpleDateFormat("yyyy-MM-dd HH", Locale.CHINA);
    /**
     * Shared output pattern (month/day hour:minute) for both update-time formatters.
     */
    private static SimpleDateFormat mUpdateTimeSdf = new SimpleDateFormat("MM/dd HH:mm", Locale.CHINA);
    
    /**
     * Maps a bearing in degrees to one of sixteen compass labels by testing the ranges in order,
     * so the first matching branch wins. North covers both ends of the circle, 0–11.25 and
     * 348.76–360. Any value that matches no range, such as a negative bearing or one above 360,
     * keeps the default label.
     */
    public static String getWindDirection(float windDirection){
        
        String direction = "无风";
        
        if((windDirection >= 0 && windDirection <= 11.25) || (windDirection >= 348.76 && windDirection <= 360)){
            direction = "北风";
        }else if(windDirection >= 11.26 && windDirection <= 33.75){
            direction = "东北偏北风";
        }else if(windDirection >= 13.76 && windDirection <= 56.25){
            direction = "东北风";
        }else if(windDirection >= 56.26 && windDirection <= 78.75){
            direction = "东北偏东风";
        }else if(windDirection >= 78.76 && windDirection <= 101.25){
            direction = "东风";
        }else if(windDirection >= 101.26 && windDirection <= 123.75){
            direction = "东南偏东风";
        }else if(windDirection >= 123.26 && windDirection <= 146.25){
            direction = "东南风";
        }else if(windDirection >= 146.26 && windDirection <= 168.75){
            direction = "东南偏南风";
        }else if(windDirection >= 168.76 && windDirection <= 191.25){
            direction = "南风";
        }else if(windDirection >= 191.26 && windDirection <= 213.75){
            direction = "西南偏南风";
        }else if(windDirection >= 213.76 && windDirection <= 236.25){
            direction = "西南风";
        }else if(windDirection >= 236.26 && windDirection <= 258.75){
            direction = "西南偏西风";
        }else if(windDirection >= 258.76 && windDirection <= 281.25){
            direction = "西风";
        }else if(windDirection >= 281.26 && windDirection <= 303.75){
            direction = "西北偏西风";
        }else if(windDirection >= 303.76 && windDirection <= 326.25){
            direction = "西北风";
        }else if(windDirection >= 326.26 && windDirection <= 348.75){
            direction = "西北偏北风";
        }
        
        return direction;
    }
    
    /**
     * Classifies a speed in m/s against the Beaufort thresholds, and the label names the force
     * number. For example, 6.0 falls in [5.5, 8.0) and gives force 4. Anything at or above 32.7
     * gives 12. A negative value keeps the no-data default.
     */
    public static String getWindSpeed(float windV){
        
        String windSpeed = "无数据";
        // m/s
        if(windV >= 0 && windV < 0.3f){
            windSpeed = "小于1级";
        }else if(windV >= 0.3f && windV < 1.6f){
            windSpeed = "1级";
        }else if(windV >= 1.6f && windV < 3.4f){
            windSpeed = "2级";
        }else if(windV >= 3.4f && windV < 5.5f){
            windSpeed = "3级";
        }else if(windV >= 5.5f && windV < 8.0f){
            windSpeed = "4级";
        }else if(windV >= 8.0f && windV < 10.8f){
            windSpeed = "5级";
        }else if(windV >= 10.8f && windV < 13.9f){
            windSpeed = "6级";
        }else if(windV >= 13.9f && windV < 17.2f){
            windSpeed = "7级";
        }else if(windV >= 17.2f && windV < 20.8f){
            windSpeed = "8级";
        }else if(windV >= 20.8f && windV < 24.5f){
            windSpeed = "9级";
        }else if(windV >= 24.5f && windV < 28.5f){
            windSpeed = "10级";
        }else if(windV >= 28.5f && windV < 32.7f){
            windSpeed = "11级";
        }else if(windV >= 32.7f){
            windSpeed = "12级";
        }
        
        return windSpeed;
    }
    
    /**
     * Uses the same thresholds as getWindSpeed, but returns the band's position (1 to 13) divided
     * by 13 instead of a label. For example, 6.0 m/s is band 5, giving 5/13 ≈ 0.385. Only the top
     * band (≥ 32.7) reaches 1.0, and a negative speed gives 0.
     */
    public static float getWindSpeedPercent(float windV){
        
        float percent = 0.0f;
        
        float value = 1.0f / 13;
        
        // m/s
        if(windV >= 0 && windV < 0.3f){
            percent = value * 1;
        }else if(windV >= 0.3f && windV < 1.6f){
            percent = value * 2;
        }else if(windV >= 1.6f && windV < 3.4f){
            percent = value * 3;
        }else if(windV >= 3.4f && windV < 5.5f){
            percent = value * 4;
        }else if(windV >= 5.5f && windV < 8.0f){
            percent = value * 5;
        }else if(windV >= 8.0f && windV < 10.8f){
            percent = value * 6;
        }else if(windV >= 10.8f && windV < 13.9f){
            percent = value * 7;
        }else if(windV >= 13.9f && windV < 17.2f){
            percent = value * 8;
        }else if(windV >= 17.2f && windV < 20.8f){
            percent = value * 9;
        }else if(windV >= 20.8f && windV < 24.5f){
            percent = value * 10;
        }else if(windV >= 24.5f && windV < 28.5f){
            percent = value * 11;
        }else if(windV >= 28.5f && windV < 32.7f){
            percent = value * 12;
        }else if(windV >= 32.7f){
            percent = value * 13;
        }
        
        return percent;
    }
    
    /**
     * Reads the current hour in the device's default time zone and returns "d" for hours 7 through
     * 16 and "n" for all others. Both 17:00 and 06:59 count as night.
     */
    public static String getDayOrNight(){

        SimpleDateFormat sdf = new SimpleDateFormat("HH", Locale.CHINA);
        String timeStr = sdf.format(System.currentTimeMillis());

        String dayOrNight = "";

        int hour = Integer.valueOf(timeStr);

        if(7 <= hour && hour < 17){
            dayOrNight = "d";
        }else{
            dayOrNight = "n";
        }

        return dayOrNight;
    }

    /**
     * Reads the whole asset with the platform default charset and joins its lines with no
     * separator, which is enough for JSON parsing. On an IOException it returns "", and JSONObject
     * then rejects that text, so callers end up in their JSONException branch.
     */
    private static String getWeatherMapping(){
        AssetManager mAssetManager = MyApplication.getInstance().getAssets();
        StringBuffer stringBuffer=new StringBuffer();
        try (InputStream is=mAssetManager.open("WeatherMapping.json");
                BufferedReader br=new BufferedReader(new InputStreamReader(is))) {
            String line=null;
            while((line=br.readLine())!=null){
                stringBuffer.append(line);
            }
            
            return stringBuffer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }
    
    /**
     * A null id returns "" before any asset is read. Every other call re-reads and re-parses the
     * mapping file.
     */
    public static String getWeatherDescription(String weatherId){
        
        if(weatherId == null){
            return "";
        }
        
        String description = "";
        
        String weatherMapping = getWeatherMapping();
        
        JSONObject json = null;
        try {
            json = new JSONObject(weatherMapping);
            
            // Removes one leading zero so "07" looks up key "7"; a lone "0" is kept, and "00"
            // becomes "0". This happens inside the try block, after parsing, so it only runs when
            // the mapping loaded.
            if(weatherId.startsWith("0") && weatherId.length() > 1){
                weatherId = weatherId.replaceFirst("0", "");
            }
            
            // An unknown key leaves the description as "".
            if(json.has(weatherId)){
                description = (String) json.get(weatherId);
            }
        } catch (JSONException e) {
            Logger.d("kai", "getWeatherDescription:" + e);
        }
        
        return description;
    }
    
    /**
     * Same reading behaviour as getWeatherMapping, but for the warning mapping; it is public, so
     * callers can get the raw JSON text.
     */
    public static String getWarningMapping(){
        AssetManager mAssetManager = MyApplication.getInstance().getAssets();
        StringBuffer stringBuffer=new StringBuffer();
        try (InputStream is=mAssetManager.open("WarningMapping.json");
                BufferedReader br=new BufferedReader(new InputStreamReader(is))) {
            String line=null;
            while((line=br.readLine())!=null){
                stringBuffer.append(line);
            }
            
            return stringBuffer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }
    
    /**
     * Looks up the warning type as a key in the warning mapping and returns the matching string.
     * If the key is missing or the mapping fails to parse, it returns "".
     */
    public static String getWarningImageId(String warningType){
        
        String id = "";
        
        String warningMapping = getWarningMapping();
        
        JSONObject json = null;
        try {
            json = new JSONObject(warningMapping);
            
            if(json.has(warningType)){
                id = (String) json.get(warningType);
            }
        } catch (JSONException e) {
            Logger.d("kai", "getWeatherDescription:" + e);
        }
        
        return id;
    }

    /**
     * 获取当天数据
     */
    public static WeatherInfo getTodayForecast(String createTime, List<WeatherInfo> infoList){
        
        // Returns null for a null or empty list. Otherwise it always returns an entry, trying
        // three sources in turn. Each entry's date must be non-null and at least 10 characters
        // long, or substring throws.
        if(infoList != null && infoList.size() > 0){
            
            String today = "";
            
            // The first 10 characters are the yyyy-MM-dd part of a creation timestamp. A shorter
            // or empty createTime skips straight to the current-date fallback.
            if(!TextUtils.isEmpty(createTime) && createTime.length() >= 10){
                today = createTime.substring(0, 10);
                for(WeatherInfo info : infoList){
                    String forecastDate = info.getDate();
                    if(today.equals(forecastDate.substring(0, 10))){
                        return info;
                    }
                }
            }

            // no match for the creation date: fall back to the current date
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            today = sdf.format(System.currentTimeMillis());
            for(WeatherInfo info : infoList){
                String forecastDate = info.getDate();
                if(today.equals(forecastDate.substring(0, 10))){
                    return info;
                }
            }
            
            // Neither date matched any entry, so the first entry is used as a last resort.
            return infoList.get(0);
        }
        
        return null;
    }

    /**
     * Returns the first entry whose date contains createTime anywhere, not just as a prefix, so a
     * date-only string matches a longer date-time entry. infoList and createTime must be non-null.
     * Entries with an empty date are skipped, and the result is null when nothing matches.
     */
    public static WeatherInfo getForecast(String createTime, List<WeatherInfo> infoList) {
        for(WeatherInfo info : infoList){
            String forecastDate = info.getDate();
            if(!TextUtils.isEmpty(forecastDate) && forecastDate.contains(createTime)){
                return info;
            }
        }
        return null;
    }

    /**
     * Built on first use by getTempColor. It maps each whole degree from -10 to 40 to a colour.
     */
    private static SparseIntArray mColorTable;

    /**
     * Keys are appended in ascending order. SparseIntArray keeps its keys sorted, so keyAt(0) is
     * the lowest key and keyAt(size - 1) the highest, which getTempColor relies on for clamping.
     */
    private static void initColorTable() {
        mColorTable = new SparseIntArray();
        mColorTable.append(-10, Color.parseColor("#96a0be"));
        mColorTable.append(-9, Color.parseColor("#8c96be"));
        mColorTable.append(-8, Color.parseColor("#828cbe"));
        mColorTable.append(-7, Color.parseColor("#7882be"));
        mColorTable.append(-6, Color.parseColor("#6e78be"));
        mColorTable.append(-5, Color.parseColor("#6473be"));
        mColorTable.append(-4, Color.parseColor("#5a6ec3"));
        mColorTable.append(-3, Color.parseColor("#5064c3"));
        mColorTable.append(-2, Color.parseColor("#3c5ac8"));
        mColorTable.append(-1, Color.parseColor("#2850d2"));
        mColorTable.append(0, Color.parseColor("#1446d2"));
        mColorTable.append(1, Color.parseColor("#0f4be6"));
        mColorTable.append(2, Color.parseColor("#1e50fa"));
        mColorTable.append(3, Color.parseColor("#1e64fa"));
        mColorTable.append(4, Color.parseColor("#1e7de6"));
        mColorTable.append(5, Color.parseColor("#1e91e6"));
        mColorTable.append(6, Color.parseColor("#1ea0e6"));
        mColorTable.append(7, Color.parseColor("#32afdc"));
        mColorTable.append(8, Color.parseColor("#32bee1"));
        mColorTable.append(9, Color.parseColor("#32cde1"));
        mColorTable.append(10, Color.parseColor("#32dce1"));
        mColorTable.append(11, Color.parseColor("#28ebe1"));
        mColorTable.append(12, Color.parseColor("#32f0d2"));
        mColorTable.append(13, Color.parseColor("#32fabe"));
        mColorTable.append(14, Color.parseColor("#3cffaa"));
        mColorTable.append(15, Color.parseColor("#3cfa96"));
        mColorTable.append(16, Color.parseColor("#3cf082"));
        mColorTable.append(17, Color.parseColor("#32eb73"));
        mColorTable.append(18, Color.parseColor("#41eb5a"));
        mColorTable.append(19, Color.parseColor("#5aeb50"));
        mColorTable.append(20, Color.parseColor("#73eb46"));
        mColorTable.append(21, Color.parseColor("#8ceb4b"));
        mColorTable.append(22, Color.parseColor("#9beb4b"));
        mColorTable.append(23, Color.parseColor("#a5eb4b"));
        mColorTable.append(24, Color.parseColor("#afeb4b"));
        mColorTable.append(25, Color.parseColor("#b9eb4b"));
        mColorTable.append(26, Color.parseColor("#c8eb4b"));
        mColorTable.append(27, Color.parseColor("#d7eb23"));
        mColorTable.append(28, Color.parseColor("#e6eb23"));
        mColorTable.append(29, Color.parseColor("#f5eb1e"));
        mColorTable.append(30, Color.parseColor("#fae61e"));
        mColorTable.append(31, Color.parseColor("#ffdc14"));
        mColorTable.append(32, Color.parseColor("#ffcd1e"));
        mColorTable.append(33, Color.parseColor("#ffbe1e"));
        mColorTable.append(34, Color.parseColor("#ffaf1e"));
        mColorTable.append(35, Color.parseColor("#ffa00f"));
        mColorTable.append(36, Color.parseColor("#ff910f"));
        mColorTable.append(37, Color.parseColor("#ff7d0f"));
        mColorTable.append(38, Color.parseColor("#ff6900"));
        mColorTable.append(39, Color.parseColor("#ff5500"));
        mColorTable.append(40, Color.parseColor("#ff4100"));
    }

    /**
     * Truncates toward zero before the lookup, so -3.7 becomes -3 and 25.9 becomes 25. The result
     * is then clamped to the table's ends, so 45 uses the colour for 40 and -15 uses the colour
     * for -10. Every whole degree in between has an entry, so the lookup never falls back to get's
     * default of 0.
     */
    public static int getTempColor(float temp) {
        if (mColorTable == null) {
            initColorTable();
        }
        int t = (int) temp;
        if (t < mColorTable.keyAt(0)) {
            t = mColorTable.keyAt(0);
        } else if (t > mColorTable.keyAt(mColorTable.size() - 1)) {
            t = mColorTable.keyAt(mColorTable.size() - 1);
        }

        return mColorTable.get(t);
    }

    /**
     * Reformats a seconds-precision timestamp into the shorter month/day hour:minute form. Empty
     * input or a parse failure returns "".
     */
    public static String getFormattedUpdateTime(String time) {
        String formattedTime = "";
        if (!TextUtils.isEmpty(time)) {
            try {
                formattedTime = mUpdateTimeSdf.format(mSourceSdf.parse(time));
            } catch (ParseException e) {

            }
        }
        return formattedTime;
    }

    /**
     * Same as getFormattedUpdateTime, but it parses hour-precision input, so the minutes in the
     * output are always 00.
     */
    public static String getAQIFormattedUpdateTime(String time) {
        String formattedTime = "";
        if (!TextUtils.isEmpty(time)) {
            try {
                formattedTime = mUpdateTimeSdf.format(mAQISdf.parse(time));
            } catch (ParseException e) {

            }
        }
        return formattedTime;
    }

}
