package com.baidu.location;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry here serves:
 * start() posts one fix to the main thread for the registered listeners. The position is
 * Android's last known location (of the first enabled provider that has one), and the address
 * comes from the Geocoder that getGeocoder returns, the one all clients share.
 */
public class LocationClient {

	private static Geocoder sGeocoder;

	private final Context mContext;
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;

	public LocationClient(Context context) {
		mContext = context.getApplicationContext();
	}

	private static synchronized Geocoder getGeocoder(Context context) {
		if (sGeocoder == null) {
			sGeocoder = new Geocoder(context.getApplicationContext());
		}
		return sGeocoder;
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void start() {
		mStarted = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				if (mStarted) {
					BDLocation location = locate();
					for (BDLocationListener listener : mListeners) {
						listener.onReceiveLocation(location);
					}
				}
			}
		});
	}

	public void stop() {
		mStarted = false;
	}

	private BDLocation locate() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location last = null;
		for (String provider : manager.getProviders(true)) {
			last = manager.getLastKnownLocation(provider);
			if (last != null) {
				break;
			}
		}
		Address address = new Address();
		if (last == null) {
			return new BDLocation(62, address);
		}
		if (mOption.isNeedAddress) {
			try {
				List<android.location.Address> found = getGeocoder(mContext).getFromLocation(last.getLatitude(),
						last.getLongitude(), 1);
				if (found != null && !found.isEmpty()) {
					address.city = found.get(0).getLocality();
					address.district = found.get(0).getSubLocality();
					address.street = found.get(0).getThoroughfare();
				}
			} catch (IOException e) {
				// The address stays empty, as when the Geocoder finds none.
			}
		}
		// This is always 161, even for a GPS fix. The Baidu SDK gives 61 for GPS and 161 for
		// network.
		return new BDLocation(161, address);
	}
}
