// Stand-in for the Baidu map demo's OverlayManager: adds a group of markers to a map and fits the camera to them.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener {
	protected final BaiduMap map;
	private final List<Marker> added = new ArrayList<Marker>();

	public OverlayManager(BaiduMap baiduMap) {
		map = baiduMap;
	}

	public abstract List<OverlayOptions> getOverlayOptions();

	public final void addToMap() {
		for (OverlayOptions options : getOverlayOptions())
			added.add((Marker) map.addOverlay(options));
	}

	/** Centres on the added markers at the zoom where their span about fills the view (zoom z shows ~360/2^z degrees). */
	public void zoomToSpan() {
		if (added.isEmpty())
			return;
		double south = 90, north = -90, west = 180, east = -180;
		for (Marker m : added) {
			LatLng p = m.getPosition();
			south = Math.min(south, p.latitude);
			north = Math.max(north, p.latitude);
			west = Math.min(west, p.longitude);
			east = Math.max(east, p.longitude);
		}
		double span = Math.max(Math.max(north - south, east - west), 1e-4);
		float zoom = (float) Math.min(19, Math.max(3, Math.floor(Math.log(360 / span) / Math.log(2))));
		map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(
				new MapStatus.Builder().target(new LatLng((south + north) / 2, (west + east) / 2)).zoom(zoom).build()));
	}
}
