// Stands in for the navigation SDK's map observer of the pick-point view: hands single taps to u.
package com.baidu.navisdk.ui.routeguide.subview;

import android.view.MotionEvent;

import com.baidu.navisdk.comapi.mapcontrol.BNMapObserver;

class x implements BNMapObserver {

	private final u a;

	x(u view) {
		a = view;
	}

	@Override
	public void update(int event, Object arg) {
		if (event == EVENT_SINGLE_TAP) {
			u.access$700(a, (MotionEvent) arg);
		}
	}
}
