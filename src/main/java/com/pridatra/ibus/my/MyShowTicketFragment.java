/*
 * Shows the same fragment_my_ticket layout that MyTicketFragment uses, under the show-ticket
 * title, but attaches no adapter, listeners or requests.
 */
package com.pridatra.ibus.my;

import android.os.Bundle;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;

public class MyShowTicketFragment extends BaseActivity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_my_ticket);
     	setMyTitle(getResources().getString(R.string.show_ticket));
    }
}
