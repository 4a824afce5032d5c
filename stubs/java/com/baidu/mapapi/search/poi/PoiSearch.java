// Stand-in for the Baidu search SDK's PoiSearch: place search in a city through android.location.Geocoder, answered on the main thread.
package com.baidu.mapapi.search.poi;

import android.location.Address;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

public class PoiSearch {
	private OnGetPoiSearchResultListener listener;
	private volatile boolean destroyed;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	public boolean searchInCity(final PoiCitySearchOption option) {
		SDKInitializer.async(new Callable<PoiResult>() {
			public PoiResult call() throws Exception {
				int skip = option.pageNum * option.pageCapacity;
				// Paging is imitated by asking for skip + pageCapacity matches and dropping the
				// first skip; for example, page 2 of 10 asks for 30 and keeps indices 20 to 29,
				// and the result has no total counts, unlike the real PoiResult.
				List<Address> found = SDKInitializer.findByName(option.city + " " + option.keyword, skip + option.pageCapacity);
				PoiResult result = new PoiResult();
				for (int i = skip; found != null && i < found.size(); i++) {
					Address a = found.get(i);
					if (!a.hasLatitude() || !a.hasLongitude())
						continue;
					PoiInfo poi = new PoiInfo();
					poi.name = a.getFeatureName() != null ? a.getFeatureName() : option.keyword;
					poi.address = a.getAddressLine(0);
					poi.location = new LatLng(a.getLatitude(), a.getLongitude());
					if (result.pois == null)
						result.pois = new ArrayList<PoiInfo>();
					result.pois.add(poi);
				}
				if (result.pois == null)
					result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
				return result;
			}
		}, new Consumer<PoiResult>() {
			public void accept(PoiResult result) {
				if (result == null) {
					result = new PoiResult();
					result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
				}
				if (!destroyed && listener != null)
					listener.onGetPoiResult(result);
			}
		});
		return true;
	}

	public void destroy() {
		destroyed = true;
	}
}
