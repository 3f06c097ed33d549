package com.mirito.xiangtian;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.util.DisplayMetrics;

import com.ixnelio.framework.LibConfig;
import com.ixnelio.framework.update.AutoUpdate;
import com.mirito.xiangtian.bean.City;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The application: the app-wide Context, thread pool, screen size, network state, the device's
 * position and the located city.
 */
public class MyApplication extends Application {

	/**
	 * Set in onCreate. getInstance and getDisplayMetrics are only usable after that.
	 */
	private static MyApplication instance;

	/**
	 * Creates threads as needed and reuses idle ones; it has no upper bound on the thread count.
	 */
	private static final Executor threadPool = Executors.newCachedThreadPool();

	/**
	 * The located city; one shared object that the weather screen fills in when it locates.
	 */
	private final City locCity = new City();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Done in onCreate, before any screen can obtain the shared City.
		locCity.setLocCity(true);
		// From here on, LibConfig and LibToast have a Context to use.
		LibConfig.init(this);
		// The image loader must be initialised before any screen loads images through it.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public static Executor getThreadPool() {
		return threadPool;
	}

	public static DisplayMetrics getDisplayMetrics() {
		return instance.getResources().getDisplayMetrics();
	}

	public boolean isNetworkAvailable() {
		return AutoUpdate.isNetworkAvailable(this);
	}

	public double getLat() {
		final Location location = getLocation();
		// With no location this gives 0, which cannot be told apart from a real latitude of 0.
		return location == null ? 0 : location.getLatitude();
	}

	public double getLon() {
		final Location location = getLocation();
		return location == null ? 0 : location.getLongitude();
	}

	/**
	 * The last known location of the first enabled provider that has one; null when none has or
	 * location access is not granted.
	 */
	private Location getLocation() {
		final LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Without location permission these calls throw SecurityException, which is swallowed so
		// that null is returned.
		try {
			// true lists enabled providers only. The first provider with a fix wins, even when a
			// later one has a newer fix.
			for (String provider : lm.getProviders(true)) {
				final Location location = lm.getLastKnownLocation(provider);
				if (location != null)
					return location;
			}
		} catch (SecurityException e) {
		}
		return null;
	}

	public City getLocCity() {
		// Always the same object, so changes made through it are seen app-wide.
		return locCity;
	}

	public String getLocAddress() {
		return locCity.getLocAddress();
	}
}
