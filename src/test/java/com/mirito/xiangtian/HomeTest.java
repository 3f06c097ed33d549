/*
 * Robolectric tests of the home screen: the located city's weather, the forecasts, token refresh,
 * warnings, news, sharing, live maps and the GIS map. Most tests start from home(), which locates
 * the device in Haidian and waits for the current temperature. Expected counts are fetched again
 * from WeatherServiceCenter with the same arguments, so the assertions follow whatever data the
 * backend returns. Private library state, such as chart data, map overlays and marker bitmaps, is
 * read through the reflective field helper.
 */
package com.mirito.xiangtian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollViewObservable;
import com.github.mikephil.charting.data.LineData;
import com.mirito.xiangtian.bean.City;
import com.mirito.xiangtian.bean.GIS;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.CityServiceCenter;
import com.mirito.xiangtian.service.WeatherServiceCenter;
import com.mirito.xiangtian.ui.MainActivity;
import com.mirito.xiangtian.ui.WebViewActivity;
import com.mirito.xiangtian.ui.home.GISActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.Backend;

/** Home (WeatherFragment): the located city's weather, forecast, warnings, news, sharing, maps. */
public class HomeTest extends AppTest {

	static String text(android.app.Activity a, int id) {
		// Searches the whole window, so any view in the activity can be read.
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Home in Haidian, once its first screen shows the temperature. */
	static MainActivity home() {
		// The location must be set before MainActivity starts, so the first screen loads Haidian.
		locateBeijing();
		MainActivity a = startMain();
		waitFor(() -> !text(a, R.id.tv_temp_now).isEmpty());
		return a;
	}

	/** The points a chart draws (0 when it has no data). */
	private static int points(View chart) {
		// Reads the chart's private data. A chart that has no data yet counts 0 points; otherwise
		// the count is its number of x values.
		LineData d = (LineData) field(chart, "mData");
		return d == null ? 0 : d.xVals.size();
	}

	private static Intent next(MainActivity a, Class<?> cls) {
		// Takes the intent the activity started next and checks that it targets cls.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void locatedCityWeather() {
		MainActivity a = home();
		View bg = a.findViewById(R.id.rl_first_screen);
		// the weather background comes from the backend (an 8 px picture)
		waitFor(() -> !text(a, R.id.tv_rise_time).isEmpty() && text(a, R.id.tv_aqi).startsWith("AQI ")
				&& bg.getBackground() instanceof BitmapDrawable && ((BitmapDrawable) bg.getBackground()).getBitmap().getWidth() == 8);
		// The located place shows its district and street, with the location icon visible.
		assertEquals("海淀 中关村大街", text(a, R.id.tv_cur_city));
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_loc_city_first_screen).getVisibility());
		assertTrue(text(a, R.id.tv_temp_now).matches("-?\\d+(\\.\\d+)?°"));
		assertFalse(text(a, R.id.tv_weather_desc).isEmpty());
		assertTrue(text(a, R.id.tv_temp_max).matches("-?\\d+°"));
		assertTrue(text(a, R.id.tv_pm25_top).startsWith("PM2.5 "));
		assertEquals("湿度：40%", text(a, R.id.tv_humidity_real_state));
		assertTrue(text(a, R.id.tv_wind_dir_real_state).startsWith("风向："));
		assertEquals("风速：5.4 m/s 3级", text(a, R.id.tv_wind_speed_real_state));
		assertTrue(text(a, R.id.tv_rise_time).matches("\\d\\d:\\d\\d") && text(a, R.id.tv_set_time).matches("\\d\\d:\\d\\d"));
		assertFalse(text(a, R.id.tv_next_rain_left).isEmpty());
		// The AQI chart must have more than one point.
		assertTrue(points(a.findViewById(R.id.home_chart_aqi)) > 1);
		View blur = a.findViewById(R.id.rl_first_screen_blur);
		// scrolled down, the first screen gets a blurred copy of its background
		((PullToRefreshScrollViewObservable) a.findViewById(R.id.refresh_scroll_view_home)).getRefreshableView().scrollTo(0, 300);
		// The blurred background is set only once the page is scrolled.
		assertTrue(blur.getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void weekAndHourlyForecast() {
		MainActivity a = home();
		ViewGroup days = a.findViewById(R.id.ll_top_week_hour), hours = a.findViewById(R.id.ll_hourly_forecast);
		// The expected day count is fetched again with the same city code and day count.
		int n = WeatherServiceCenter.getForecast("101010200", "", "", "", CacheCenter.getAccessToken(), "7").getInfo()
				.getWeatherInfo().size();
		waitFor(() -> days.getChildCount() == n && hours.getChildCount() > 0);
		settle();
		assertEquals(n, days.getChildCount());
		assertEquals(n, ((ViewGroup) a.findViewById(R.id.ll_bottom_week_hour)).getChildCount());
		assertEquals(n, points(a.findViewById(R.id.home_chart_week)));
		StringBuilder week = new StringBuilder();
		for (int i = 0; i < n; i++)
			week.append(text(days.getChildAt(i), R.id.tv_week_item_week_weather_top)).append(' ');
		// The week row's labels start with today and tomorrow, next to each other.
		assertTrue(week.toString(), week.toString().contains("今天 明天"));
		// The hourly status text is cleared once the hourly forecast has loaded.
		assertEquals("", text(a, R.id.tv_hourly_forecast_status));
	}

	@Test
	public void tokenRefreshOn40006() {
		MainActivity a = home();
		// Tokens are expired on the backend. The next request must fetch a new token, so the
		// cached token changes, and still load the weather, including the update time.
		Backend.expireTokens();
		String old = CacheCenter.getAccessToken();
		a.findViewById(R.id.tv_cur_city).performClick();
		a.findViewById(R.id.ll_add_loc_city).performClick();
		waitFor(() -> !old.equals(CacheCenter.getAccessToken()) && !text(a, R.id.tv_temp_now).isEmpty()
				&& text(a, R.id.tv_first_screen_update_time).endsWith("更新"));
	}

	@Test
	public void warningDialog() {
		// Guangzhou is stored as a custom city before the start, so it is row 0 of the stored-city
		// list.
		City gz = CityServiceCenter.getSearchCities("广州").getInfo().get(0);
		CacheCenter.cacheCustomCity(Arrays.asList(gz));
		MainActivity a = home();
		a.findViewById(R.id.btn_custom_city).performClick();
		ListView cities = a.findViewById(R.id.lv_stored_city);
		cities.performItemClick(cities.getChildAt(0), 0, 0);
		ListView warnings = a.findViewById(R.id.lv_warning);
		// Switching to Guangzhou loads exactly one warning.
		waitFor(() -> "广州市".equals(text(a, R.id.tv_cur_city)) && warnings.getCount() == 1);
		shadowOf(warnings).populateItems();
		ImageView icon = warnings.getChildAt(0).findViewById(R.id.iv_item_lv_warning);
		// The warning's icon is chosen from its type and level.
		assertEquals(R.drawable.warn_rainstorm_yellow, shadowOf(icon.getDrawable()).getCreatedFromResId());
		warnings.performItemClick(warnings.getChildAt(0), 0, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(text(d.getWindow().getDecorView(), R.id.tv_warning_content).contains("广州市气象台发布暴雨黄色预警信号"));
		// The finish button closes the warning dialog.
		d.getWindow().findViewById(R.id.btn_finish).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void closedHomeIgnoresCityChange() {
		CacheCenter.cacheCustomCity(Arrays.asList(CityServiceCenter.getSearchCities("广州").getInfo().get(0)));
		locateBeijing();
		ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
		// A first MainActivity loads fully, then is destroyed before a second one starts.
		waitFor(() -> !text(closed.get(), R.id.tv_temp_now).isEmpty());
		settle();
		closed.pause().stop().destroy();
		MainActivity a = home();
		a.findViewById(R.id.btn_custom_city).performClick();
		ListView cities = a.findViewById(R.id.lv_stored_city);
		cities.performItemClick(cities.getChildAt(0), 0, 0);
		// No assertion follows: the test passes if switching city on the second instance completes
		// without the destroyed first one throwing.
		waitFor(() -> "广州市".equals(text(a, R.id.tv_cur_city)) && !text(a, R.id.tv_temp_now).isEmpty());
		settle();
	}

	@Test
	public void hotWeatherNewsOpensPage() {
		MainActivity a = home();
		ListView news = a.findViewById(R.id.home_lv_news);
		waitFor(() -> !text(a, R.id.tv_hot_weather).isEmpty() && news.getCount() > 0);
		a.findViewById(R.id.tv_hot_weather).performClick();
		Intent page = next(a, WebViewActivity.class);
		// The hot-weather page's URL carries the located city code.
		assertTrue(page.getDataString(), page.getDataString().contains("/hot?cityCode=101010200"));
		shadowOf(news).populateItems();
		news.performItemClick(news.getChildAt(0), 0, 0);
		assertNotNull(next(a, WebViewActivity.class).getData());
		// WebViewActivity loads the URL given as the intent's data.
		WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		assertEquals(page.getDataString(), shadowOf((android.webkit.WebView) w.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	@Test
	public void shareWeatherCard() {
		MainActivity a = home();
		View first = a.findViewById(R.id.fl_root_first_screen);
		first.performLongClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
		Bitmap shot = BitmapFactory.decodeFile(image.getPath());
		// The shared card is a screenshot of the first screen at half its width, rounded.
		assertEquals(Math.round(first.getWidth() / 2f), shot.getWidth());
	}

	@Test
	public void liveMapPages() {
		MainActivity a = home();
		int[] ids = {R.id.tv_radar, R.id.tv_cloud, R.id.tv_typhoon, R.id.tv_thunder};
		// Pages in the same order as ids; the thunder button opens the "light" page.
		String[] pages = {"radar", "cloud", "typhoon", "light"};
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			assertEquals("http://weather-share.example/share/live/" + pages[i], next(a, WebViewActivity.class).getDataString());
		}
	}

	@Test
	public void gisMarkersAtEachScale() {
		MainActivity a = home();
		a.findViewById(R.id.tv_gis).performClick();
		GISActivity g = Robolectric.buildActivity(GISActivity.class, next(a, GISActivity.class)).setup().get();
		// The map's private overlay list is read once and watched as markers change.
		List<?> markers = (List<?>) field(((MapView) g.findViewById(R.id.mapview_gis)).getMap(), "mOverlays");
		int[] buttons = {R.id.gis_city, R.id.gis_street, R.id.gis_distinct, R.id.gis_province};
		String[] scales = {"scaleCity", "scaleStreet", "scaleSubCity", "scaleProvince"};
		for (int i = 0; i < buttons.length; i++) {
			g.findViewById(buttons[i]).performClick();
			// The expected marker count is fetched again with the same coordinates and scale.
			int n = WeatherServiceCenter.getGISList(39.96, 116.30, scales[i]).getInfo().size();
			waitFor(() -> markers.size() == n);
			settle();
			assertEquals(scales[i], n, markers.size());
		}
		// each marker's picture changes from "loading" (address and spinner) to the place's weather
		List<Bitmap> loading = new ArrayList<Bitmap>();
		// Rebuilds each marker's "loading" picture from the overlay layout with the place's
		// address, for comparison with the live icons.
		for (GIS place : WeatherServiceCenter.getGISList(39.96, 116.30, "scaleProvince").getInfo()) {
			View v = LayoutInflater.from(g).inflate(R.layout.overlay_gis, null);
			((TextView) v.findViewById(R.id.tv_address_overlay_gis)).setText(place.getAddress());
			loading.add(picture(BitmapDescriptorFactory.fromView(v)));
		}
		// Done once no marker's icon is pixel-equal, by sameAs, to any loading picture.
		waitFor(() -> markers.stream().allMatch(m -> loading.stream().noneMatch(picture(field(m, "icon"))::sameAs)));
	}

	@Test
	public void gisScaleOfLastChange() {
		MainActivity a = home();
		a.findViewById(R.id.tv_gis).performClick();
		GISActivity g = Robolectric.buildActivity(GISActivity.class, next(a, GISActivity.class)).setup().get();
		BaiduMap map = ((MapView) g.findViewById(R.id.mapview_gis)).getMap();
		List<?> markers = (List<?>) field(map, "mOverlays");
		int street = WeatherServiceCenter.getGISList(39.96, 116.30, "scaleStreet").getInfo().size();
		int city = WeatherServiceCenter.getGISList(39.96, 116.30, "scaleCity").getInfo().size();
		// two scales picked at once: only the last one's markers show
		g.findViewById(R.id.gis_province).performClick();
		g.findViewById(R.id.gis_street).performClick();
		// Only the street scale's markers remain, not the province's.
		waitFor(() -> markers.size() == street);
		settle();
		assertEquals(street, markers.size());
		// a pinch from the city scale straight to 15.3 shows the street scale
		g.findViewById(R.id.gis_city).performClick();
		waitFor(() -> markers.size() == city);
		settle();
		// The zoom is set directly, with no button, and the markers must switch to the street
		// scale.
		map.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(15.3f).build()));
		waitFor(() -> markers.size() == street);
	}

	/**
	 * getDeclaredField looks only at the object's own class, not its superclasses. Any reflective
	 * failure becomes an AssertionError.
	 */
	private static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Bitmap picture(Object descriptor) {
		// Reads a marker descriptor's private bitmap.
		return (Bitmap) field(descriptor, "bitmap");
	}
}
