// Stands in for the navigation SDK's route-guide panel controller; there are no panels here to restore.
package com.baidu.navisdk.ui.routeguide.a;

public class c {

	private static final c INSTANCE = new c();

	public static c a() {
		return INSTANCE;
	}

	public void l() {
	}

	public void m() {
	}
}
