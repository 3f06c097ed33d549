/*
 * Static helpers that request weather data through ServiceCenter and turn the JSON text it returns
 * into XTResult wrappers. Each method formats a relative path with its query values and passes it
 * to getApiWeather or getApiV1. It logs the raw reply, then parses it. Most parse the body twice:
 * once as a raw XTResult for the shared fields, and once as the specific bean that setInfo
 * attaches. No state is kept between calls, and each method returns null for an empty reply (most
 * also for two characters or fewer), so callers must check for null.
 */
package com.mirito.xiangtian.service;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ixnelio.framework.log.Logger;
import com.mirito.xiangtian.bean.AirQuality;
import com.mirito.xiangtian.bean.FeelingTemperature;
import com.mirito.xiangtian.bean.FineForecast;
import com.mirito.xiangtian.bean.Forecast;
import com.mirito.xiangtian.bean.ForecastContrast;
import com.mirito.xiangtian.bean.GIS;
import com.mirito.xiangtian.bean.HotWeather;
import com.mirito.xiangtian.bean.MultiWeather;
import com.mirito.xiangtian.bean.NextRain;
import com.mirito.xiangtian.bean.NullStringToEmptyAdapterFactory;
import com.mirito.xiangtian.bean.RealState;
import com.mirito.xiangtian.bean.SunTime;
import com.mirito.xiangtian.bean.WarningInfo;
import com.mirito.xiangtian.bean.XTResult;

import java.lang.reflect.Type;
import java.util.List;

public class WeatherServiceCenter {

	public static final String SERVER = "https://weather.example";
	
	/**
	 * Complete addresses built on SERVER, unlike the relative paths the methods below hand to
	 * ServiceCenter.
	 */
	public static final String URL_CLOUD = SERVER + "/share/live/cloud";
	public static final String URL_TYPHOON = SERVER + "/share/live/typhoon";
	public static final String URL_RADAR = SERVER + "/share/live/radar";
	public static final String URL_THUNDER = SERVER + "/share/live/light";
	
	//获取天气预报
	public static XTResult<Forecast> getForecast(String cityCode,String cityName,String longitude,String latitude,String accessToken,String day){
		// Stays null unless the reply is longer than two characters, so an empty body, "{}" or
		// "[]" all give null.
		XTResult<Forecast> result = null;
		String url = "/weather/forecast?cityCode=%s&cityName=%s&longitude=%s&latitude=%s&accessToken=%s&day=%s";
		// Arguments fill the placeholders in order, so their order must match the query; a null
		// argument is written as the text "null".
		url = String.format(url, cityCode,cityName,longitude,latitude,accessToken,day);
		// Only the relative path goes to ServiceCenter.getApiWeather; the returned text is logged
		// before any parsing, so a bad reply still leaves a trace.
		String jsonStr = ServiceCenter.getApiWeather(url);
		Logger.d("leo", "getForecast:"+jsonStr);
		if(!TextUtils.isEmpty(jsonStr)&&jsonStr.length()>2){
			// The raw XTResult parse picks up the shared top-level fields; Gson throws
			// JsonSyntaxException on malformed text and nothing here catches it.
			result = new Gson().fromJson(jsonStr, XTResult.class);
			// The same top-level object is mapped again onto Forecast, so the bean's fields sit
			// beside the envelope fields in one object.
			Forecast info = new Gson().fromJson(jsonStr, Forecast.class);
			result.setInfo(info);
		}
		return result;	
	}

	//获取实时天气
	public static XTResult<RealState> getRealState(String accessToken,String cityCode,String cityName,String longitude,String latitude){
		XTResult<RealState> result = null;
		String url = "/weather/realState?accessToken=%s&cityCode=%s&cityName=%s&longitude=%s&latitude=%s";
		url = String.format(url, accessToken, cityCode, cityName,longitude,latitude);
		String jsonStr = ServiceCenter.getApiWeather(url);
		Logger.d("leo", "getRealState:"+jsonStr);
		if(!TextUtils.isEmpty(jsonStr)&&jsonStr.length()>2){
			result = new Gson().fromJson(jsonStr, XTResult.class);
			RealState info = new Gson().fromJson(jsonStr, RealState.class);
			result.setInfo(info);
		}
		return result;	
	}

	//获取热点天气
	public static XTResult<HotWeather> getHotWeather(String accessToken,String cityCode,String cityName,String longitude,String latitude){
		XTResult<HotWeather> result = null;
		String url = "/weather/hot?accessToken=%s&cityCode=%s&cityName=%s&longitude=%s&latitude=%s";
		url = String.format(url, accessToken, cityCode, cityName,longitude,latitude);
		String jsonStr =  ServiceCenter.getApiWeather(url);
		Logger.d("leo", "getHotWeather:"+jsonStr);
		if(!TextUtils.isEmpty(jsonStr)&&jsonStr.length()>2){
			// Same two-pass parse as getForecast: envelope fields first, then the whole body as
			// the bean.
			result = new Gson().fromJson(jsonStr, XTResult.class);
			HotWeather info = new Gson().fromJson(jsonStr, HotWeather.class);
			result.setInfo(info);
		}
		return result;	
	}

	//获取最近的一场降水预测
	public static XTResult<NextRain> getNextRain(String accessToken,String cityCode,String cityName,String longitude,String latitude){
		XTResult<NextRain> result = null;
		String url = "/weather/model/100011?accessToken=%s&cityCode=%s&cityName=%s&longitude=%s&latitude=%s";
		url = String.format(url, accessToken, cityCode, cityName,longitude,latitude);
		String jsonStr =  ServiceCenter.getApiWeather(url);
		Logger.d("leo", "getNextRain:"+jsonStr);
		if(!TextUtils.isEmpty(jsonStr)&&jsonStr.length()>2){
			result = new Gson().fromJson(jsonStr, XTResult.class);
			NextRain info = new Gson().fromJson(jsonStr, NextRain.class);
			result.setInfo(info);
		}
		return result;	
	}

	//获取实时天气预警
	public static XTResult<WarningInfo> getWarning(String accessToken,String cityCode,String cityName,String longitude,String latitude){
		XTResult<WarningInfo> result = null;
		String url = "/weather/warning?accessToken=%s&cityCode=%s";
		url = String.format(url, accessToken, cityCode);
		String jsonStr = ServiceCenter.getApiWeather(url);
		Logger.i("leo", "getWarning:"+jsonStr);
		if(!TextUtils.isEmpty(jsonStr)&&jsonStr.length()>2){
			result = new Gson().fromJson(jsonStr, XTResult.class);
			WarningInfo info = new Gson().fromJson(jsonStr, WarningInfo.class);
			result.setInfo(info);
		}
		return result;
	}

	//获取空气质量
public static XTResult<List<AirQuality>> getAirQuality(String accessToken,String cityCode,String cityName,String longitude,String latitude){
	// Null only when the reply is empty or two characters or fewer; past that check a result
	// object always comes back, possibly with no list.
	XTResult<List<AirQuality>> result = null;
	String url = "/weather/airQuality?accessToken=%s&cityCode=%s&cityName=%s&longitude=%s&latitude=%s";
	url = String.format(url, accessToken, cityCode, cityName,longitude,latitude);
	String jsonStr = ServiceCenter.getApiWeather(url);
	Logger.d("leo", "getAirQuality:"+jsonStr);
	if(!TextUtils.isEmpty(jsonStr)&&jsonStr.length()>2){
		// The body is expected to be a bare JSON array, which Gson cannot read as an XTResult
		// object; the catch falls back to an empty XTResult so the list can still be attached.
		try{
			result = new Gson().fromJson(jsonStr, XTResult.class);
		}catch(Exception e){
			Logger.w("leo", "Json parse waring:"+e);
			result = new XTResult<>();
		}
		
		// TypeToken keeps the List<AirQuality> element type that a plain class literal would lose
		// to erasure.
		Type type = new TypeToken<List<AirQuality>>(){}.getType();
		try{
			// getAsJsonArray throws IllegalStateException when the top level is an object; the
			// catch below swallows it, so an object reply yields the envelope with no list.
			List<AirQuality> info = new GsonBuilder() .registerTypeAdapterFactory(new NullStringToEmptyAdapterFactory()).create().fromJson(new JsonParser().parse(jsonStr).getAsJsonArray(), type);
			result.setInfo(info);
		}catch(Exception e){
			Logger.w("leo", "Json parse waring:"+e);
		}

	}
	return result;
}

	//获取体感温度
	public static XTResult<FeelingTemperature> getFeelingTemperature(String accessToken,String cityCode){
		String url = "/weather/model/100001?accessToken=%s&cityCode=%s";
		url = String.format(url, accessToken, cityCode);
		String jsonStr = ServiceCenter.getApiWeather(url);
		Logger.i("leo", "getFeelingTemperature:"+jsonStr);
		XTResult<FeelingTemperature> result = null;
		if(!TextUtils.isEmpty(jsonStr)&&jsonStr.length()>2){
			// The whole body is read as FeelingTemperature here, whereas getHomeScreenData reads
			// the same bean from its 100001 sub-object.
			result = new Gson().fromJson(jsonStr, XTResult.class);
			FeelingTemperature info = new Gson().fromJson(jsonStr, FeelingTemperature.class);
			result.setInfo(info);
		}
		return result;
	}

	//获取预报对比
	public static XTResult<ForecastContrast> getForecastContrast(String accessToken,String cityCode){
		String url = "/weather/model/100002?accessToken=%s&cityCode=%s";
		url = String.format(url, accessToken, cityCode);
		String jsonStr = ServiceCenter.getApiWeather(url);
		Logger.i("leo", "getForecastContrast:"+jsonStr);
		XTResult<ForecastContrast> result = null;
		// Only emptiness is checked here, so a "{}" reply still yields a non-null result with a
		// default-valued bean.
		if(!TextUtils.isEmpty(jsonStr)){
			result = new Gson().fromJson(jsonStr, XTResult.class);
			ForecastContrast info = new Gson().fromJson(jsonStr, ForecastContrast.class);
			result.setInfo(info);
		}
		return result;
	}

	//获取精细化预报,返回可能是对象或数组
	public static XTResult<List<FineForecast>> getFineForecast(String accessToken,String cityCode){
		String url = "/weather/fineForecast?accessToken=%s&cityCode=%s";
		url = String.format(url, accessToken, cityCode);
		String resultStr = ServiceCenter.getApiWeather(url);
		Logger.d("leo", "getFineForecast:"+resultStr);
		XTResult<List<FineForecast>> result = null;
		
		// An object reply gives only the envelope fields and no list; an array reply gives a fresh
		// XTResult holding just the list. Any other JSON, such as a bare primitive or null, leaves
		// result null, and malformed text makes the parser throw.
		if(!TextUtils.isEmpty(resultStr)){
			JsonElement je = new JsonParser().parse(resultStr);
			if(je.isJsonObject()){
				result = new Gson().fromJson(je, XTResult.class);
			}
			if(je.isJsonArray()){
				// Envelope fields stay at XTResult defaults, since an array reply carries none.
				result = new XTResult<List<FineForecast>>();
				JsonArray ja = je.getAsJsonArray();
				Type type = new TypeToken<List<FineForecast>>(){}.getType();
				List<FineForecast> info = new Gson().fromJson(ja, type);
				result.setInfo(info);
			}	
		}
		return result;
	}

	public static XTResult<String> getWeatherBackground(String weathercode){
		// Goes through getApiV1 rather than getApiWeather, with the token inside the path.
		String url = "/weatherImages/getWeatherImage?token=YOUR_API_TOKEN&weathercode=%s";
		url = String.format(url, weathercode);
		String resultStr = ServiceCenter.getApiV1(url);
		Logger.d("leo", "getWeatherBackground:"+resultStr);
		XTResult<String> result = null;
		
		if(!TextUtils.isEmpty(resultStr)){
			// Envelope first; then the string at info.image, when present, replaces info.
			// getAsJsonObject throws IllegalStateException if the body or its info member is not
			// an object.
			result = new Gson().fromJson(resultStr, XTResult.class);
			JsonObject je = new JsonParser().parse(resultStr).getAsJsonObject();
			if(je.has("info")){
				JsonObject info = je.get("info").getAsJsonObject();
				if(info.has("image")){
					String imageUrl = info.get("image").getAsString();
					result.setInfo(imageUrl);
				}
			}	
		}
		return result;
	}

	public static XTResult<SunTime> getSunTimes(String date,String cityCode,double latitude,double longitude){
		String url = "/sunTimes?token=YOUR_API_TOKEN&date=%s&cityCode=%s&latitude=%s&longitude=%s";
		// Doubles pass through %s as Double.toString, so 31.23 becomes "31.23" and a value such as
		// 0.0001 becomes "1.0E-4".
		url = String.format(url, date,cityCode,latitude,longitude);
		String resultStr = ServiceCenter.getApiV1(url);
		Logger.d("leo", "getSunTimes:"+resultStr);
		XTResult<SunTime> result = null;
		// Only an empty reply gives null here; the bean is read from the same top-level object as
		// the envelope.
		if(!TextUtils.isEmpty(resultStr)){
			result = new Gson().fromJson(resultStr, XTResult.class);
			SunTime info = new Gson().fromJson(resultStr, SunTime.class);
			result.setInfo(info);
		}
		return result;
	}

	public static XTResult<MultiWeather> getHomeScreenData(String accessToken,String cityCode,String cityName,String longitude,String latitude){
		String url = "/weather/comprehensive?accessToken=%s&cityCode=%s&cityName=%s&longitude=%s&latitude=%s";
		url = String.format(url, accessToken, cityCode,cityName,longitude,latitude);
		String resultStr = ServiceCenter.getApiWeather(url);
		Logger.d("leo", "getHomeScreenData:"+resultStr);
		XTResult<MultiWeather> result = null;
		
		if(!TextUtils.isEmpty(resultStr)&&resultStr.length()>2){
			result = new Gson().fromJson(resultStr, XTResult.class);
			// MultiWeather takes the top-level fields first; the blocks below then set or clear
			// particular members on it.
			MultiWeather info = new GsonBuilder().create().fromJson(resultStr, MultiWeather.class);
			// Throws IllegalStateException if the body is not a JSON object.
			JsonObject je = new JsonParser().parse(resultStr).getAsJsonObject();
			// The keys 100001 and 100002 match the model ids in the getFeelingTemperature and
			// getForecastContrast paths; each sub-object present is parsed into that bean and set
			// on info.
			if(je.has("100001")){
				FeelingTemperature feelingTemperature = new Gson().fromJson(je.get("100001"), FeelingTemperature.class);
				info.setFeelingTemperature(feelingTemperature);
			}
			if(je.has("100002")){
				ForecastContrast forecastContrast = new Gson().fromJson(je.get("100002"), ForecastContrast.class);
				info.setForecastContrast(forecastContrast);
			}
			// toString gives the member's JSON text, so "{}", "[]" or an empty string (two
			// characters with quotes) counts as empty and the member becomes null for callers.
			if(je.has("realState")){
				String str = je.get("realState").toString();
				if(TextUtils.isEmpty(str)||str.length()<=2){
					info.setRealState(null);
				}
			}
			if(je.has("forecast")){
				String str = je.get("forecast").toString();
				if(TextUtils.isEmpty(str)||str.length()<=2){
					info.setForecast(null);
				}
			}
			
			result.setInfo(info);	
		}
		return result;
	}
	
	public static XTResult<List<GIS>> getGISList(double latitude,double longitude,String scale){
		String url = "/getStation?latitude=%s&lontitude=%s&scale=%s&token=YOUR_API_TOKEN";
		// Placeholders take latitude, longitude and scale in that order, with the doubles printed
		// as Double.toString does.
		url = String.format(url, latitude, longitude, scale);
		String resultStr = ServiceCenter.getApiV1(url);
		Logger.d("leo", "getGISList:"+resultStr);
		XTResult<List<GIS>> result = null;
		if(!TextUtils.isEmpty(resultStr)){
			result = new Gson().fromJson(resultStr, XTResult.class);
			JsonObject je = new JsonParser().parse(resultStr).getAsJsonObject();
			// info must be a JSON array when present; getAsJsonArray throws IllegalStateException
			// otherwise, including for an explicit null. Without info the result carries only the
			// envelope.
			if(je.has("info")){
				Type type = new TypeToken<List<GIS>>(){}.getType();
				JsonArray ja = je.get("info").getAsJsonArray();
				List<GIS> info = new Gson().fromJson(ja, type);
				result.setInfo(info);
			}	
		}
		return result;	
	}
}
