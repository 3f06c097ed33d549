package com.mirito.xiangtian;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.location.LocationClient;
import com.mirito.xiangtian.bean.User;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.UserServiceCenter;
import com.mirito.xiangtian.ui.MainActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Backend;

/**
 * Base of the job tests: starts the replacement backend once, points the app at it, and drives the
 * app the way a user's device would (position, account, waiting for the app's background work).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	static {
		try {
			// Port 0 takes a free port. All three server bases point at this one local backend.
			String base = "http://127.0.0.1:" + Backend.start(0);
			System.setProperty("xiangtian.server", base);
			System.setProperty("xiangtian.server.weather", base);
			System.setProperty("xiangtian.server.voice", base);
		} catch (IOException e) {
			// Class loading fails, so every test fails rather than running with no backend.
			throw new ExceptionInInitializerError(e);
		}
	}

	private static int phones;

	/**
	 * LocalBroadcastManager is a static singleton that Robolectric keeps between tests, and the Home and Robot
	 * tabs unregister their receivers only when destroyed, which the tests leave undone: drop the tabs of earlier tests.
	 */
	@Before
	public void freshBroadcasts() throws Exception {
		Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		// Null forces the next getInstance to build a fresh manager.
		f.set(null, null);
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper while the app's background tasks work, until cond holds (10 s at most). */
	protected static void waitFor(BooleanSupplier cond) {
		// The condition is checked after each idle, so results posted to the main thread count.
		// 10000 ms is the deadline.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			// This gives background threads time to post their results.
			sleep(20);
		}
	}

	/** Lets running tasks finish: runs the main looper for a while. */
	protected static void settle() {
		// 15 rounds of 20 ms, about 300 ms. The final idle runs whatever was posted during the
		// last sleep.
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt becomes a test failure.
			throw new AssertionError(e);
		}
	}

	/** Puts the device at a place, as Android's location and geocoder report it. */
	protected static void locate(double lat, double lon, String city, String district, String street) {
		// Granted first so that the app's location request is allowed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
		Address addr = new Address(Locale.CHINA);
		addr.setLatitude(lat);
		addr.setLongitude(lon);
		addr.setLocality(city);
		addr.setSubLocality(district);
		addr.setThoroughfare(street);
		try {
			// the stand-in's one Geocoder, which it keeps to itself
			Method geocoder = LocationClient.class.getDeclaredMethod("getGeocoder", Context.class);
			geocoder.setAccessible(true);
			shadowOf((Geocoder) geocoder.invoke(null, app())).setFromLocation(Arrays.asList(addr));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The device in Beijing's Haidian district. */
	protected static void locateBeijing() {
		locate(39.96, 116.30, "北京市", "海淀", "中关村大街");
	}

	/** Registers a new account on the backend; returns its phone (also its user name). */
	protected static String register(String password, String recommenderCode) {
		// "139" plus 8 digits: phones = 3 and nanoTime % 1000 = 457 give 4570003, so
		// "13904570003". The counter keeps numbers apart within a run.
		String phone = String.format("139%08d", ++phones + (int) (System.nanoTime() % 1000) * 10000);
		// Makes the backend issue a captcha, which is then read back from it.
		UserServiceCenter.getPhoneCaptcha(phone);
		XTResult<String> r = UserServiceCenter.userRegister(phone, phone, phone, password,
				Backend.captcha(phone), recommenderCode, "1");
		if (r == null || !r.isResultOk())
			throw new AssertionError("register failed: " + (r == null ? null : r.getMessage()));
		return phone;
	}

	/** A new account, logged in the way LoginActivity leaves it. */
	protected static User loggedIn() {
		String phone = register("secret1", "");
		User user = UserServiceCenter.userLogin(phone, "secret1").getInfo();
		CacheCenter.cacheCurrentUser(user);
		return user;
	}

	protected static MainActivity startMain() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets the start-up requests finish.
		settle();
		return a;
	}
}
