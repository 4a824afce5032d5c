// Stands in for the navigation SDK's back-button listener of the pick-point view.
package com.baidu.navisdk.ui.routeguide.subview;

import android.view.View;

class v implements View.OnClickListener {

	private final u a;

	v(u view) {
		a = view;
	}

	@Override
	public void onClick(View view) {
		a.f();
	}
}
