// Stand-in for the Baidu location SDK's LocationClient: reports Android's last known fix and the Geocoder's city for it, on the main thread, every scan span until stop().
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

public class LocationClient {
	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable scan = new Runnable() {
		public void run() {
			if (option.scanSpan >= 1000)
				main.postDelayed(this, option.scanSpan);
			final Location fix = lastKnownFix();
			// With no last known fix, or no permission, the listeners hear nothing in this stub,
			// whereas the Baidu SDK still calls back with a BDLocation whose location type reports
			// the failure.
			if (fix == null)
				return;
			final boolean withAddress = option.withAddress;
			final Geocoder geocoder = SDKInitializer.geocoder(context);
			SDKInitializer.async(new Callable<String>() {
				public String call() throws Exception {
					if (!withAddress)
						return null;
					List<Address> found = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
					return found == null || found.isEmpty() ? null : found.get(0).getLocality();
				}
			}, new Consumer<String>() {
				public void accept(String city) {
					if (!started)
						return;
					BDLocation location = new BDLocation(fix.getLatitude(), fix.getLongitude(), fix.getAccuracy(), city);
					for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
						l.onReceiveLocation(location);
				}
			});
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started)
			return;
		started = true;
		main.post(scan);
	}

	public void stop() {
		started = false;
		main.removeCallbacks(scan);
	}

	/** The newest last known location over the enabled providers (GPS only if setOpenGps(true)). */
	private Location lastKnownFix() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : manager.getProviders(true)) {
			if (LocationManager.GPS_PROVIDER.equals(provider) && !option.openGps)
				continue;
			try {
				Location fix = manager.getLastKnownLocation(provider);
				if (fix != null && (best == null || fix.getTime() > best.getTime()))
					best = fix;
			} catch (SecurityException noPermission) {
			}
		}
		return best;
	}
}
