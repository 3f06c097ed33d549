/*
 * The replacement backend, standing in for the maker's servers (ServiceCenter.SERVER with /api/v1 and /api/v2,
 * SERVER_WEATHER_SERVICE and SERVER_ROBOT_VOICE), which can't be had here. One port on 127.0.0.1 serves all three
 * bases, whose paths don't collide. State lives in memory; cities, weather, interests and prizes come from
 * stubs/server/data.json, pictures from stubs/server/img (paths relative to the project directory).
 * The robot has no speech synthesis or recognition: a voice question (/talk/p2c, msgtype voice) is answered with
 * msgtype voice, its mediaId the question's own recording, and the text a text question would get as answer.
 * Run by hand: mvn -q -B compile exec:java -Dexec.mainClass=server.Backend -Dexec.arguments=8080
 */
package server;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.time.format.DateTimeFormatter.ofPattern;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class Backend {

	static final String TOKEN = "YOUR_API_TOKEN", DIR = "stubs/server/";
	static final int BONUS = 100, REFERRAL = 50, PAGE = 10;
	static final long CODE_MS = 10 * 60_000, TOKEN_MS = 2 * 3600_000;
	static final DateTimeFormatter D8 = ofPattern("yyyyMMdd"), D10 = ofPattern("yyyy-MM-dd"), DT = ofPattern("yyyy-MM-dd HH:mm:ss"),
			TM = ofPattern("yyyy-MM-dd HH:mm"), H = ofPattern("yyyy-MM-dd HH"), MD = ofPattern("M月d日"), CN = ofPattern("yyyy年M月d日 HH:mm");
	static final Gson GSON = new Gson();

	static HttpServer server;
	static ExecutorService pool;
	static String version;
	static JsonObject data;
	static Map<String, JsonObject> users;
	static Map<String, Long> tokens;
	static Map<String, String[]> captchas; // phone -> {code, expiry}
	static Map<String, byte[]> files; // uploads by path, voice media by mediaId
	static List<JsonObject> life, threads, userPrizes;
	static int seq;

	/** Starts the backend with fresh state on 127.0.0.1:port (0 = any free port); returns the port. */
	public static synchronized int start(int port) throws IOException {
		data = JsonParser.parseString(Files.readString(Path.of(DIR + "data.json"))).getAsJsonObject();
		String[] at = {"activity_start_at", "activity_end_at", "used_start_at", "used_end_at"};
		for (JsonObject p : list(data.getAsJsonArray("prizes"))) {
			JsonArray days = p.remove("days").getAsJsonArray();
			for (int i = 0; i < 4; i++) {
				p.addProperty(at[i], LocalDate.now().plusDays(days.get(i).getAsInt())
						.atTime(i % 2 == 0 ? LocalTime.MIN : LocalTime.of(23, 59, 59)).format(DT));
			}
		}
		users = new LinkedHashMap<>();
		tokens = new HashMap<>();
		captchas = new HashMap<>();
		files = new HashMap<>();
		life = new ArrayList<>();
		threads = new ArrayList<>();
		userPrizes = new ArrayList<>();
		seq = 0;
		version = "1";
		pool = Executors.newCachedThreadPool();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", Backend::handle);
		server.setExecutor(pool);
		server.start();
		return server.getAddress().getPort();
	}

	public static synchronized void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** The last captcha sent to a phone (there is no SMS: it goes to the log), or null. */
	public static synchronized String captcha(String phone) {
		return captchas.containsKey(phone) ? captchas.get(phone)[0] : null;
	}

	/** Expires every accessToken issued so far, so the next weather or robot call gets 40006. */
	public static synchronized void expireTokens() {
		tokens.replaceAll((t, until) -> 0L);
	}

	/** The versioncode served in ANDROID_NEWEST_VERSION.txt (default "1", the app's own). */
	public static synchronized void setVersion(String versioncode) {
		version = versioncode;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Replacement backend on http://127.0.0.1:" + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		System.out.println("[backend] " + ex.getRequestMethod() + " " + ex.getRequestURI());
		Object out;
		try {
			Req r = new Req(ex);
			synchronized (Backend.class) {
				out = route(path, r);
			}
		} catch (Fail f) {
			out = obj("code", f.code, "message", f.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			out = obj("code", "50000", "message", "请求有误：" + e);
		}
		int status = out == null ? 404 : 200;
		byte[] b = out == null ? "not found".getBytes(UTF_8) : out instanceof byte[] ? (byte[]) out : out.toString().getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", out instanceof JsonElement ? "application/json; charset=utf-8"
				: out instanceof byte[] ? (path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream")
				: "text/html; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	static Object route(String path, Req r) throws IOException {
		if (path.startsWith("/api/")) {
			if (!path.equals("/api/v1/userLogin/register") && !path.equals("/api/v1/userLogin/edit")
					&& !r.get("token").equals(TOKEN) && !unb64(r.get("token")).startsWith(TOKEN + "&&")) {
				throw new Fail("40001", "token无效");
			}
			return api(path.substring("/api/v1".length()), r);
		}
		if (path.startsWith("/weather/") || path.startsWith("/media/") || path.equals("/talk/p2c")) {
			Long until = tokens.get(r.get("accessToken"));
			if (until == null || until < System.currentTimeMillis()) {
				throw new Fail("40006", "accessToken无效或已过期");
			}
			return service(path, r);
		}
		return site(path, r);
	}

	/** The weather service (SERVER_WEATHER_SERVICE) and the voice service (SERVER_ROBOT_VOICE). */
	static Object service(String path, Req r) {
		switch (path) {
		case "/talk/p2c":
			return Weather.talk(r.get("content"), r.get("latitude"), r.get("longitude"));
		case "/media/upload":
			String id = UUID.randomUUID().toString().replace("-", "");
			files.put(id, Optional.ofNullable(r.files.get("media")).orElseThrow(() -> new Fail("40005", "没有语音文件")));
			return ok("", "mediaId", id, "jsonContent", obj("msgtype", "voice", "voice", obj("mediaId", id)).toString());
		case "/media/get":
			return files.get(r.get("mediaId"));
		}
		JsonObject c = Weather.city(r.get("cityCode"));
		switch (path) {
		case "/weather/forecast":
			return w(Weather.forecast(c, Integer.parseInt(r.get("day"))));
		case "/weather/realState":
			return w(Weather.realState(c));
		case "/weather/hot":
			return w(Weather.hot(c, r.base));
		case "/weather/warning":
			return w(Weather.warning(c));
		case "/weather/airQuality":
			return Weather.airQuality(c);
		case "/weather/fineForecast":
			return Weather.fine(c, 1, "TEMPERATURE", "PRECIPITATION");
		case "/weather/comprehensive":
			return w(obj("forecast", Weather.forecast(c, 7), "warning", Weather.warning(c), "airQuality", Weather.airQuality(c),
					"realState", Weather.realState(c), "100001", Weather.feels(c), "100002", Weather.contrast(c)));
		case "/weather/model/100001":
			return w(Weather.feels(c));
		case "/weather/model/100002":
			return w(Weather.contrast(c));
		case "/weather/model/100011":
			return w(Weather.nextRain(c));
		}
		return path.startsWith("/weather/model/") ? w(Weather.interest(path.substring("/weather/model/".length()), c)) : null;
	}

	/** SERVER/api/v1 and /api/v2 (path without that prefix). */
	static Object api(String path, Req r) throws IOException {
		String uuid = r.get("uuid");
		JsonObject u;
		switch (path) {
		case "/oauth/getToken":
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, System.currentTimeMillis() + TOKEN_MS);
			return ok("", "info", obj("accessToken", token));
		case "/userLogin/checkPhone":
			if (find(r.get("phone")) != null) {
				throw new Fail("40005", "该手机号已注册");
			}
			return ok("该手机号可以注册");
		case "/userLogin/getValicode":
			String code = String.format("%06d", new Random().nextInt(1000000));
			captchas.put(r.get("phone"), new String[] {code, "" + (System.currentTimeMillis() + CODE_MS)});
			System.out.println("[backend] captcha for " + r.get("phone") + ": " + code);
			return ok("验证码已发送");
		case "/userLogin/register":
			String parent = r.get("parent_user_code");
			code(r.get("phone"), r.get("code"));
			if (find(r.get("phone")) != null || find(r.get("username")) != null) {
				throw new Fail("40005", "用户名或手机号已被注册");
			}
			JsonObject ref = parent.isEmpty() ? null : one(users.values().stream().filter(x -> s(x, "user_code").equals(parent)), "推荐码不存在");
			u = newUser(r.get("phone"), r.get("username"), unb64(r.get("nickname")), r.get("gender"), "0", parent);
			u.addProperty("password", unb64(r.get("password")));
			if (ref != null) {
				ref.addProperty("score", "" + (n(ref, "score") + REFERRAL));
			}
			captchas.remove(r.get("phone"));
			return ok("注册成功", "uuid", s(u, "uuid"));
		case "/userLogin/login":
			u = find(unb64(r.get("usernameOrphone")));
			if (u == null || !s(u, "password").equals(unb64(r.get("password")))) {
				throw new Fail("40007", "用户名或密码错误");
			}
			return login(u);
		case "/userLogin/changePasswordByPhone":
			u = find(r.get("phone"));
			if (u == null) {
				throw new Fail("40004", "该手机号未注册");
			}
			code(r.get("phone"), r.get("valid_code"));
			u.addProperty("password", unb64(r.get("new_password")));
			captchas.remove(r.get("phone"));
			return ok("密码已重置");
		case "/userLogin/detailInfo":
			return ok("", "info", pick(user(uuid), "phone", "loginSource", "nickname", "sex", "imageurl", "score", "user_code", "parent_user_code"));
		case "/userLogin/changePassword":
			u = user(uuid);
			if (!s(u, "password").equals(unb64(r.get("original_password")))) {
				throw new Fail("40007", "原密码错误");
			}
			u.addProperty("password", unb64(r.get("new_password")));
			return ok("密码修改成功");
		case "/userLogin/edit":
			u = user(r.get("token"));
			for (String k : new String[] {"sex", "nickname"}) {
				if (r.p.containsKey(k)) {
					u.addProperty(k, r.get(k));
				}
			}
			if (r.files.containsKey("image")) {
				u.addProperty("imageurl", upload(r.files.get("image")));
			}
			return ok("修改成功");
		case "/userLogin/updateUserPhone":
			u = user(uuid);
			if (!s(u, "phone").equals(r.get("old_phone"))) {
				throw new Fail("40005", "原手机号不正确");
			}
			code(r.get("old_phone"), r.get("old_code"));
			code(r.get("new_phone"), r.get("new_code"));
			if (find(r.get("new_phone")) != null) {
				throw new Fail("40005", "新手机号已被注册");
			}
			u.addProperty("phone", r.get("new_phone"));
			captchas.remove(r.get("old_phone"));
			captchas.remove(r.get("new_phone"));
			return ok("手机号已更换");
		case "/userLogin/myRecommend":
			String mine = s(user(uuid), "user_code");
			return ok("", "info", arr(pageOf(users.values().stream().filter(x -> s(x, "parent_user_code").equals(mine)), r.get("page"))
					.map(x -> obj("nick_name", s(x, "nickname"), "phone", s(x, "phone"), "score", "" + REFERRAL, "created_time", s(x, "created")))));
		case "/orderCity/getUserCities":
			return ok("", "info", arr(strings(user(uuid).getAsJsonArray("cities")).map(c -> Weather.cityOut(Weather.city(c)))));
		case "/orderCity/updateUserCities":
			u = user(uuid);
			u.add("cities", arr(list(r.json.getAsJsonArray("cityCodeList")).stream().map(c -> Weather.city(s(c, "cityCode")).get("cityCode"))));
			return ok("我的城市已同步");
		case "/city/searchCities":
			String text = r.get("searchContent").toLowerCase();
			return ok("", "info", arr(Weather.cities().stream().filter(c -> !text.isEmpty()
					&& String.join("|", s(c, "cityName"), s(c, "cityFullName"), s(c, "cityNameEn")).toLowerCase().contains(text)).map(Weather::cityOut)));
		case "/city/getHotCities":
			JsonArray hot = arr(Weather.cities().stream().filter(c -> c.get("hot").getAsBoolean()).map(Weather::cityOut));
			return ok("", "info", arr(Stream.of(obj("type", 0, "cities", hot), obj("type", 1, "cities", new JsonArray()), obj("type", 2, "cities",
					arr(Weather.near(Weather.cities(), "lat", "lon", dbl(r, "latitude"), dbl(r, "lontitude"), 1e9).stream().limit(6).map(Weather::cityOut))))));
		case "/city/getCityinfo":
			String up = bare(r.get("cityNameParent")), name = bare(r.get("cityNameChild"));
			return ok("", "info", Weather.cityOut(one(Stream.concat(Weather.cities().stream()
					.filter(c -> s(c, "cityName").equals(name) && (up.isEmpty() || s(c, "districtNameCn").equals(up))),
					Weather.cities().stream().filter(c -> s(c, "cityName").equals(up))), "没有找到该城市")));
		case "/weatherImages/getWeatherImage":
			String kind = Weather.name("" + Integer.parseInt(r.get("weathercode").substring(1)));
			return ok("", "info", obj("image", "/img/" + (kind.equals("晴") ? "clear" : kind.contains("雪") ? "snow" : kind.contains("雨") ? "rain" : "cloudy") + ".png"));
		case "/sunTimes":
			double lat = dbl(r, "latitude"), lon = dbl(r, "longitude");
			if (lat == 0 && lon == 0) {
				lat = num(Weather.city(r.get("cityCode")), "lat");
				lon = num(Weather.city(r.get("cityCode")), "lon");
			}
			return Weather.sun(LocalDate.parse(r.get("date")), lat, lon);
		case "/getStation":
			double km = Map.of("scaleStreet", 5, "scaleSubCity", 20, "scaleCity", 60).getOrDefault(r.get("scale"), 500);
			return ok("", "info", arr(Weather.near(list(data.getAsJsonArray("stations")), "latitude", "lontitude", dbl(r, "latitude"),
					dbl(r, "lontitude"), km).stream()));
		case "/interestModel/getInterestModelList":
			return ok("", "interest_models_list", arr(list(data.getAsJsonArray("interests")).stream().map(m -> interest(m, "", r.base))));
		case "/interestModel/getUerInterestModelList":
			return ok("", "interest_models_list", arr(items(uuid, "interest").map(i -> interest(model(s(i, "model")), s(i, "cityCode"), r.base))));
		case "/interestModel/addUserInterestModel":
			user(uuid);
			model(r.get("modelId"));
			Weather.city(r.get("cityCode"));
			if (interestOf(r).count() > 0) {
				throw new Fail("40005", "已添加过该兴趣");
			}
			set(item(r, "interest", ""), r, "cityCode").addProperty("model", r.get("modelId"));
			return ok("添加成功");
		case "/interestModel/removeUserInterestModel":
			life.remove(one(interestOf(r), "没有该兴趣"));
			return ok("已删除");
		case "/calendar/orderCalendarweather":
			Weather.city(r.get("cityCode"));
			u = set(item(r, "calendar", r.get("calendarId")), r, "event", "cityCode");
			u.addProperty("date", r.get("orderdate"));
			u.addProperty("isOrdered", Boolean.parseBoolean(r.get("isOrdered")));
			return ok("保存成功");
		case "/weatherNotice/order":
			Weather.city(r.get("cityCode"));
			set(item(r, "weather_notice", r.get("noticeId")), r, "event", "cityCode").addProperty("isOrdered", false);
			return ok("保存成功");
		case "/calendar/getCalendarweather":
			return ok("", "info", arr(items(uuid, "calendar", "weather_notice").map(Backend::calendar)));
		case "/calendar/removeCalendarweather":
			life.remove(item(r.get("type"), r.get("calendarId"), uuid));
			return ok("已删除");
		case "/lifeMix/getSecretaryDetail":
			return ok("", "info", calendar(item(r.get("isRain").equals("1") ? "weather_notice" : "calendar", r.get("orderId"), null)));
		case "/noticeModel/addNoticeModel":
			Weather.city(r.get("cityCode"));
			set(item(r, "family", r.get("noticeId")), r, "cityCode", "personName", "object_contact_info");
			return ok("保存成功");
		case "/noticeModel/removeNoticeModel":
			life.remove(item("family", r.get("noticeId"), uuid));
			return ok("已删除");
		case "/noticeModel/listNoticeByUser":
			return ok("", "noticeModelList", arr(items(uuid, "family").map(i -> obj("noticeId", s(i, "id"), "personName", s(i, "personName"),
					"cityCode", s(i, "cityCode"), "cityName", cityName(i), "detail_url", r.base + "/life/family/" + s(i, "id"),
					"weatherDesc", Weather.brief(Weather.city(s(i, "cityCode")), 0), "bgResource", "bg_hot_20000"))));
		case "/travelModel/addTravelModel":
			JsonArray stops = r.json.getAsJsonArray("travelCities");
			list(stops).forEach(c -> Weather.city(s(c, "cityCode")));
			u = set(item(r, "travel", r.get("travelId")), r, "name");
			u.addProperty("date", r.get("startTime"));
			u.addProperty("cityCode", stops.isEmpty() ? "" : s(stops.get(0).getAsJsonObject(), "cityCode"));
			u.add("cities", stops);
			u.addProperty("updated", now());
			return ok("行程已保存");
		case "/travelModel/listUserAllTravelPlan":
			int userId = n(user(uuid), "id");
			return ok("", "travelList", arr(items(uuid, "travel").map(i -> {
				LocalDate start = date(i), today = LocalDate.now();
				return obj("travelId", n(i, "id"), "name", s(i, "name"), "startTime", s(i, "date"), "createdAt", s(i, "created"),
						"updatedAt", s(i, "updated"), "travelStatus", today.isBefore(start) ? 0 : today.isAfter(start.plusDays(days(i) - 1)) ? -1 : 1,
						"userLoginId", userId, "totalDays", days(i), "detail_url", r.base + "/life/travel/" + s(i, "id"));
			})));
		case "/travelModel/listUserOneTravelPlan":
			u = item("travel", r.get("travelId"), uuid);
			JsonArray plan = new JsonArray();
			for (int d = 1; d <= days(u); d++) {
				plan.add(arr(stops(u, d).map(Weather::cityOut)));
			}
			return ok("", "travelPlan", obj("name", s(u, "name"), "startTime", s(u, "date"), "travelCity", plan));
		case "/travelModel/removeTravelModel":
			life.remove(item("travel", r.get("travelId"), uuid));
			return ok("已删除");
		case "/lifeMix/getLifeModelList":
			return ok("", "info", arr(items(uuid, "calendar", "weather_notice", "travel", "family", "interest").map(Backend::module)
					.sorted(Comparator.comparing(m -> s(m, "orderdate")))));
		case "/community/getcThread":
			return threads(r, false);
		case "/mycommunity/list":
			return threads(r, true);
		case "/community/updateZan":
			user(uuid);
			JsonArray likes = thread(r.get("tid")).getAsJsonArray("likes");
			if (likes.contains(new JsonPrimitive(uuid))) {
				throw new Fail("40005", "您已经赞过了");
			}
			likes.add(uuid);
			return ok("点赞成功");
		case "/community/postcThread":
			user(uuid);
			byte[] image = r.files.get("image");
			BufferedImage bi = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
			if (bi == null) {
				throw new Fail("40005", "请添加图片");
			}
			int tid = ++seq;
			threads.add(obj("tid", tid, "uuid", uuid, "abstract", r.get("abstract"), "image", upload(image), "imagewidth", "" + bi.getWidth(),
					"imageheight", "" + bi.getHeight(), "location", r.get("location"), "weather", r.get("weather"), "degree", r.get("degree"),
					"createtime", LocalDateTime.now().format(TM), "istop", "0", "weblink", "/share/thread/" + tid, "likes", new JsonArray()));
			return ok("发布成功");
		case "/mycommunity/removeThread":
			u = thread(r.get("tid"));
			if (!s(u, "uuid").equals(uuid)) {
				throw new Fail("40005", "只能删除自己的帖子");
			}
			threads.remove(u);
			return ok("删除成功");
		case "/community/getNewthreadNum":
			int last = Integer.parseInt(r.get("id"));
			return ok("", "num", threads.stream().filter(t -> n(t, "tid") > last).count());
		case "/prizes/list":
			return ok("", "list", arr(pageOf(list(data.getAsJsonArray("prizes")).stream(), r.get("page"))
					.map(p -> pick(p, "id", "title", "icon_pic_url", "exchange_score", "exchange_type"))));
		case "/prizes/detail":
			return ok("", "info", prize(r.get("id")).deepCopy());
		case "/userPrizes/createUserPrize":
			return exchange(user(uuid), prize(r.get("prizeId")), Integer.parseInt(r.get("selectCount")));
		case "/userPrizes/getUserPrizeList":
			// -1 not used yet, 2 out of date; 1 (used) stays empty: nothing marks a prize used.
			return ok("", "list", arr(pageOf(userPrizes.stream().filter(x -> s(x, "uuid").equals(uuid) && r.get("status")
					.equals(now().compareTo(s(prize(s(x, "prizeId")), "used_end_at")) > 0 ? "2" : "-1")), r.get("page")).map(x -> {
						JsonObject p = prize(s(x, "prizeId"));
						return obj("prize_icon_pic_url", s(p, "icon_pic_url"), "prize_title", s(p, "title"), "user_prize_code", s(x, "code"),
								"prize_used_end_at", s(p, "used_end_at"), "created_at", s(x, "created"));
					})));
		case "/pushMessages/bindUserRegistrationIds":
			JsonArray regs = user(uuid).getAsJsonArray("regs");
			regs.remove(new JsonPrimitive(r.get("registration_id")));
			regs.add(r.get("registration_id"));
			return ok("绑定成功");
		case "/pushMessages/unBindUserRegistrationIds":
			user(uuid).getAsJsonArray("regs").remove(new JsonPrimitive(r.get("registration_id")));
			return ok("解绑成功");
		case "/tag/getTagsOfUser":
			return ok("", "data", arr(strings(user(uuid).getAsJsonArray("cities")).map(c -> new JsonPrimitive(c + "warning"))));
		}
		return null;
	}

	/** Pages on SERVER: the version file, member pages, pictures, uploads and detail pages. */
	static Object site(String path, Req r) throws IOException {
		String[] seg = path.split("/");
		String id = seg.length > 3 ? seg[3] : "";
		switch (path) {
		case "/ANDROID_NEWEST_VERSION.txt":
			return obj("versioncode", version, "desc", "享天气有新版本", "url", r.base + "/xiangtian.apk");
		case "/user/scoreRules":
			return html("积分规则", "<p>注册即得" + BONUS + "积分；每推荐一位好友注册，得" + REFERRAL + "积分。</p><p>积分可在积分商城兑换奖品，兑换时扣除相应积分。</p>");
		case "/user/recommend":
			long count = users.values().stream().filter(x -> s(x, "parent_user_code").equals(r.get("usercode"))).count();
			return html("推荐好友", "<p>好友注册时填写我的推荐码 <b>" + esc(r.get("usercode")) + "</b>，我即得" + REFERRAL + "积分。</p><p>已推荐" + count + "位好友。</p>");
		case "/user/memberPolicy":
			return html("会员政策", "<p>会员可同步我的城市，使用生活助手，发帖点赞，并用积分兑换奖品。</p><p>手机号只用于登录和找回密码。</p>");
		case "/hot":
			JsonObject c = Weather.city(r.get("cityCode"));
			return html(s(c, "cityName") + "热点天气", list(Weather.hot(c, r.base).getAsJsonArray("hotInfo")).stream()
					.map(h -> "<p>" + s(h, "title") + "</p>").collect(Collectors.joining()));
		}
		if (path.startsWith("/img/")) {
			Path f = Path.of(DIR, "img", seg[2]);
			return Files.exists(f) ? Files.readAllBytes(f) : null;
		}
		if (path.startsWith("/upload/")) {
			return files.get(path);
		}
		if (path.startsWith("/share/thread/")) {
			JsonObject t = thread(id);
			return html(esc(s(users.get(s(t, "uuid")), "nickname")) + "的分享", "<img src=\"" + s(t, "image") + "\" width=\"100%\"><p>"
					+ esc(s(t, "abstract")) + "</p><p>" + esc(s(t, "location") + " " + s(t, "weather") + " " + s(t, "degree")) + " " + s(t, "createtime") + "</p>");
		}
		if (path.startsWith("/life/travel/")) {
			JsonObject t = item("travel", id, null);
			StringBuilder b = new StringBuilder();
			for (int d = 1; d <= days(t); d++) {
				long off = ChronoUnit.DAYS.between(LocalDate.now(), date(t).plusDays(d - 1));
				b.append("<p>第").append(d).append("天 ").append(date(t).plusDays(d - 1).format(MD)).append("：").append(stops(t, d)
						.map(x -> s(x, "cityName") + " " + (off >= 0 && off < 7 ? Weather.brief(x, (int) off) : "暂无预报")).collect(Collectors.joining("，")))
						.append("</p>");
			}
			return html(esc(s(t, "name")), b.toString());
		}
		if (path.startsWith("/life/family/")) {
			JsonObject f = item("family", id, null), fc = Weather.city(s(f, "cityCode"));
			return html(esc(s(f, "personName")) + "的天气", "<p>" + cityName(f) + " 今天" + Weather.brief(fc, 0) + "</p>"
					+ list(Weather.hot(fc, r.base).getAsJsonArray("hotInfo")).stream().map(h -> "<p>" + s(h, "title") + "</p>").collect(Collectors.joining()));
		}
		if (path.startsWith("/life/interest/")) {
			JsonObject m = model(id);
			return html(s(m, "model_name"), "<p>" + (r.get("cityCode").isEmpty() ? s(m, "description")
					: s(Weather.interest(id, Weather.city(r.get("cityCode"))), "description")) + "</p>");
		}
		return null;
	}

	/** Exchanges points for a prize within its window, stock, per-user and per-day limits. */
	static JsonObject exchange(JsonObject u, JsonObject p, int count) {
		String now = now(), pid = s(p, "id");
		List<JsonObject> had = userPrizes.stream().filter(x -> s(x, "uuid").equals(s(u, "uuid")) && s(x, "prizeId").equals(pid))
				.collect(Collectors.toList());
		long today = had.stream().filter(x -> s(x, "created").startsWith(now.substring(0, 10))).count();
		int cost = count * n(p, "exchange_score");
		String why = n(p, "exchange_type") != 1 ? "该奖品只能抽奖"
				: now.compareTo(s(p, "activity_start_at")) < 0 ? "活动尚未开始"
				: now.compareTo(s(p, "activity_end_at")) > 0 ? "活动已结束"
				: n(p, "prize_total") >= 0 && n(p, "has_selected_count") + count > n(p, "prize_total") ? "奖品已兑完"
				: had.size() + count > n(p, "num_per_user") ? "每人限兑" + n(p, "num_per_user") + "件"
				: today + count > n(p, "num_per_day") ? "每人每天限兑" + n(p, "num_per_day") + "件"
				: n(u, "score") < cost ? "积分不足" : null;
		if (why != null) {
			throw new Fail("40005", why);
		}
		u.addProperty("score", "" + (n(u, "score") - cost));
		p.addProperty("has_selected_count", n(p, "has_selected_count") + count);
		List<String> codes = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			codes.add(UUID.randomUUID().toString().substring(0, 8).toUpperCase());
			userPrizes.add(obj("uuid", s(u, "uuid"), "prizeId", pid, "code", codes.get(i), "created", now));
		}
		return ok("兑换成功，兑换码：" + String.join("、", codes));
	}

	static JsonObject newUser(String phone, String username, String nickname, String sex, String source, String parent) {
		int id = ++seq;
		JsonObject u = obj("id", id, "uuid", UUID.randomUUID().toString(), "username", username, "phone", phone, "nickname", nickname,
				"sex", sex.isEmpty() ? "0" : sex, "loginSource", source, "imageurl", "", "score", "" + BONUS, "user_code",
				String.format("XT%04d", id), "parent_user_code", parent, "created", now(), "cities", new JsonArray(), "regs", new JsonArray());
		users.put(s(u, "uuid"), u);
		return u;
	}

	static JsonObject login(JsonObject u) {
		return ok("登录成功", "uuid", s(u, "uuid"), "username", s(u, "username"), "nickname", s(u, "nickname"), "phone", s(u, "phone"));
	}

	static JsonObject user(String uuid) {
		return Optional.ofNullable(users.get(uuid)).orElseThrow(() -> new Fail("40002", "用户不存在或未登录"));
	}

	/** The user with this user name or phone. */
	static JsonObject find(String name) {
		return users.values().stream().filter(u -> !name.isEmpty() && (s(u, "username").equals(name) || s(u, "phone").equals(name)))
				.findFirst().orElse(null);
	}

	static void code(String phone, String code) {
		String[] c = captchas.get(phone);
		if (c == null || !c[0].equals(code) || Long.parseLong(c[1]) < System.currentTimeMillis()) {
			throw new Fail("40003", "验证码错误或已过期");
		}
	}

	/** Stores an uploaded picture and returns its path. */
	static String upload(byte[] b) {
		String path = "/upload/" + (++seq) + ".jpg";
		files.put(path, b);
		return path;
	}

	static JsonObject thread(String tid) {
		return one(threads.stream().filter(t -> s(t, "tid").equals(tid)), "帖子不存在");
	}

	/** Threads (all, or the user's), pinned then newest first, with the user's likes. */
	static JsonObject threads(Req r, boolean mine) {
		String uuid = r.get("uuid");
		Stream<JsonObject> l = threads.stream().filter(t -> !mine || s(t, "uuid").equals(uuid))
				.sorted(Comparator.comparing((JsonObject t) -> s(t, "istop")).thenComparing(t -> n(t, "tid")).reversed());
		return ok("", "lastTID", threads.stream().mapToInt(t -> n(t, "tid")).max().orElse(0), "info", arr(pageOf(l, r.get("pageNo")).map(t -> {
			JsonObject o = t.deepCopy(), author = users.get(s(t, "uuid"));
			JsonArray likes = o.remove("likes").getAsJsonArray();
			o.remove("uuid");
			o.addProperty("nickname", s(author, "nickname"));
			o.addProperty("userphoto", s(author, "imageurl"));
			o.addProperty("iszan", likes.contains(new JsonPrimitive(uuid)) ? "1" : "0");
			o.addProperty("zancount", "" + likes.size());
			return o;
		})));
	}

	static JsonObject prize(String id) {
		return one(list(data.getAsJsonArray("prizes")).stream().filter(p -> s(p, "id").equals(id)), "奖品不存在");
	}

	static JsonObject model(String id) {
		return one(list(data.getAsJsonArray("interests")).stream().filter(m -> s(m, "model_id").equals(id)), "没有该兴趣");
	}

	/** An InterestModel, for a city or (cityCode "") from the catalogue. */
	static JsonObject interest(JsonObject m, String cityCode, String base) {
		JsonObject o = m.deepCopy();
		o.remove("temp");
		o.addProperty("citycode", cityCode);
		o.addProperty("model_city", cityCode.isEmpty() ? "" : s(Weather.city(cityCode), "cityName"));
		o.addProperty("detail_url", base + "/life/interest/" + s(m, "model_id") + "?cityCode=" + cityCode);
		return o;
	}

	static Stream<JsonObject> interestOf(Req r) {
		return items(r.get("uuid"), "interest").filter(i -> s(i, "model").equals(r.get("modelId")) && s(i, "cityCode").equals(r.get("cityCode")));
	}

	/** The user's life items of these kinds. */
	static Stream<JsonObject> items(String uuid, String... kinds) {
		return life.stream().filter(i -> s(i, "uuid").equals(uuid) && List.of(kinds).contains(s(i, "kind")));
	}

	/** A life item by kind and id, the user's when uuid is given. */
	static JsonObject item(String kind, String id, String uuid) {
		return one(life.stream().filter(i -> s(i, "kind").equals(kind) && s(i, "id").equals(id) && (uuid == null || s(i, "uuid").equals(uuid))),
				"记录不存在");
	}

	/** The user's item to save: a new one for id "" or "0", else the one to edit. */
	static JsonObject item(Req r, String kind, String id) {
		user(r.get("uuid"));
		if (!id.isEmpty() && !id.equals("0")) {
			return item(kind, id, r.get("uuid"));
		}
		JsonObject i = obj("id", ++seq, "uuid", r.get("uuid"), "kind", kind, "date", LocalDate.now().format(D8), "created", now());
		life.add(i);
		return i;
	}

	/** The item's date: a weekly calendar's next one, today for a rain alarm. */
	static LocalDate date(JsonObject i) {
		LocalDate d = s(i, "kind").equals("weather_notice") ? LocalDate.now() : LocalDate.parse(s(i, "date"), D8);
		while (i.has("isOrdered") && i.get("isOrdered").getAsBoolean() && d.isBefore(LocalDate.now())) {
			d = d.plusWeeks(1);
		}
		return d;
	}

	static JsonObject calendar(JsonObject i) {
		LocalDate d = date(i);
		return obj("calendarId", n(i, "id"), "type", s(i, "kind"), "orderdate", d.format(D8), "weekday", week(d), "orderLocation", cityName(i),
				"cityCode", s(i, "cityCode"), "event", s(i, "event"), "isOrdered", i.get("isOrdered").getAsBoolean(), "distance",
				"" + ChronoUnit.DAYS.between(LocalDate.now(), d));
	}

	/** A life item as a timeline row (CustomLifeModule). */
	static JsonObject module(JsonObject i) {
		String kind = s(i, "kind"), id = s(i, "id");
		LocalDate d = date(i);
		long days = ChronoUnit.DAYS.between(LocalDate.now(), d), hours = ChronoUnit.HOURS.between(LocalDateTime.parse(s(i, "created"), DT), LocalDateTime.now());
		JsonObject o = obj("life_type", kind.equals("travel") ? 2 : kind.equals("family") ? 3 : kind.equals("interest") ? 4 : 1, "order_id", n(i, "id"),
				"cityCode", s(i, "cityCode"), "order_city", cityName(i), "orderdate", d.format(D8), "date", d.format(MD), "weekday", week(d),
				"time_distance", days == 0 ? (hours < 1 ? "刚刚" : hours < 24 ? hours + "小时前" : "今天") : days > 0 && days <= 10 ? "距离" + days + "天" : d.format(D10));
		switch (kind) {
		case "travel":
			o.addProperty("order_desc", s(i, "name"));
			o.addProperty("detail_url", "/life/travel/" + id);
			break;
		case "family":
			o.addProperty("order_desc", s(i, "personName"));
			o.addProperty("detail_url", "/life/family/" + id);
			break;
		case "interest":
			o.addProperty("order_desc", s(model(s(i, "model")), "model_name"));
			o.addProperty("model_id", s(i, "model"));
			o.addProperty("detail_url", "/life/interest/" + s(i, "model") + "?cityCode=" + s(i, "cityCode"));
			break;
		default:
			o.addProperty("order_desc", s(i, "event").isEmpty() ? "下雨提醒" : s(i, "event"));
			o.addProperty("riliType", kind);
		}
		return o;
	}

	/** The number of days of a trip, and the cities of day d. */
	static int days(JsonObject t) {
		return list(t.getAsJsonArray("cities")).stream().mapToInt(c -> n(c, "dayIndex")).max().orElse(0);
	}

	static Stream<JsonObject> stops(JsonObject t, int d) {
		return list(t.getAsJsonArray("cities")).stream().filter(c -> n(c, "dayIndex") == d).map(c -> Weather.city(s(c, "cityCode")));
	}

	static String cityName(JsonObject i) {
		return s(i, "cityCode").isEmpty() ? "" : s(Weather.city(s(i, "cityCode")), "cityName");
	}

	// JSON and text helpers

	/** The first item, or a 40004 error saying what is missing. */
	static JsonObject one(Stream<JsonObject> s, String missing) {
		return s.findFirst().orElseThrow(() -> new Fail("40004", missing));
	}

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
		}
		return o;
	}

	/** The v1 envelope: code "0" (success), a message, and the payload keys. */
	static JsonObject ok(String message, Object... kv) {
		JsonObject o = obj(kv);
		o.addProperty("code", "0");
		o.addProperty("message", message);
		return o;
	}

	/** A weather-service reply: the bare object with an empty message. */
	static JsonObject w(JsonObject o) {
		o.addProperty("code", "0");
		o.addProperty("message", "");
		return o;
	}

	static JsonArray arr(Stream<? extends JsonElement> s) {
		JsonArray a = new JsonArray();
		s.forEach(a::add);
		return a;
	}

	static List<JsonObject> list(JsonArray a) {
		return a.asList().stream().map(JsonElement::getAsJsonObject).collect(Collectors.toList());
	}

	static Stream<String> strings(JsonArray a) {
		return a.asList().stream().map(JsonElement::getAsString);
	}

	static <T> Stream<T> pageOf(Stream<T> s, String page) {
		return s.skip((Integer.parseInt(page) - 1L) * PAGE).limit(PAGE);
	}

	static JsonObject pick(JsonObject o, String... keys) {
		JsonObject p = new JsonObject();
		for (String k : keys) {
			p.add(k, o.get(k).deepCopy());
		}
		return p;
	}

	static JsonObject set(JsonObject o, Req r, String... keys) {
		for (String k : keys) {
			o.addProperty(k, r.get(k));
		}
		return o;
	}

	static String s(JsonObject o, String k) {
		return o == null || !o.has(k) ? "" : o.get(k).getAsString();
	}

	static int n(JsonObject o, String k) {
		return o.get(k).getAsInt();
	}

	static double num(JsonObject o, String k) {
		return o.get(k).getAsDouble();
	}

	static double dbl(Req r, String k) {
		return r.get(k).isEmpty() ? 0 : Double.parseDouble(r.get(k));
	}

	static String f1(double d) {
		return String.format(java.util.Locale.ROOT, "%.1f", d);
	}

	static String now() {
		return LocalDateTime.now().format(DT);
	}

	static String hourNow() {
		return LocalDateTime.now().truncatedTo(ChronoUnit.HOURS).format(DT);
	}

	static String week(LocalDate d) {
		return "星期" + "日一二三四五六".charAt(d.getDayOfWeek().getValue() % 7);
	}

	/** A place name without its 市/区/县 suffix. */
	static String bare(String name) {
		return name.replaceAll("(新区|市|区|县)$", "");
	}

	/** Base64 (standard or URL-safe, padding optional; '+' may have become ' ') decoded as UTF-8, or "". */
	static String unb64(String s) {
		String b = s.replace(' ', '+').replace('-', '+').replace('_', '/').replaceAll("[\\s=]", "");
		try {
			return new String(Base64.getDecoder().decode(b + "===".substring(0, (4 - b.length() % 4) % 4)), UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
	}

	/** An error reply: {code, message}. */
	static class Fail extends RuntimeException {
		final String code;

		Fail(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** A request's parameters from the query (not URL-decoded by the client: '+' stays), a form, a multipart or a JSON body. */
	static class Req {
		final Map<String, String> p = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		final String base;
		JsonObject json;

		Req(HttpExchange ex) throws IOException {
			base = "http://" + ex.getRequestHeaders().getFirst("Host");
			String q = ex.getRequestURI().getRawQuery(), type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (q != null) {
				parse(q.replace("+", "%2B"));
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			if (type.startsWith("multipart/")) {
				String all = new String(body, ISO_8859_1);
				for (String part : all.split(Pattern.quote("--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1")))) {
					int i = part.indexOf("\r\n\r\n");
					Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
					if (i > 0 && m.find() && m.start() < i) {
						byte[] v = part.substring(i + 4, part.length() - 2).getBytes(ISO_8859_1);
						if (part.substring(0, i).contains("filename=")) {
							files.put(m.group(1), v);
						} else {
							p.put(m.group(1), new String(v, UTF_8));
						}
					}
				}
			} else if (type.contains("json")) {
				json = JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
				json.entrySet().stream().filter(e -> e.getValue().isJsonPrimitive()).forEach(e -> p.put(e.getKey(), e.getValue().getAsString()));
			} else if (body.length > 0) {
				parse(new String(body, UTF_8));
			}
		}

		void parse(String s) {
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), UTF_8));
				}
			}
		}

		String get(String k) {
			return p.getOrDefault(k, "");
		}
	}
}
