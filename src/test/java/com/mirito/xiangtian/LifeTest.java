/*
 * Drives the logged-in Life tab of MainActivity under Robolectric against the test backend. Each
 * test seeds reminders, trips, family notices or interests through LifeServiceCenter, opens the
 * tab, and checks what the timeline list shows and what the server then holds. The helpers chain
 * screens together: addFromList or tapRow captures the Intent MainActivity starts, open builds
 * that activity from it, chooseCity runs ChooseCityActivity and feeds its pick back, and back
 * hands a finished child's result to its parent, which is what makes the tab reload. The helpers
 * share the fields user, main and mainScreen, so a test's own login must come before lifeTab, and
 * lifeTab must come before any timeline helper. Screens fill in after server calls, so checks poll
 * with waitFor rather than asserting once.
 */
package com.mirito.xiangtian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mirito.xiangtian.bean.CustomLifeModule;
import com.mirito.xiangtian.bean.FamilyNotice;
import com.mirito.xiangtian.bean.InterestModel;
import com.mirito.xiangtian.bean.TravelPlanAbstract;
import com.mirito.xiangtian.bean.User;
import com.mirito.xiangtian.bean.WeatherCalendar;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.LifeServiceCenter;
import com.mirito.xiangtian.service.ServiceCenter;
import com.mirito.xiangtian.ui.MainActivity;
import com.mirito.xiangtian.ui.life.AddTravelActivity;
import com.mirito.xiangtian.ui.life.CalendarActivity;
import com.mirito.xiangtian.ui.life.ChooseCityActivity;
import com.mirito.xiangtian.ui.life.FamilyActivity;
import com.mirito.xiangtian.ui.life.FamilyDetailActivity;
import com.mirito.xiangtian.ui.life.FamilyNoticePhoneActivity;
import com.mirito.xiangtian.ui.life.InterestDetailActivity;
import com.mirito.xiangtian.ui.life.MyInterestActivity;
import com.mirito.xiangtian.ui.life.TravelDetailActivity;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.view.PullToRefreshSwipeMenuListView;
import com.mirito.xiangtian.view.WheelView;

import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Backend;

/** The Life tab (NewLifeFragment), logged in: the timeline, the add list and the screens they open. */
public class LifeTest extends AppTest {

	/**
	 * Set by login. lifeTab logs in a new user only while this is still null, so a test that
	 * seeded data for its own login keeps that user.
	 */
	private User user;
	private MainActivity main;
	/**
	 * Kept so tests can recreate or destroy the main screen. After mainScreen.recreate(), main
	 * must be read again from it, because the old instance is gone.
	 */
	private ActivityController<MainActivity> mainScreen;

	/** A new user, logged in. */
	private String login() {
		user = loggedIn();
		return user.getUuid();
	}

	/** MainActivity on the Life tab (for a new user unless one is logged in). */
	private void lifeTab() {
		locateBeijing();
		if (user == null)
			login();
		// setup() takes MainActivity through create, start and resume to a visible state before
		// any tab is tapped.
		mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainScreen.get();
		settle();
		// the Home tab gets the weather service's token first
		waitFor(() -> CacheCenter.getAccessToken() != null);
		// The Life tab is tapped only after the token exists; settle then lets the tab run its
		// first load.
		main.findViewById(R.id.main_tab_life).performClick();
		settle();
	}

	private ListView timelineView() {
		// The pull-to-refresh wrapper holds the real ListView. Its adapter's items are the
		// CustomLifeModule objects that weathered reads.
		return ((PullToRefreshSwipeMenuListView) main.findViewById(R.id.custom_life_module_list_view)).getRefreshableView();
	}

	/** The timeline's rows as shown: date week type desc distance city-weather. */
	private List<String> timeline() {
		ListView lv = timelineView();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Passing a null convertView builds a fresh row view, so any row can be read even if
			// it is not laid out on screen.
			View row = lv.getAdapter().getView(i, null, lv);
			StringBuilder s = new StringBuilder();
			for (int id : new int[] {R.id.tv_date, R.id.tv_week, R.id.tv_module_type, R.id.tv_order_desc, R.id.tv_day_distance,
					R.id.tv_city_weather}) {
				// Joins the six texts with "|" and no separator before the first, giving for
				// example "<date>|<weekday>|旅行行程|出差|距离1天|广州" for a trip, whose city-weather text
				// holds only the city.
				s.append(s.length() == 0 ? "" : "|").append(((TextView) row.findViewById(id)).getText());
			}
			rows.add(s.toString());
		}
		return rows;
	}

	/** The timeline holds n items and each (but a trip) has its weather. */
	private boolean weathered(int n) {
		ListAdapter a = timelineView().getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			CustomLifeModule m = (CustomLifeModule) a.getItem(i);
			// Items of life_type 2 are not required to have weather; they match the doc's
			// exception for trips, whose rows show no weather after the city.
			if (m.getLife_type() != 2 && m.getWeather() == null)
				return false;
		}
		// The count is checked only after every item has its weather. A shorter list returns
		// false, so waitFor keeps polling until the reload brings all n items.
		return a.getCount() == n;
	}

	private boolean showsTimeline() {
		// The tab shows one of two lists: the timeline when there are items, the add list
		// otherwise. False here means the add list is on show, for example for a user with nothing
		// saved.
		return main.findViewById(R.id.custom_life_module_list_view).getVisibility() == View.VISIBLE
				&& main.findViewById(R.id.life_module_list_view).getVisibility() == View.GONE;
	}

	/** Taps the add list's row (1 calendar, 2 travel, 3 family, 4 interest); returns the intent it starts. */
	private Intent addFromList(int type) {
		ListView lv = main.findViewById(R.id.life_module_list_view);
		// The add list is 1-based in the doc but 0-based in the adapter, so type 2 taps position
		// 1. performItemClick runs the list's item listener as a tap would.
		lv.performItemClick(lv.getAdapter().getView(type - 1, null, lv), type - 1, type - 1);
		// getNextStartedActivity removes the intent it returns, so each started screen can be
		// fetched only once.
		return shadowOf(main).getNextStartedActivity();
	}

	private static <T extends Activity> T open(Class<T> cls, Intent i) {
		// Fails at once if the intent targets another screen. Otherwise it builds the screen with
		// that intent as its launch intent, so the screen sees the extras the app passed.
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Taps v (which opens ChooseCityActivity), searches name there, taps the first hit, hands the city back to a. */
	private static void chooseCity(Activity a, View v, String name) {
		chooseCityAfter(a, v::performClick, name);
	}

	/** As tap (which opens ChooseCityActivity) goes on, picks the city named name and hands it back to a. */
	private static void chooseCityAfter(Activity a, Runnable tap, String name) {
		tap.run();
		// The same intent is used at the end as the request key, so the result reaches whatever a
		// asked for.
		Intent req = shadowOf(a).getNextStartedActivity();
		ChooseCityActivity c = open(ChooseCityActivity.class, req);
		((EditText) c.findViewById(R.id.et_search_content_life)).setText(name);
		ListView lv = c.findViewById(R.id.lv_search_city_life);
		// Search hits arrive asynchronously; the first hit is the one tapped.
		waitFor(() -> lv.getAdapter().getCount() > 0);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		// Tapping a hit must finish the picker with its result already set; otherwise there would
		// be no city to hand back.
		assertTrue(c.isFinishing());
		// receiveResult matches req to the request a made with startActivityForResult and calls
		// a's onActivityResult with the picker's code and data.
		shadowOf(a).receiveResult(req, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
	}

	/** Waits until child (started by parent with req) closes and hands its result back. */
	private static void back(Activity parent, Intent req, Activity child) {
		// The child may finish only after its own server call returns, so this polls rather than
		// checking once.
		waitFor(child::isFinishing);
		shadowOf(parent).receiveResult(req, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String toast() {
		// Settling first lets a toast posted by a pending callback become the latest before it is
		// read.
		settle();
		return ShadowToast.getTextOfLatestToast();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Picks a date days from today in the date dialog the view opens. */
	private static void pickDate(Activity a, int id, int days) {
		click(a, id);
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls across month ends, so 3 days from the 30th of a 31-day month gives
		// the 2nd of the next month.
		c.add(Calendar.DAY_OF_MONTH, days);
		// The click must have opened a DatePickerDialog as the latest dialog; any other dialog
		// fails the cast.
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		// The positive button reports the updated date to the screen's date listener.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** The date days from today, yyyyMMdd. */
	private static String day(int days) {
		// Counts whole 24-hour steps from now and formats in China's locale, for example day(-1)
		// is yesterday's yyyyMMdd. The L suffix keeps days * 86400000 in long arithmetic.
		return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	private List<WeatherCalendar> calendars() {
		// Reads the server's copy of the user's calendar reminders, not what the screen shows.
		return LifeServiceCenter.getWeatherCalendar(user.getUuid()).getInfo();
	}

	/** Pulls the timeline down and lets go, as a finger would. */
	private void pull() {
		View v = main.findViewById(R.id.custom_life_module_list_view);
		long t = SystemClock.uptimeMillis();
		// Touch down at y 20, then 15 moves from y 60 to y 620 in 40-pixel steps, each stamped t +
		// y, then the finger lifts at t + 700. The timeline test after pull() relies on this drag
		// starting a refresh.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 60; y <= 620; y += 40) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 620, 0));
	}

	@Test
	public void timelineShowsEveryKind() throws Exception {
		String uuid = login();
		// Only this reminder exists when the tab opens, so the first load shows one row. The four
		// items added next appear only if pull() makes the tab reload.
		LifeServiceCenter.saveCalendar(uuid, "生日", day(2), -1, "101010100", "0");
		lifeTab();
		waitFor(() -> showsTimeline() && timeline().size() == 1);
		LifeServiceCenter.saveWeatherNotice(uuid, "", "101020100", 0);
		LifeServiceCenter.addTravel(uuid, "出差", "", day(1), new JSONArray("[{cityCode:'101280101',dayIndex:1}]"));
		LifeServiceCenter.addFamilyNotice(uuid, "101210101", "妈妈", "", "");
		LifeServiceCenter.addUserInterestMode(uuid, "200001", "101270101");
		pull();
		waitFor(() -> weathered(5));
		// The expected rows are in order: the three items marked 刚刚 first, then the trip one day
		// ahead, then the reminder two days ahead. days[] below gives each row's date offset.
		String[] want = {"天气小秘书|下雨提醒|刚刚|上海 ", "亲情小秘书|妈妈|刚刚|杭州 ", "兴趣爱好|钓鱼|刚刚|成都 ", "旅行行程|出差|距离1天|广州", "天气小秘书|生日|距离2天|北京 "};
		// Weather patterns for each row. The trip's pattern is empty, so its row must end at the
		// city; the calendar reminder must show a low~high temperature.
		String[] weather = {"(\\d+月\\d+日( 晚上)?有\\S+|无雨)", ".+", ".+", "", "\\S* -?\\d+~-?\\d+°"};
		int[] days = {0, 0, 0, 1, 2};
		for (int i = 0; i < 5; i++) {
			// Builds the date and weekday prefix for that offset, for example offset 2 gives the
			// date two days ahead and its full weekday name, as Locale.CHINA formats EEEE.
			String label = new SimpleDateFormat("M月d日|EEEE|", Locale.CHINA).format(new Date(System.currentTimeMillis() + days[i] * 86400000L));
			// Pattern.quote keeps the literal "|" and spaces from acting as regex, so only the
			// weather part is matched as a pattern.
			assertTrue(timeline().get(i), timeline().get(i).matches(Pattern.quote(label + want[i]) + weather[i]));
		}
		CheckBox header = main.findViewById(R.id.life_header_cb);
		// The header checkbox switches the tab to the add list and a second tap switches back,
		// even while items exist.
		header.performClick();
		assertFalse(showsTimeline());
		header.performClick();
		assertTrue(showsTimeline());
	}

	@Test
	public void addsCalendarReminder() {
		lifeTab();
		// A new user has no items, so the add list is what the tab shows.
		assertFalse(showsTimeline());
		Intent req = addFromList(1);
		CalendarActivity cal = open(CalendarActivity.class, req);
		((EditText) cal.findViewById(R.id.et_event_name_calendar)).setText("生日");
		chooseCity(cal, cal.findViewById(R.id.tv_event_city_calendar), "北京");
		pickDate(cal, R.id.tv_event_date_calendar, 3);
		click(cal, R.id.btn_event_save_calendar);
		// Handing the result back to main is what makes the tab reload and switch to the timeline.
		back(main, req, cal);
		assertEquals("保存成功", toast());
		waitFor(() -> showsTimeline() && weathered(1));
		WeatherCalendar saved = calendars().get(0);
		// A reminder saved without a repeat comes back with isOrdered false; editsCalendarReminder
		// shows that choosing a weekday turns it true.
		assertEquals("生日 " + day(3) + " 101010100 false", saved.getEvent() + " " + saved.getOrderdate() + " " + saved.getCityCode() + " "
				+ saved.isOrdered());
		assertTrue(timeline().get(0), timeline().get(0).contains("|天气小秘书|生日|距离3天|北京 "));
	}

	@Test
	public void calendarChecks() {
		lifeTab();
		CalendarActivity cal = open(CalendarActivity.class, addFromList(1));
		EditText name = cal.findViewById(R.id.et_event_name_calendar);
		// One character is refused before anything else is checked.
		name.setText("生");
		click(cal, R.id.btn_event_save_calendar);
		assertEquals("事件名称长度不能小于2位", toast());
		// Eleven characters are typed but the field keeps ten, which shows the name field caps its
		// length. The name is then accepted, and the city is the next check.
		name.setText("生日生日生日生日生日生");
		assertEquals(10, name.length());
		click(cal, R.id.btn_event_save_calendar);
		assertEquals("请选择事件所在的城市", toast());
		// An empty name is not refused; the reminder is saved as 未命名.
		name.setText("");
		chooseCity(cal, cal.findViewById(R.id.tv_event_city_calendar), "上海");
		click(cal, R.id.btn_event_save_calendar);
		assertEquals("请选择事件日期", toast());
		// Each refusal leaves the screen open.
		assertFalse(cal.isFinishing());
		pickDate(cal, R.id.tv_event_date_calendar, 1);
		click(cal, R.id.btn_event_save_calendar);
		waitFor(cal::isFinishing);
		assertEquals("未命名", calendars().get(0).getEvent());
	}

	@Test
	public void timelineScrollsToFirstUpcoming() {
		String uuid = login();
		for (int d : new int[] {1, -3, 0, -1, 2})
			LifeServiceCenter.saveCalendar(uuid, "事件" + d, day(d), -1, "101010100", "0");
		lifeTab();
		waitFor(this::showsTimeline);
		assertEquals(2, timelineView().getSelectedItemPosition());
		assertTrue(timeline().get(2).contains("|事件0|"));
	}

	@Test
	public void lifeTabRestoredAfterLogout() {
		lifeTab();
		main.findViewById(R.id.main_tab_my).performClick();
		waitFor(() -> text(main, R.id.mem_tv_nickname).length() > 0);
		main.findViewById(R.id.btn_logout).performClick();
		// Confirms the logout in the message dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit_message_dialog).performClick();
		settle();
		// the system recreates the main screen, and the Life tab's view with it, with no one logged in
		mainScreen.recreate();
		settle();
		main = mainScreen.get();
		// With no user after recreation, the tab must not show a timeline.
		assertFalse(showsTimeline());
	}

	@Test
	public void lifeLoadFailsAfterLeaving() throws Exception {
		lifeTab();
		// Drops everything up to the last colon, so a base address ending ":8080" gives port 8080,
		// which is later used to restart the backend.
		int port = Integer.parseInt(ServiceCenter.SERVER.replaceAll(".*:", ""));
		// The backend is stopped before the reload starts, so the reload's network call fails.
		Backend.stop();
		try {
			// back from an add screen the timeline reloads, the network fails, and the user has left meanwhile
			shadowOf(main).receiveResult(addFromList(1), Activity.RESULT_OK, null);
			// The screen is torn down before the failure is reported, yet the network error toast
			// is still expected.
			mainScreen.pause().stop().destroy();
			assertEquals(app().getString(R.string.network_error), toast());
		} finally {
			// Restarts the backend on the same port in all cases, so later tests reach it.
			Backend.start(port);
		}
	}

	@Test
	public void setsRainAlarm() {
		lifeTab();
		Intent req = addFromList(1);
		CalendarActivity cal = open(CalendarActivity.class, req);
		((RadioGroup) cal.findViewById(R.id.rg_weather_notice)).getChildAt(1).performClick();
		assertEquals(View.GONE, cal.findViewById(R.id.ll_diff_part_weather_notice).getVisibility());
		click(cal, R.id.btn_event_save_calendar);
		assertEquals("请选择事件所在的城市", toast());
		chooseCity(cal, cal.findViewById(R.id.tv_event_city_calendar), "上海");
		click(cal, R.id.btn_event_save_calendar);
		back(main, req, cal);
		waitFor(() -> showsTimeline() && weathered(1));
		assertTrue(timeline().get(0), timeline().get(0).matches(".*\\|天气小秘书\\|下雨提醒\\|刚刚\\|上海 (\\d+月\\d+日( 晚上)?有\\S+|无雨)"));
		// Rain alerts are stored as calendar entries of type weather_notice, with the picked
		// city's code.
		assertEquals("weather_notice 101020100", calendars().get(0).getType() + " " + calendars().get(0).getCityCode());
	}

	/** Taps the timeline's row i; returns the intent it starts. */
	private Intent tapRow(int i) {
		ListView lv = timelineView();
		// As in addFromList, this runs the timeline's item listener on row i and returns the
		// screen it starts.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void editsCalendarReminder() {
		String uuid = login();
		LifeServiceCenter.saveCalendar(uuid, "生日", day(2), -1, "101010100", "0");
		lifeTab();
		waitFor(this::showsTimeline);
		Intent req = tapRow(0);
		CalendarActivity cal = open(CalendarActivity.class, req);
		EditText name = cal.findViewById(R.id.et_event_name_calendar);
		// The screen fills its fields from the saved reminder after a load, so the name is polled
		// until it appears.
		waitFor(() -> name.length() > 0);
		assertEquals("生日 北京 不重复", name.getText() + " " + text(cal, R.id.tv_event_city_calendar) + " " + text(cal, R.id.tv_event_repeat_calendar));
		// Only the start is compared, as the date field may carry more text after the yyyy-MM-dd
		// date.
		assertTrue(text(cal, R.id.tv_event_date_calendar).startsWith(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(System.currentTimeMillis() + 2 * 86400000L))));
		name.setText("纪念日");
		click(cal, R.id.tv_event_repeat_calendar);
		// Lets the repeat dialog appear before its wheel is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		WheelView wheel = ShadowDialog.getLatestDialog().findViewById(R.id.wheel_view_wv);
		// Scrolls down by four rows of 40dp each, for example 160 pixels at density 1, so the
		// fifth entry is chosen; the check below reads it as 星期三.
		wheel.scrollTo(0, 4 * Utils.dip2px(cal, 40));
		// Lifting the finger ends the scroll. The 500 ms of idling then lets the wheel settle and
		// report its choice to the screen.
		wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("星期三", text(cal, R.id.tv_event_repeat_calendar));
		click(cal, R.id.btn_event_save_calendar);
		back(main, req, cal);
		waitFor(() -> timeline().get(0).contains("|纪念日|"));
		WeatherCalendar saved = calendars().get(0);
		// A size of 1 shows the edit updated the reminder rather than adding a second one.
		assertEquals("1 纪念日 星期三 true", calendars().size() + " " + saved.getEvent() + " " + saved.getWeekday() + " " + saved.isOrdered());
	}

	/** Runs the main looper over a frame or two, so shown views get laid out. */
	private static void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private TravelPlanAbstract trip() {
		List<TravelPlanAbstract> all = LifeServiceCenter.getAllTravelPlan(user.getUuid()).getInfo();
		// Every trip test expects exactly one plan on the server.
		assertEquals(1, all.size());
		return all.get(0);
	}

	@Test
	public void plansTrip() {
		lifeTab();
		Intent req = addFromList(2);
		AddTravelActivity t = open(AddTravelActivity.class, req);
		// The start date defaults to today.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()), text(t, R.id.tv_start_date_add_travel));
		// Save starts unclickable; here it becomes clickable only after two days are added and the
		// second is deleted.
		assertFalse(t.findViewById(R.id.btn_save_travel).isClickable());
		click(t, R.id.iv_add_travel);
		click(t, R.id.iv_add_travel);
		// frame() lays out the day list, because getChildAt below only sees laid-out child views.
		frame();
		ExpandableListView days = t.findViewById(R.id.elv_add_travel);
		// The list's children are laid-out rows, so child 1 is the second day's header while
		// neither day has a city yet.
		assertEquals("第2天", ((TextView) days.getChildAt(1).findViewById(R.id.tv_date_group_elv_travel)).getText());
		days.getChildAt(1).findViewById(R.id.tv_delelte_group_elv_travel).performClick();
		assertTrue(t.findViewById(R.id.btn_save_travel).isClickable());
		click(t, R.id.btn_save_travel);
		assertEquals("行程名称不能为空呢~", toast());
		// Child 0 is day one's header, and its add link opens the city picker. After the pick, day
		// one's city row is inserted as child 1.
		chooseCity(t, days.getChildAt(0).findViewById(R.id.tv_add_group_elv_travel), "广州");
		frame();
		assertEquals("广州", ((TextView) days.getChildAt(1).findViewById(R.id.tv_city_name_child_elv_travel)).getText());
		((EditText) t.findViewById(R.id.et_name_add_travel)).setText("出差");
		pickDate(t, R.id.tv_start_date_add_travel, 1);
		click(t, R.id.btn_save_travel);
		back(main, req, t);
		waitFor(() -> showsTimeline() && timeline().size() == 1);
		assertTrue(timeline().get(0), timeline().get(0).endsWith("|旅行行程|出差|距离1天|广州"));
		// One day remained after the deletion, so the saved plan spans one day.
		assertEquals("出差 " + day(1) + " 1", trip().getName() + " " + trip().getStartTime() + " " + trip().getTotalDays());
	}

	@Test
	public void opensAndEditsTrip() throws Exception {
		String uuid = login();
		LifeServiceCenter.addTravel(uuid, "出差", "", day(1), new JSONArray("[{cityCode:'101280101',dayIndex:1},{cityCode:'101280601',dayIndex:2}]"));
		lifeTab();
		waitFor(this::showsTimeline);
		Intent req = tapRow(0);
		TravelDetailActivity detail = open(TravelDetailActivity.class, req);
		String url = shadowOf((WebView) detail.findViewById(R.id.web_view)).getLastLoadedUrl();
		// The detail page is a web page addressed by the trip's id on the server.
		assertTrue(url, url.endsWith("/life/travel/" + trip().getTravelId()));
		click(detail, R.id.web_view_btn_edit);
		// Edit closes the detail screen as it opens the edit screen. The edit screen's result is
		// therefore handed to main under the detail's request.
		assertTrue(detail.isFinishing());
		AddTravelActivity t = open(AddTravelActivity.class, shadowOf(detail).getNextStartedActivity());
		EditText name = t.findViewById(R.id.et_name_add_travel);
		waitFor(() -> name.length() > 0);
		frame();
		ExpandableListView days = t.findViewById(R.id.elv_add_travel);
		assertEquals("出差 2 深圳", name.getText() + " " + days.getExpandableListAdapter().getGroupCount() + " "
				+ ((TextView) days.getChildAt(3).findViewById(R.id.tv_city_name_child_elv_travel)).getText());
		name.setText("旅游");
		click(t, R.id.btn_save_travel);
		back(main, req, t);
		waitFor(() -> timeline().get(0).contains("|旅游|"));
		assertEquals("旅游 " + day(1) + " 2", trip().getName() + " " + trip().getStartTime() + " " + trip().getTotalDays());
	}

	@Test
	public void tripSaveFailureKeepsEdits() throws Exception {
		String uuid = login();
		LifeServiceCenter.addTravel(uuid, "出差", "", day(1), new JSONArray("[{cityCode:'101280101',dayIndex:1}]"));
		lifeTab();
		waitFor(this::showsTimeline);
		TravelDetailActivity detail = open(TravelDetailActivity.class, tapRow(0));
		click(detail, R.id.web_view_btn_edit);
		AddTravelActivity t = open(AddTravelActivity.class, shadowOf(detail).getNextStartedActivity());
		EditText name = t.findViewById(R.id.et_name_add_travel);
		waitFor(() -> name.length() > 0);
		// the trip is deleted elsewhere meanwhile: the server refuses the save
		LifeServiceCenter.deleteTravelPlan(uuid, String.valueOf(trip().getTravelId()));
		name.setText("旅游");
		click(t, R.id.btn_save_travel);
		// The server's refusal text is shown as a toast.
		assertEquals("记录不存在", toast());
		assertFalse(t.isFinishing());
		// On a failed save the screen stays open and keeps the name the user typed.
		assertEquals("旅游", name.getText().toString());
	}

	/** The user's first family reminder, as the Life tab's reminder list reads it from the server. */
	private static FamilyNotice family() {
		// Reads through the cached current user, which lets static helpers use it; only the first
		// notice is returned.
		return LifeServiceCenter.getFamilyNotice(CacheCenter.getCurrentUser().getUuid()).getInfo().get(0);
	}

	private static void answer(int button) {
		// Taps a button of the latest alert dialog, then settles so what the tap starts has run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		settle();
	}

	@Test
	public void addsFamilyReminder() {
		lifeTab();
		Intent req = addFromList(3);
		FamilyActivity f = open(FamilyActivity.class, req);
		click(f, R.id.btn_save_family_notice);
		// With no name, the person's name is the first thing refused.
		assertEquals("提醒人长度不能小于1位", toast());
		((EditText) f.findViewById(R.id.et_person_family_notice)).setText("妈妈");
		click(f, R.id.btn_save_family_notice);
		assertEquals("请选择提醒人所在的城市", toast());
		chooseCity(f, f.findViewById(R.id.tv_city_family_notice), "杭州");
		click(f, R.id.btn_save_family_notice);
		// After a valid save the screen asks a question; the positive answer goes on to the phone
		// screen.
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent phoneReq = shadowOf(f).getNextStartedActivity();
		FamilyNoticePhoneActivity p = open(FamilyNoticePhoneActivity.class, phoneReq);
		EditText phone = p.findViewById(R.id.et_phone_family_notice_add_phone);
		// Ten digits are refused and eleven accepted.
		phone.setText("1390000111");
		click(p, R.id.btn_save_family_notice_add_phone);
		assertEquals("请输入正确的手机号", toast());
		phone.setText("13900001111");
		click(p, R.id.btn_save_family_notice_add_phone);
		// Results travel back in order: first the phone screen to FamilyActivity, then
		// FamilyActivity to main.
		back(f, phoneReq, p);
		back(main, req, f);
		waitFor(() -> showsTimeline() && weathered(1));
		assertTrue(timeline().get(0), timeline().get(0).matches(".*\\|亲情小秘书\\|妈妈\\|刚刚\\|杭州 .+"));
		assertEquals("妈妈 101210101", family().getPersonName() + " " + family().getCityCode());
	}

	@Test
	public void opensAndEditsFamilyReminder() {
		String uuid = login();
		LifeServiceCenter.addFamilyNotice(uuid, "101210101", "妈妈", "13900001111", "");
		lifeTab();
		waitFor(this::showsTimeline);
		Intent req = tapRow(0);
		FamilyDetailActivity detail = open(FamilyDetailActivity.class, req);
		String url = shadowOf((WebView) detail.findViewById(R.id.web_view)).getLastLoadedUrl();
		// The family detail page is addressed by the timeline item's order id.
		assertTrue(url, url.endsWith("/life/family/" + ((CustomLifeModule) timelineView().getAdapter().getItem(0)).getOrder_id()));
		click(detail, R.id.web_view_btn_edit);
		FamilyActivity f = open(FamilyActivity.class, shadowOf(detail).getNextStartedActivity());
		EditText name = f.findViewById(R.id.et_person_family_notice);
		assertEquals("妈妈 杭州", name.getText() + " " + text(f, R.id.tv_city_family_notice));
		name.setText("爸爸");
		click(f, R.id.btn_save_family_notice);
		// The negative answer saves without the phone screen, so FamilyActivity returns straight
		// to main.
		answer(DialogInterface.BUTTON_NEGATIVE);
		back(main, req, f);
		waitFor(() -> timeline().get(0).contains("|爸爸|"));
		// Still one notice, so the edit updated it rather than adding another.
		assertEquals(1, LifeServiceCenter.getFamilyNotice(uuid).getInfo().size());
		assertEquals("爸爸 101210101", family().getPersonName() + " " + family().getCityCode());
	}

	private static void tapItem(AdapterView<?> grid, int i) {
		// Taps position i of any adapter view, here the interest grids.
		grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
	}

	private static String gridItem(GridView grid, int i) {
		View v = grid.getAdapter().getView(i, null, grid);
		// Reads a selected-interest cell as "name city".
		return ((TextView) v.findViewById(R.id.tv_interest_item_gv_selected_interest)).getText() + " "
				+ ((TextView) v.findViewById(R.id.tv_city_item_gv_selected_interest)).getText();
	}

	@Test
	public void choosesInterests() {
		lifeTab();
		Intent req = addFromList(4);
		MyInterestActivity m = open(MyInterestActivity.class, req);
		GridView optional = m.findViewById(R.id.gv_optional_interest), mine = m.findViewById(R.id.gv_selected_interest);
		// Three interests are offered to choose from.
		waitFor(() -> optional.getAdapter().getCount() == 3);
		// Tapping an offered interest opens the city picker; the interest is added with the picked
		// city.
		chooseCityAfter(m, () -> tapItem(optional, 0), "成都");
		waitFor(() -> mine.getAdapter().getCount() == 1);
		assertEquals("添加成功", toast());
		chooseCityAfter(m, () -> tapItem(optional, 1), "杭州");
		waitFor(() -> mine.getAdapter().getCount() == 2);
		assertEquals("钓鱼 成都|跑步 杭州", gridItem(mine, 0) + "|" + gridItem(mine, 1));
		// Tapping a chosen interest removes it.
		tapItem(mine, 1);
		waitFor(() -> mine.getAdapter().getCount() == 1);
		assertEquals("已删除", toast());
		List<InterestModel> held = LifeServiceCenter.getUserInterestModelList(user.getUuid()).getInfo();
		// Only the first pick remains on the server, with the picked city's code.
		assertEquals("1 200001 101270101", held.size() + " " + held.get(0).getModel_id() + " " + held.get(0).getCitycode());
		// The screen is finished by hand so its result can go back to main and make the tab
		// reload.
		m.finish();
		back(main, req, m);
		waitFor(() -> showsTimeline() && weathered(1));
		assertTrue(timeline().get(0), timeline().get(0).matches(".*\\|兴趣爱好\\|钓鱼\\|刚刚\\|成都 .*钓鱼.*"));
	}

	@Test
	public void interestPickSurvivesRecreation() {
		lifeTab();
		ActivityController<MyInterestActivity> m = Robolectric.buildActivity(MyInterestActivity.class, addFromList(4)).setup();
		GridView optional = m.get().findViewById(R.id.gv_optional_interest);
		waitFor(() -> optional.getAdapter().getCount() == 3);
		tapItem(optional, 0);
		// The request code is kept so the result can be delivered to the new instance after
		// recreation.
		ShadowActivity.IntentForResult pick = shadowOf(m.get()).getNextStartedActivityForResult();
		// the system recreates the screen while the city picker is open
		m.recreate();
		ChooseCityActivity c = open(ChooseCityActivity.class, pick.intent);
		((EditText) c.findViewById(R.id.et_search_content_life)).setText("成都");
		ListView lv = c.findViewById(R.id.lv_search_city_life);
		waitFor(() -> lv.getAdapter().getCount() > 0);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		// The result goes to the recreated instance, so the pending interest pick must survive
		// recreation for it to be added.
		shadowOf(m.get()).callOnActivityResult(pick.requestCode, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		GridView mine = m.get().findViewById(R.id.gv_selected_interest);
		waitFor(() -> mine.getAdapter().getCount() == 1);
		assertEquals("钓鱼 成都", gridItem(mine, 0));
	}

	@Test
	public void opensInterestDetail() {
		LifeServiceCenter.addUserInterestMode(login(), "200002", "101210101");
		lifeTab();
		waitFor(this::showsTimeline);
		InterestDetailActivity detail = open(InterestDetailActivity.class, tapRow(0));
		String url = shadowOf((WebView) detail.findViewById(R.id.web_view)).getLastLoadedUrl();
		// The interest page carries the interest's id in its path and the city code as a query.
		assertTrue(url, url.endsWith("/life/interest/200002?cityCode=101210101"));
		// Interests have no edit button.
		assertEquals(View.GONE, detail.findViewById(R.id.web_view_btn_edit).getVisibility());
	}

	@Test
	public void deletesItemsBySwipe() throws Exception {
		String uuid = login();
		LifeServiceCenter.saveCalendar(uuid, "生日", day(2), -1, "101010100", "0");
		LifeServiceCenter.saveWeatherNotice(uuid, "", "101020100", 0);
		LifeServiceCenter.addTravel(uuid, "出差", "", day(1), new JSONArray("[{cityCode:'101280101',dayIndex:1}]"));
		LifeServiceCenter.addFamilyNotice(uuid, "101210101", "妈妈", "", "");
		LifeServiceCenter.addUserInterestMode(uuid, "200001", "101270101");
		lifeTab();
		waitFor(this::showsTimeline);
		// n counts the rows left; each pass deletes the top row and expects one fewer.
		for (int n = 5; n > 0; n--) {
			frame();
			// Row 0 must be a laid-out child, hence frame(). Its second child is the swipe menu,
			// whose first child is the delete button.
			TextView delete = (TextView) ((ViewGroup) ((ViewGroup) timelineView().getChildAt(0)).getChildAt(1)).getChildAt(0);
			assertEquals("删除", delete.getText());
			delete.performClick();
			// Copied to a final local so the lambda below can use it.
			int left = n - 1;
			// Waits until both the list and the server have one item fewer.
			waitFor(() -> timelineView().getAdapter().getCount() == left && LifeServiceCenter.getCustomLifeModule(uuid).getInfo().size() == left);
			assertEquals("已删除", toast());
		}
		// With nothing left, the tab goes back to the add list.
		waitFor(() -> !showsTimeline());
		// A sum of zero means every one of the four stores is empty.
		assertEquals(0, calendars().size() + LifeServiceCenter.getAllTravelPlan(uuid).getInfo().size()
				+ LifeServiceCenter.getFamilyNotice(uuid).getInfo().size() + LifeServiceCenter.getUserInterestModelList(uuid).getInfo().size());
	}
}
