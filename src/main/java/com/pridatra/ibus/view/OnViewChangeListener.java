/*
 * Single-method callback that receives one int view value.
 */
package com.pridatra.ibus.view;

public interface OnViewChangeListener {
	public void OnViewChange(int view);

}
