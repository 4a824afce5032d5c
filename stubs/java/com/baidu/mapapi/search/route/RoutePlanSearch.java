// Stand-in for the Baidu search SDK's RoutePlanSearch: plans one straight-line driving route, answered on the main thread.
package com.baidu.mapapi.search.route;

import android.location.Address;
import android.location.Location;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

public class RoutePlanSearch {
	/** Average city driving speed used for the duration, in metres per second (30 km/h). */
	private static final double DRIVING_SPEED = 30 / 3.6;
	private OnGetRoutePlanResultListener listener;
	private volatile boolean destroyed;

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	public boolean drivingSearch(final DrivingRoutePlanOption option) {
		SDKInitializer.async(new Callable<DrivingRouteResult>() {
			public DrivingRouteResult call() throws Exception {
				DrivingRouteResult result = new DrivingRouteResult();
				LatLng from = locate(option.from), to = locate(option.to);
				if (from == null || to == null) {
					result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
					return result;
				}
				float[] metres = new float[1];
				// Straight-line distance over the earth's surface, not a road route as the real
				// planner gives; for example, ends 10 km apart give 10000 m and 1200 s.
				Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, metres);
				result.routes.add(new DrivingRouteLine(RouteNode.location(from), RouteNode.location(to),
						Math.round(metres[0]), (int) Math.round(metres[0] / DRIVING_SPEED)));
				return result;
			}
		}, new Consumer<DrivingRouteResult>() {
			public void accept(DrivingRouteResult result) {
				if (!destroyed && listener != null)
					listener.onGetDrivingRouteResult(result);
			}
		});
		return true;
	}

	private static LatLng locate(PlanNode node) throws Exception {
		if (node.location != null)
			return node.location;
		// A named end takes the first match only, so this planner never reports
		// AMBIGUOUS_ROURE_ADDR, as the real one can.
		List<Address> found = SDKInitializer.findByName(node.city + " " + node.place, 1);
		if (found == null || found.isEmpty() || !found.get(0).hasLatitude())
			return null;
		return new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
	}

	public void destroy() {
		destroyed = true;
	}
}
