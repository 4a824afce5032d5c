// Stands in for the navigation SDK's map controller: its observers and a plain linear screen/geo mapping.
package com.baidu.navisdk.comapi.mapcontrol;

import java.util.ArrayList;
import java.util.List;

import com.baidu.nplatform.comapi.basestruct.GeoPoint;

public class BNMapController {

	private static final BNMapController INSTANCE = new BNMapController();

	private static final int ORIGIN_LON_E6 = 116300000, ORIGIN_LAT_E6 = 39990000, E6_PER_PIXEL = 10;

	private final List<BNMapObserver> observers = new ArrayList<BNMapObserver>();

	public static BNMapController getInstance() {
		return INSTANCE;
	}

	public BNMapController getMapController() {
		return this;
	}

	public void addObserver(BNMapObserver observer) {
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public void deleteObserver(BNMapObserver observer) {
		observers.remove(observer);
	}

	public void notifyObservers(int event, Object arg) {
		for (BNMapObserver observer : new ArrayList<BNMapObserver>(observers)) {
			observer.update(event, arg);
		}
	}

	/**
	 * The mapping is fixed, not taken from the current map view as in the real SDK; screen (100,
	 * 50) gives longitude 116301000 and latitude 39989500 in E6 units, with y growing southward.
	 */
	public GeoPoint getGeoPosByScreenPos(int x, int y) {
		return new GeoPoint(ORIGIN_LON_E6 + x * E6_PER_PIXEL, ORIGIN_LAT_E6 - y * E6_PER_PIXEL);
	}

	public int[] getScreenPosByGeoPos(GeoPoint point) {
		return new int[] { (point.getLongitudeE6() - ORIGIN_LON_E6) / E6_PER_PIXEL,
				(ORIGIN_LAT_E6 - point.getLatitudeE6()) / E6_PER_PIXEL };
	}
}
