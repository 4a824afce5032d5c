/*
 * Shows the money screen by inflating its layout and setting its title; it loads no data and
 * handles no input.
 */
package com.pridatra.ibus.my;

import android.os.Bundle;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;

public class MyMoneyFragment extends BaseActivity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fragment_my_money);
		setMyTitle(getResources().getString(R.string.my_money));
	}
}
