// Stand-in for the Baidu map demo's DrivingRouteOverlay: shows a driving route by its start and end markers.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.search.route.DrivingRouteLine;

import java.util.ArrayList;
import java.util.List;

public class DrivingRouteOverlay extends OverlayManager {
	private DrivingRouteLine route;

	public DrivingRouteOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	public void setData(DrivingRouteLine route) {
		this.route = route;
	}

	/**
	 * Only the two ends become markers, without icons; the real overlay also draws the route's
	 * path.
	 */
	@Override
	public List<OverlayOptions> getOverlayOptions() {
		List<OverlayOptions> options = new ArrayList<OverlayOptions>();
		if (route != null) {
			options.add(new MarkerOptions().position(route.getStarting().getLocation()).zIndex(10));
			options.add(new MarkerOptions().position(route.getTerminal().getLocation()).zIndex(10));
		}
		return options;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}
}
