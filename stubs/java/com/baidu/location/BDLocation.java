// Stand-in for the Baidu location SDK's BDLocation: one fix with its accuracy and, when asked for, its city.
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final float radius;
	private final String city;

	BDLocation(double latitude, double longitude, float radius, String city) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.city = city;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Accuracy in metres. */
	public float getRadius() {
		return radius;
	}

	/** Null while no address is known or none was asked for (setAddrType("all")). */
	public String getCity() {
		return city;
	}
}
