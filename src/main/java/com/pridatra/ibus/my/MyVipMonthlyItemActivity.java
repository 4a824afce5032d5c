/*
 * Displays one monthly ticket's details from the four string extras that MyVipMonthlyActivity puts
 * in its intent, writing each to its own TextView.
 */
package com.pridatra.ibus.my;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;

public class MyVipMonthlyItemActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMyTitle(R.string.my_vip_monthly);
		setContentView(R.layout.my_vip_monthly_item_detail);	
		// getStringExtra returns null for a key the launching intent lacks, and that field then
		// shows as empty.
		Intent intent = getIntent();
		String stateDesc = intent.getStringExtra("state_desc");
		String priceDesc = intent.getStringExtra("price_desc");
		String validityDesc = intent.getStringExtra("validity_desc");
		String typeDesc = intent.getStringExtra("type_desc");
		((TextView) findViewById(R.id.state_tv)).setText(stateDesc);
		((TextView) findViewById(R.id.price_tv)).setText(priceDesc);
		((TextView) findViewById(R.id.validity_tv)).setText(validityDesc);
		((TextView) findViewById(R.id.type_tv)).setText(typeDesc);

	}

	
}
