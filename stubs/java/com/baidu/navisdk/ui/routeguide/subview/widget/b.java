// Stands in for the navigation SDK's map popup bubble: shows a text at a geo point and keeps that point.
package com.baidu.navisdk.ui.routeguide.subview.widget;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.baidu.navisdk.comapi.mapcontrol.BNMapController;
import com.baidu.nplatform.comapi.basestruct.GeoPoint;

/**
 * Shows one TextView at the screen position of a geo point; call a(BNMapController) before the
 * six-argument a, which converts the point through it.
 */
public class b {

	private final TextView a;

	private BNMapController b;

	private GeoPoint c;

	public b(Activity activity) {
		a = new TextView(activity);
		a.setVisibility(View.GONE);
	}

	public void a(boolean clickable) {
		a.setClickable(clickable);
	}

	public void a(BNMapController controller) {
		b = controller;
	}

	public View d() {
		return a;
	}

	public void a(GeoPoint point, String title, String subTitle, int iconId, boolean show,
			View.OnClickListener listener) {
		c = point;
		a.setText(subTitle == null ? title : title + "\n" + subTitle);
		a.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
		if (listener != null) {
			a.setOnClickListener(listener);
		}
		int[] xy = b.getScreenPosByGeoPos(point);
		a.setX(xy[0]);
		a.setY(xy[1]);
		a.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public boolean b() {
		return a.getVisibility() == View.VISIBLE;
	}

	public void c() {
		a.setVisibility(View.GONE);
	}

	public GeoPoint a() {
		return c;
	}
}
