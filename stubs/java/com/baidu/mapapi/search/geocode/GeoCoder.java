// Stand-in for the Baidu search SDK's GeoCoder: reverse geocoding through android.location.Geocoder, answered on the main thread.
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

public class GeoCoder {
	private OnGetGeoCoderResultListener listener;
	private volatile boolean destroyed;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		final LatLng point = option.location;
		final Geocoder geocoder = SDKInitializer.geocoder(null);
		SDKInitializer.async(new Callable<ReverseGeoCodeResult>() {
			public ReverseGeoCodeResult call() throws Exception {
				ReverseGeoCodeResult result = new ReverseGeoCodeResult();
				// Only the first address line is kept, so the result has no location, address
				// details or nearby places, which the real result carries.
				List<Address> found = geocoder.getFromLocation(point.latitude, point.longitude, 1);
				if (found == null || found.isEmpty() || found.get(0).getAddressLine(0) == null)
					result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
				else
					result.address = found.get(0).getAddressLine(0);
				return result;
			}
		}, new Consumer<ReverseGeoCodeResult>() {
			public void accept(ReverseGeoCodeResult result) {
				if (!destroyed && listener != null)
					listener.onGetReverseGeoCodeResult(result);
			}
		});
		return point != null && geocoder != null;
	}

	public void destroy() {
		destroyed = true;
	}
}
