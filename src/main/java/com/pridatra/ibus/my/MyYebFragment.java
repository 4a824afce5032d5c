/*
 * Activity that only shows the fragment_my_yeb layout under the my_yeb title string; it has no
 * logic of its own.
 */
package com.pridatra.ibus.my;

import android.os.Bundle;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;

public class MyYebFragment extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fragment_my_yeb);
		setMyTitle(getResources().getString(R.string.my_yeb));
	}

}
