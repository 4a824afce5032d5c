// Stand-in for the Baidu map SDK's BaiduMap: keeps the camera, location layer, overlays and listeners the app sets.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	private MapStatus status = new MapStatus(null, 12);
	private final List<Marker> markers = new ArrayList<Marker>();
	private MyLocationConfiguration locationConfiguration;
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;

	BaiduMap() {
	}

	/**
	 * The change is applied at once, with no animation, unlike the real map, which moves the
	 * camera gradually.
	 */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public void setMapStatus(MapStatusUpdate update) {
		status = update.applyTo(status);
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		locationConfiguration = configuration;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
	}

	/**
	 * Only MarkerOptions can be added here; other options fail the cast, while the real map also
	 * takes lines and shapes.
	 */
	public Overlay addOverlay(OverlayOptions options) {
		Marker marker = ((MarkerOptions) options).create();
		markers.add(marker);
		return marker;
	}

	/** The markers on the map, in the order added; a test taps one with getOnMarkerClickListener().onMarkerClick(m). */
	public List<Marker> getMarkers() {
		return markers;
	}

	public void clear() {
		markers.clear();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return markerClickListener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}
}
