package server;

import static server.Backend.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The weather side of the replacement backend: per-city data from data.json ("days" holds
 * [day code, night code, max, min, rain mm] from yesterday to 6 days ahead), dated relative to today,
 * and the answers computed from it.
 */
class Weather {

	static JsonObject city(String code) {
		return one(cities().stream().filter(c -> s(c, "cityCode").equals(code)), "没有该城市的数据");
	}

	static List<JsonObject> cities() {
		return list(data.getAsJsonArray("cities"));
	}

	/** The City bean of a city entry. */
	static JsonObject cityOut(JsonObject c) {
		JsonObject o = pick(c, "cityCode", "cityNameEn", "cityName", "cityFullName", "districtNameEn", "districtNameCn");
		o.addProperty("isLocCity", false);
		o.addProperty("locAddress", "");
		return o;
	}

	static double km(double lat, double lon, double lat2, double lon2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat) / 2), 2) + Math.cos(Math.toRadians(lat))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon) / 2), 2);
		return 12742 * Math.asin(Math.sqrt(a));
	}

	/** Items nearest first, those within maxKm, by their lat and lon keys. */
	static List<JsonObject> near(List<JsonObject> l, String latKey, String lonKey, double lat, double lon, double maxKm) {
		Comparator<JsonObject> byKm = Comparator.comparingDouble(c -> km(lat, lon, num(c, latKey), num(c, lonKey)));
		return l.stream().filter(c -> km(lat, lon, num(c, latKey), num(c, lonKey)) <= maxKm).sorted(byKm)
				.collect(Collectors.toList());
	}

	static String name(String code) {
		return s(data.getAsJsonObject("codes"), code);
	}

	static boolean wet(String code) {
		return name(code).contains("雨") || name(code).contains("雪");
	}

	/** The forecast (WeatherInfo) of the day off days from today, -1 to 6. */
	static JsonObject day(JsonObject c, int off) {
		JsonArray a = c.getAsJsonArray("days").get(off + 1).getAsJsonArray();
		return obj("date", LocalDate.now().plusDays(off).format(D10), "VC2_12CURRENT_METEO_CODE", a.get(0).getAsString(),
				"VC2_CURRENT_METEO_CODE", a.get(1).getAsString(), "N_MAXT", a.get(2).getAsString(), "N_MINT",
				a.get(3).getAsString(), "N_HOURR", a.get(4).getAsString());
	}

	/** E.g. "小雨 9~21°", the weather of a day. */
	static String brief(JsonObject c, int off) {
		JsonObject d = day(c, off);
		return name(s(d, "VC2_12CURRENT_METEO_CODE")) + " " + s(d, "N_MINT") + "~" + s(d, "N_MAXT") + "°";
	}

	static JsonObject forecast(JsonObject c, int days) {
		JsonArray a = new JsonArray();
		for (int i = -1; i < Math.min(days, 7); i++) {
			a.add(day(c, i));
		}
		return obj("city", s(c, "cityName"), "createTime", hourNow(), "weatherInfo", a);
	}

	/** Time, temperature (a curve from the low at 5h to the high at 14h), weather code and rain of an hour. */
	static String[] hour(JsonObject c, LocalDateTime t) {
		JsonObject d = day(c, (int) ChronoUnit.DAYS.between(LocalDate.now(), t.toLocalDate()));
		int h = t.getHour();
		double lo = num(d, "N_MINT"), hi = num(d, "N_MAXT");
		double f = h >= 5 && h <= 14 ? (1 - Math.cos(Math.PI * (h - 5) / 9)) / 2 : (1 + Math.cos(Math.PI * ((h + 10) % 24) / 15)) / 2;
		String code = s(d, h >= 8 && h < 20 ? "VC2_12CURRENT_METEO_CODE" : "VC2_CURRENT_METEO_CODE");
		return new String[] {t.format(DT), f1(lo + (hi - lo) * f), code, f1(wet(code) ? num(d, "N_HOURR") / 24 : 0)};
	}

	/** The next 24 hours by step hours, with the temperature and rain under the given keys. */
	static JsonArray fine(JsonObject c, int step, String temp, String rain) {
		JsonArray a = new JsonArray();
		LocalDateTime t = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS);
		for (int i = 0; i < 24; i += step) {
			String[] h = hour(c, t.plusHours(i));
			a.add(obj("FORECAST_TIME", h[0], temp, h[1], "VC2_CURRENT_METEO_CODE", h[2], rain, h[3]));
		}
		return a;
	}

	static JsonObject realState(JsonObject c) {
		String[] h = hour(c, LocalDateTime.now());
		JsonObject d = day(c, 0);
		JsonObject o = obj("city", s(c, "cityName"), "cityCode", s(c, "cityCode"), "createTime", hourNow(), "N_T", h[1],
				"N_MAXT", s(d, "N_MAXT"), "N_MINT", s(d, "N_MINT"), "VC2_CURRENT_METEO_CODE", h[2], "N_HOURR", h[3]);
		c.getAsJsonObject("real").entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
		return o;
	}

	/** Apparent temperature from temperature, humidity and wind (Steadman). */
	static JsonObject feels(JsonObject c) {
		JsonObject r = realState(c);
		double t = num(r, "N_T");
		long at = Math.round(t + 0.33 * num(r, "N_U") / 100 * 6.105 * Math.exp(17.27 * t / (237.7 + t)) - 0.7 * num(r, "N_WD10DF") - 4);
		return obj("feelingTemperature", "" + at, "description",
				"体感温度" + at + "°，" + (at < 10 ? "注意保暖" : at > 28 ? "注意防暑" : "体感舒适"));
	}

	static JsonObject contrast(JsonObject c) {
		long d = Math.round(num(day(c, 0), "N_MAXT") - num(day(c, -1), "N_MAXT"));
		return obj("description", d == 0 ? "今天最高气温与昨天持平" : "今天最高气温比昨天" + (d > 0 ? "高" : "低") + Math.abs(d) + "°");
	}

	static JsonObject nextRain(JsonObject c) {
		List<JsonObject> hours = list(fine(c, 1, "N_T", "N_HOURR"));
		for (JsonObject h : hours) {
			if (num(h, "N_HOURR") > 0) {
				return obj("description", "未来" + (hours.indexOf(h) + 1) + "小时内有" + name(s(h, "VC2_CURRENT_METEO_CODE")));
			}
		}
		return obj("description", "未来24小时内无降水");
	}

	static JsonArray airQuality(JsonObject c) {
		JsonArray a = new JsonArray(), v = c.getAsJsonArray("aqi");
		LocalDateTime t = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS).minusHours(v.size() - 1);
		String[] q = {"优", "良", "轻度污染", "中度污染", "重度污染", "严重污染"};
		for (JsonElement e : v) {
			int aqi = e.getAsJsonArray().get(0).getAsInt(), i = 0;
			for (int lim : new int[] {50, 100, 150, 200, 300}) {
				i += aqi > lim ? 1 : 0;
			}
			a.add(obj("area", s(c, "cityName"), "time_point", t.format(H), "aqi", "" + aqi, "pm2_5",
					e.getAsJsonArray().get(1).getAsString(), "quality", q[i]));
			t = t.plusHours(1);
		}
		return a;
	}

	static JsonObject warning(JsonObject c) {
		return obj("waringInfo", c.get("warnings").deepCopy());
	}

	/** Hot items: the first rain or snow of the week (type 20000, weather news), the warnings, the week's range. */
	static JsonObject hot(JsonObject c, String base) {
		String city = s(c, "cityName"), url = base + "/hot?cityCode=" + s(c, "cityCode"), head = null;
		double lo = 99, hi = -99;
		for (int i = 0; i < 7; i++) {
			JsonObject d = day(c, i);
			lo = Math.min(lo, num(d, "N_MINT"));
			hi = Math.max(hi, num(d, "N_MAXT"));
			for (String k : new String[] {"VC2_12CURRENT_METEO_CODE", "VC2_CURRENT_METEO_CODE"}) {
				if (head == null && wet(s(d, k))) {
					head = city + (i == 0 ? "今天" : i == 1 ? "明天" : LocalDate.now().plusDays(i).format(MD))
							+ (k.equals("VC2_CURRENT_METEO_CODE") ? "夜间" : "") + "有" + name(s(d, k)) + "，注意出行";
				}
			}
		}
		JsonArray a = new JsonArray();
		a.add(obj("type", "20000", "title", head != null ? head : city + "未来一周无降水", "url", url));
		for (JsonObject w : list(c.getAsJsonArray("warnings"))) {
			a.add(obj("type", "weather", "title", city + "发布" + s(w, "type") + s(w, "level") + "预警", "url", url));
		}
		a.add(obj("type", "weather", "title", city + "未来一周气温" + (int) lo + "~" + (int) hi + "°", "url", url));
		return obj("city", city, "createTime", hourNow(), "hotInfo", a);
	}

	/** An interest's text for a city: today's weather against the interest's rainless temperature range. */
	static JsonObject interest(String modelId, JsonObject c) {
		JsonObject m = model(modelId);
		JsonObject d = day(c, 0);
		JsonArray t = m.getAsJsonArray("temp");
		String level = wet(s(d, "VC2_12CURRENT_METEO_CODE")) ? "不适宜" : num(d, "N_MINT") >= t.get(0).getAsInt()
				&& num(d, "N_MAXT") <= t.get(1).getAsInt() ? "适宜" : "较适宜";
		return obj("description", s(c, "cityName") + "今天" + brief(c, 0) + "，" + level + s(m, "model_name") + "。", "createTime", hourNow());
	}

	/** Sunrise and sunset (NOAA's formulas) in China time, and the share of daylight passed now. */
	static JsonObject sun(LocalDate date, double lat, double lon) {
		double g = 2 * Math.PI / 365 * (date.getDayOfYear() - 1);
		double eq = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g) - 0.014615 * Math.cos(2 * g)
				- 0.040849 * Math.sin(2 * g));
		double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
				+ 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
		double la = Math.toRadians(lat);
		double ha = Math.toDegrees(Math.acos(Math.cos(Math.toRadians(90.833)) / (Math.cos(la) * Math.cos(decl)) - Math.tan(la) * Math.tan(decl)));
		ZonedDateTime day = date.atStartOfDay(ZoneOffset.UTC);
		ZonedDateTime rise = day.plusSeconds((long) ((720 - 4 * (lon + ha) - eq) * 60));
		ZonedDateTime set = day.plusSeconds((long) ((720 - 4 * (lon - ha) - eq) * 60));
		double p = (double) Duration.between(rise, ZonedDateTime.now()).toMillis() / Duration.between(rise, set).toMillis();
		ZoneId cn = ZoneId.of("Asia/Shanghai");
		return ok("", "riseTime", rise.withZoneSameInstant(cn).format(DT), "setTime", set.withZoneSameInstant(cn).format(DT),
				"percentage", Math.max(0, Math.min(1, p)));
	}

	/**
	 * The robot: a question naming a city (or asked where the user is) with 逐小时 gets the hourly
	 * forecast, with 天气 the week's forecast; anything else, and any voice question, a text answer.
	 */
	static JsonObject talk(String content, String lat, String lon) {
		JsonObject m = JsonParser.parseString(content).getAsJsonObject();
		String q = m.has("text") ? s(m.getAsJsonObject("text"), "content") : "";
		JsonObject c = cities().stream().filter(x -> q.contains(s(x, "cityName")))
				.max(Comparator.comparingInt(x -> s(x, "cityName").length())).orElse(null);
		double la = lat.isEmpty() ? 0 : Double.parseDouble(lat), lo = lon.isEmpty() ? 0 : Double.parseDouble(lon);
		boolean asks = q.contains("天气") || q.contains("逐小时");
		if (c == null && asks && (la != 0 || lo != 0)) {
			c = near(cities(), "lat", "lon", la, lo, 1e9).get(0);
		}
		if (c != null && asks) {
			JsonArray a = new JsonArray();
			if (q.contains("逐小时")) {
				a = fine(c, 3, "N_T", "N_HOURR");
			} else {
				for (int i = 0; i < 7; i++) {
					a.add(day(c, i));
				}
			}
			return ok("", "msgtype", q.contains("逐小时") ? "fineWeather" : "weather", "city", s(c, "cityName"), "cityCode",
					s(c, "cityCode"), "createTime", now(), "weatherInfo", a);
		}
		String answer = !m.has("text") ? "暂时听不懂语音，请用文字提问，例如：北京天气"
				: asks ? "请告诉我要查询的城市，例如：北京天气"
				: q.matches(".*(几号|日期|星期|几点|时间).*") ? "现在是" + LocalDateTime.now().format(CN) + " " + week(LocalDate.now())
				: "我是天气机器人，可以问我：北京天气、上海逐小时天气";
		if (m.has("voice")) {
			// no speech synthesis here: the reply's voice is the question's own recording, and the text goes as answer
			return ok("", "msgtype", "voice", "voice", m.get("voice"), "answer", answer, "createTime", now());
		}
		return ok("", "msgtype", "text", "text", obj("content", answer), "createTime", now());
	}
}
