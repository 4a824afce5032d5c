// Stands in for the navigation SDK's route-guide sub-view base class: listener a, base show (d) and hide (e) steps.
package com.baidu.navisdk.ui.routeguide.subview;

public abstract class h {

	protected b a;

	protected void d() {
	}

	protected void e() {
	}
}
