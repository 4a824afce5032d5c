// Stands in for the navigation SDK's map observer of the pick-point view: hands single taps to u_2.
package com.baidu.navisdk.ui.routeguide.subview;

import android.view.MotionEvent;

import com.baidu.navisdk.comapi.mapcontrol.BNMapObserver;

class x implements BNMapObserver {

	private final u_2 a;

	x(u_2 view) {
		a = view;
	}

	@Override
	public void update(int event, Object arg) {
		if (event == EVENT_SINGLE_TAP) {
			u_2.access$700(a, (MotionEvent) arg);
		}
	}
}
