// Stands in for the navigation SDK's confirm-button listener of the pick-point view.
package com.baidu.navisdk.ui.routeguide.subview;

import android.view.View;

class w implements View.OnClickListener {

	private final u a;

	w(u view) {
		a = view;
	}

	@Override
	public void onClick(View view) {
		a.h();
	}
}
