/*
 * Drives the side menu's stored-city list of MainActivity under Robolectric. menu() opens the
 * menu. choose() starts the city chooser from the intent the menu started and waits for its four
 * sections. pick() clicks an entry, passes the chooser's result intent back to MainActivity and
 * settles. Assertions read the list through names(), which populates the ListView and joins full
 * city names with spaces, and compare it with CacheCenter's stored cities or with the account's
 * cities on the server. Cities seeded through CacheCenter before menu() are the list's starting
 * content.
 */
package com.mirito.xiangtian;

import static com.mirito.xiangtian.HomeTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.mirito.xiangtian.bean.City;
import com.mirito.xiangtian.bean.User;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.CityServiceCenter;
import com.mirito.xiangtian.service.UserServiceCenter;
import com.mirito.xiangtian.ui.MainActivity;
import com.mirito.xiangtian.ui.life.ChooseCityActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The side menu "my cities" (CustomCityFragment) with ChooseCityActivity. */
public class MyCitiesTest extends AppTest {

	/**
	 * Searches each name and keeps its first match, so the returned list follows the argument
	 * order.
	 */
	private static List<City> cities(String... names) {
		List<City> list = new ArrayList<City>();
		for (String name : names)
			list.add(CityServiceCenter.getSearchCities(name).getInfo().get(0));
		return list;
	}

	/** Home in Haidian with the side menu open. */
	private static MainActivity menu() {
		locateBeijing();
		MainActivity a = startMain();
		a.findViewById(R.id.btn_custom_city).performClick();
		return a;
	}

	private static ListView rows(MainActivity a) {
		ListView lv = a.findViewById(R.id.lv_stored_city);
		// populateItems builds the row views so that getChildAt and item clicks can reach them.
		shadowOf(lv).populateItems();
		return lv;
	}

	private static String names(MainActivity a) {
		ListView lv = rows(a);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < lv.getCount(); i++)
			b.append(((City) lv.getItemAtPosition(i)).getCityFullName()).append(' ');
		// trim drops the trailing space; an empty list gives an empty string.
		return b.toString().trim();
	}

	/** 添加城市 opens ChooseCityActivity; returns it once its sections are loaded. */
	private static ChooseCityActivity choose(MainActivity a) {
		a.findViewById(R.id.ll_add_city).performClick();
		// Peeking leaves the started intent queued, so pick() can still take it with
		// getNextStartedActivityForResult and hand it to receiveResult, which matches the result
		// to this request.
		Intent i = shadowOf(a).peekNextStartedActivityForResult().intent;
		ChooseCityActivity c = Robolectric.buildActivity(ChooseCityActivity.class, i).setup().get();
		// Sections load after setup; the tests address sections 1 and 2 by index through
		// section(), so all four must be present first.
		waitFor(() -> ((ViewGroup) c.findViewById(R.id.ll_city_container)).getChildCount() == 4);
		return c;
	}

	/** Picks item i of a list or grid of the chooser and hands its result back to the menu. */
	private static void pick(MainActivity a, ChooseCityActivity c, AdapterView<?> list, int i) {
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(i), i, 0);
		// A pick must finish the chooser before its result intent is read.
		assertTrue(c.isFinishing());
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				shadowOf(c).getResultIntent());
		settle();
	}

	private static AdapterView<?> section(ChooseCityActivity c, int index) {
		return ((ViewGroup) c.findViewById(R.id.ll_city_container)).getChildAt(index).findViewById(R.id.gv_header_hot_city);
	}

	/**
	 * Clicks the first view inside the row's second child, which acts as the row's delete button;
	 * the click is sent even when the row is not scrolled open.
	 */
	private static void delete(ListView lv, int row) {
		((ViewGroup) ((ViewGroup) lv.getChildAt(row)).getChildAt(1)).getChildAt(0).performClick();
	}

	@Test
	public void addCityBySearchListsAndLocation() {
		MainActivity a = menu();
		ChooseCityActivity c = choose(a);
		((EditText) c.findViewById(R.id.et_search_content_life)).setText("nowhere");
		// A search with no match shows the 无结果 toast instead of rows.
		waitFor(() -> "无结果".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) c.findViewById(R.id.et_search_content_life)).setText("上海");
		ListView found = c.findViewById(R.id.lv_search_city_life);
		// The search for 上海 yields two rows, and row 0 is the one stored as 上海市.
		waitFor(() -> found.getCount() == 2);
		pick(a, c, found, 0);
		assertEquals("上海市", names(a));
		// Adding a city also makes it the home screen's current city.
		waitFor(() -> "上海市".equals(text(a, R.id.tv_cur_city)));

		c = choose(a);
		assertEquals("国内热门城市", text(((ViewGroup) c.findViewById(R.id.ll_city_container)).getChildAt(2), R.id.tv_header_choose_city));
		// Item 1 of the hot-city grid is a city already stored, so the duplicate toast appears and
		// the list stays as it was.
		pick(a, c, section(c, 2), 1);
		assertEquals("位置已存在,无法重复添加", ShadowToast.getTextOfLatestToast());
		assertEquals("上海市", names(a));
		c = choose(a);
		AdapterView<?> nearby = section(c, 1);
		// The item is read before the pick, because picking finishes the chooser.
		City near = (City) nearby.getItemAtPosition(1);
		pick(a, c, nearby, 1);
		ChooseCityActivity located = choose(a);
		assertEquals("海淀", text(located, R.id.tv_loc_city_header));
		// Tapping the located header returns the located district, which the list shows as 北京市海淀区.
		located.findViewById(R.id.tv_loc_city_header).performClick();
		waitFor(located::isFinishing);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				shadowOf(located).getResultIntent());
		settle();
		assertEquals("上海市 " + near.getCityFullName() + " 北京市海淀区", names(a));
		// The cache holds three cities; the rejected duplicate is not among them.
		assertEquals(3, CacheCenter.getCustomCity().size());
	}

	@Test
	public void saveLocatedCity() {
		MainActivity a = menu();
		a.findViewById(R.id.tv_add_loc_city).performClick();
		// A saved located city is listed as district plus street.
		assertEquals("海淀 中关村大街", names(a));
		assertEquals("101010200", CacheCenter.getCustomCity().get(0).getCityCode());
		a.findViewById(R.id.tv_add_loc_city).performClick();
		settle();
		assertEquals("位置已存在,无法重复添加", ShadowToast.getTextOfLatestToast());
		// A second save of the same location is refused with the toast and adds no row.
		assertEquals(1, rows(a).getCount());
	}

	@Test
	public void switchHomeBetweenCitiesAndLocation() {
		CacheCenter.cacheCustomCity(cities("上海", "广州"));
		MainActivity a = menu();
		ListView lv = rows(a);
		// Row 1 is 广州, because cities() keeps the argument order.
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		waitFor(() -> "广州市".equals(text(a, R.id.tv_cur_city)) && !text(a, R.id.tv_temp_now).isEmpty());
		// The location marker is hidden while home shows a stored city, and visible again once
		// home returns to the located place.
		assertEquals(View.GONE, a.findViewById(R.id.iv_loc_city_first_screen).getVisibility());
		a.findViewById(R.id.tv_cur_city).performClick();
		a.findViewById(R.id.ll_add_loc_city).performClick();
		waitFor(() -> "海淀 中关村大街".equals(text(a, R.id.tv_cur_city)) && !text(a, R.id.tv_temp_now).isEmpty());
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_loc_city_first_screen).getVisibility());
	}

	@Test
	public void removeCityBySwipeAndInEditMode() {
		CacheCenter.cacheCustomCity(cities("上海", "广州", "深圳"));
		MainActivity a = menu();
		// Deleting the middle row leaves the first and last cities in order.
		delete(rows(a), 1);
		assertEquals("上海市 深圳市", names(a));
		a.findViewById(R.id.cb_edit_stored_city).performClick();
		assertEquals("完成", text(a, R.id.cb_edit_stored_city));
		ListView lv = rows(a);
		lv.getChildAt(0).findViewById(R.id.iv_item_lv_stored_city).performClick();
		// In edit mode, tapping a row's icon scrolls that row open, which gives a positive
		// scrollX.
		assertTrue(lv.getChildAt(0).getScrollX() > 0);
		delete(lv, 0);
		assertEquals("深圳市", names(a));
		// Deletion also updates the cached list, not only the view.
		assertEquals("深圳市", CacheCenter.getCustomCity().get(0).getCityFullName());
		assertEquals(1, CacheCenter.getCustomCity().size());
		a.findViewById(R.id.cb_edit_stored_city).performClick();
		assertEquals("编辑", text(a, R.id.cb_edit_stored_city));
	}

	@Test
	public void loginLaterLoadsAndSyncsAccountCities() throws Exception {
		// The account's server list gets one city code while the local cache holds 深圳, so the test
		// can see which source the menu shows.
		String phone = register("secret1", "");
		User user = UserServiceCenter.userLogin(phone, "secret1").getInfo();
		UserServiceCenter.updateCustomCity(user.getUuid(), new JSONArray().put(new JSONObject().put("cityCode", "101020100")));
		CacheCenter.cacheCustomCity(cities("深圳"));
		MainActivity a = menu();
		assertEquals("深圳市", names(a));
		// logging in as LoginActivity does: the user cached, then on_user_change
		CacheCenter.cacheCurrentUser(user);
		LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("on_user_change"));
		// On on_user_change, the menu replaces the local cities with the account's cities.
		waitFor(() -> "上海市".equals(names(a)));
		delete(rows(a), 0);
		// A deletion while logged in is synced to the server, leaving the account with no cities.
		waitFor(() -> UserServiceCenter.getUserCities(user.getUuid()).getInfo().isEmpty());
	}

	@Test
	public void loggedInCitiesComeFromAccount() throws Exception {
		User user = loggedIn();
		UserServiceCenter.updateCustomCity(user.getUuid(), new JSONArray().put(new JSONObject().put("cityCode", "101020100")));
		MainActivity a = menu();
		waitFor(() -> "上海市".equals(names(a)));
		ChooseCityActivity c = choose(a);
		// Item 2 of the hot-city grid is the city later checked as 广州市.
		pick(a, c, section(c, 2), 2);
		waitFor(() -> "我的城市已同步".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, UserServiceCenter.getUserCities(user.getUuid()).getInfo().size());
		// Removing row 0 (上海市) leaves 广州市 both on the server and in the menu.
		delete(rows(a), 0);
		waitFor(() -> UserServiceCenter.getUserCities(user.getUuid()).getInfo().size() == 1);
		assertEquals("广州市", UserServiceCenter.getUserCities(user.getUuid()).getInfo().get(0).getCityFullName());
		assertEquals("广州市", names(a));
	}
}
