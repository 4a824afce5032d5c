// Stand-in for the Baidu map SDK's initializer: keeps the app context and the Geocoder the location and search stand-ins ask.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class SDKInitializer {
	private static Context appContext;
	private static Geocoder geocoder;

	public static void initialize(Context context) {
		geocoder(context);
	}

	/** The process's one Geocoder (tests give it answers through ShadowGeocoder); null before any context is known. */
	public static synchronized Geocoder geocoder(Context context) {
		Context app = context == null ? appContext : context.getApplicationContext();
		if (app != null && app != appContext) {
			appContext = app;
			geocoder = new Geocoder(app);
		}
		return geocoder;
	}

	public static Context getContext() {
		return appContext;
	}

	/** Blocking name lookup; from API 33 through the listener form, the blocking form's replacement. */
	public static List<Address> findByName(String name, int maxResults) throws Exception {
		Geocoder g = geocoder(null);
		if (Build.VERSION.SDK_INT < 33)
			return g.getFromLocationName(name, maxResults);
		final List<Address> found = new ArrayList<Address>();
		final CountDownLatch done = new CountDownLatch(1);
		g.getFromLocationName(name, maxResults, new Geocoder.GeocodeListener() {
			public void onGeocode(List<Address> addresses) {
				found.addAll(addresses);
				done.countDown();
			}

			public void onError(String message) {
				done.countDown();
			}
		});
		done.await(30, TimeUnit.SECONDS);
		return found;
	}

	/** Runs work on a background thread and hands its result to done on the main thread. */
	public static <T> void async(final Callable<T> work, final Consumer<T> done) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				T result;
				try {
					result = work.call();
				} catch (Exception e) {
					result = null;
				}
				final T r = result;
				main.post(new Runnable() {
					public void run() {
						done.accept(r);
					}
				});
			}
		}).start();
	}
}
