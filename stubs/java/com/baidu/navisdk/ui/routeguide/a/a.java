// Stands in for the navigation SDK's route-guide view-state notifier: keeps the last view state reported.
package com.baidu.navisdk.ui.routeguide.a;

public class a {

	private static final a INSTANCE = new a();

	public int viewState;

	public static a b() {
		return INSTANCE;
	}

	public void b(int state) {
		viewState = state;
	}
}
