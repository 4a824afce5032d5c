// Stands in for the navigation SDK's route-guide controller: records the via points and the end point it is handed.
package com.baidu.navisdk.ui.routeguide.a;

import java.util.ArrayList;
import java.util.List;

import com.baidu.nplatform.comapi.basestruct.GeoPoint;

public class b {

	private static final b INSTANCE = new b();

	public final List<GeoPoint> viaPoints = new ArrayList<GeoPoint>();

	public GeoPoint endPoint;

	public static b a() {
		return INSTANCE;
	}

	public void a(GeoPoint point) {
		viaPoints.add(point);
	}

	public void b(GeoPoint point) {
		endPoint = point;
	}
}
