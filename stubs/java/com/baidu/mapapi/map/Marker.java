// Stand-in for the Baidu map SDK's Marker: a marker on the map with its icon and extra-info Bundle.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
	private final LatLng position;
	private final BitmapDescriptor icon;
	private final int zIndex;
	private final Bundle extraInfo;

	Marker(LatLng position, BitmapDescriptor icon, int zIndex, Bundle extraInfo) {
		this.position = position;
		this.icon = icon;
		this.zIndex = zIndex;
		this.extraInfo = extraInfo;
	}

	public LatLng getPosition() {
		return position;
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}
}
