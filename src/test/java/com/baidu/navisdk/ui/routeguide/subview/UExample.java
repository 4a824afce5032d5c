/*
 * Drives u inside a Robolectric activity and reports what it leaves on the object returned by
 * a.b.a(). pick stores the pick type in RGCacheStatus before u is built over an empty FrameLayout.
 * It then calls d, sends a single-tap event through BNMapController's observers, clicks the
 * confirm button and calls c. run clears viaPoints and endPoint first, then prints whatever the
 * pick added.
 */
package com.baidu.navisdk.ui.routeguide.subview;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.baidu.navisdk.R;
import com.baidu.navisdk.comapi.mapcontrol.BNMapController;
import com.baidu.navisdk.comapi.mapcontrol.BNMapObserver;
import com.baidu.navisdk.ui.routeguide.model.RGCacheStatus;
import com.baidu.nplatform.comapi.basestruct.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Example host of u: shows the pick-point view, taps the map at (x, y), confirms; run with -DpickType=1|2.
@RunWith(RobolectricTestRunner.class)
public class UExample {

	static void pick(int type, int x, int y) {
		RGCacheStatus.sPickPointType = type;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout container = new FrameLayout(activity);
		activity.setContentView(container);
		u view = new u(activity, container, null);
		view.d();
		// The tap position travels as an ACTION_UP MotionEvent with zero times and no meta state;
		// UTest shows that different x and y give different stored points.
		BNMapController.getInstance().notifyObservers(BNMapObserver.EVENT_SINGLE_TAP,
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		container.findViewById(R.id.btn_confirm_pickpoint).performClick();
		view.c();
	}

	@Test
	public void run() {
		com.baidu.navisdk.ui.routeguide.a.b guide = com.baidu.navisdk.ui.routeguide.a.b.a();
		// Both are cleared first so that only points added by this pick are printed.
		guide.viaPoints.clear();
		guide.endPoint = null;
		// The type defaults to 1 when the property is absent; a value that is not a number throws
		// NumberFormatException here.
		pick(Integer.parseInt(System.getProperty("pickType", "1")), 120, 240);
		for (GeoPoint p : guide.viaPoints) {
			System.out.println("via point: " + p.getLongitudeE6() + "," + p.getLatitudeE6());
		}
		if (guide.endPoint != null) {
			System.out.println("end point: " + guide.endPoint.getLongitudeE6() + "," + guide.endPoint.getLatitudeE6());
		}
	}
}
