/*
 * Ticket purchase menu. On create it requests the ticket list (type 10012) through NetWorkProcess,
 * and prepareURL supplies the stored uid and appkey for IfGetTicketBuy. parseResponseData then
 * writes the first three prices into the one-way, collection and monthly labels. Tapping a ticket
 * row opens ShoppingTicketFragment with that ticket's type, unit price and remark, all taken from
 * the same list, so the rows do nothing until the reply has arrived.
 */
package com.pridatra.ibus.shop;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;
import com.pridatra.ibus.entity.ShopAndRsechargInfo;
import com.pridatra.ibus.entity.ShopAndRsechargItem;
import com.pridatra.ibus.messages.MessageParameter;
import com.pridatra.ibus.tools.NetWorkProcess;
import com.pridatra.ibus.tools.Utils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ShopAndRsechargeFragment extends BaseActivity implements NetWorkProcess.ProcessNetWorkData,View.OnClickListener{
	
	/**
	 * Kept from the reply. Indexes 0, 1 and 2 are read as ticket types 1, 2 and 3.
	 */
	private List<ShopAndRsechargItem> mTickets;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fragment_shopping_recharge);
		setMyTitle(getResources().getString(R.string.buy_ticket));
		findViewById(R.id.one_way_ticket_ll).setOnClickListener(this);
		findViewById(R.id.collection_ticket_ll).setOnClickListener(this);
		findViewById(R.id.monthly_ticket_ll).setOnClickListener(this);
		
		init();
	}
	
	private void init(){
		NetWorkProcess netWorkProcess = new NetWorkProcess();
		MessageParameter msgParameter = new MessageParameter();
		msgParameter.cls = ShopAndRsechargInfo.class;
		msgParameter.processNetWorkData = this;
		msgParameter.msgType = 10012;
		netWorkProcess.processThread(getActivity(), msgParameter);
	}

	@Override
	public void parseResponseData(MessageParameter mp) throws JSONException {
		if(mp.messageInfo != null){
			ShopAndRsechargInfo shopAndRsechargInfo = (ShopAndRsechargInfo)mp.messageInfo;
			mTickets = shopAndRsechargInfo.getTicket();
			// With fewer than three tickets, the price labels keep their layout text and onClick
			// does nothing.
			if(mTickets != null && mTickets.size() >= 3){
				TextView oneWayTicketTv = (TextView)findViewById(R.id.one_way_ticket_tv);
				TextView collectionTicketTv = (TextView)findViewById(R.id.collection_ticket_tv);
				TextView monthlyTicketTv = (TextView)findViewById(R.id.monthly_ticket_tv);
				oneWayTicketTv.setText(mTickets.get(0).getPrice());
				collectionTicketTv.setText(mTickets.get(1).getPrice());
				monthlyTicketTv.setText(mTickets.get(2).getPrice());
			}
		}
	}

	@Override
	public String prepareURL(MessageParameter mp,Map<String,String> params) throws JSONException{
		String pathUrl = "IfGetTicketBuy";
		Utils.getLogin(getActivity()).equals("");
		// uid defaults to empty and appkey to "pridatra" when the ticket_info preferences lack
		// them.
		SharedPreferences mySharedPreferences= getActivity().getSharedPreferences("ticket_info", Activity.MODE_PRIVATE); 
		String uid = mySharedPreferences.getString("uid","");
		String appkey = mySharedPreferences.getString("appkey","pridatra");
		params.put("uid",uid);
		params.put("appkey", appkey);
		params.put("page", "1");
		return pathUrl;
	}
	
	public void onClick(View view) {
		int type = -1; //1.单程票  2.计次票 3.月票
		switch(view.getId()){
		case R.id.one_way_ticket_ll:
			type = 1;
			break;
		case R.id.collection_ticket_ll:
			type = 2;
			break;
		case R.id.monthly_ticket_ll:
			type = 3;
			break;
		}
		// Only the three rows above are registered with this listener, so type is 1 to 3 here. The
		// list index is type - 1, so for example the monthly row (type 3) reads the third ticket.
		if(mTickets != null && mTickets.size() >= 3){
			Bundle bundle = new Bundle();
			bundle.putInt("type", type);
			// The price text must parse as a float; the next screen uses it as the unit price.
			bundle.putFloat("one_price", Float.parseFloat(mTickets.get(type - 1).getPrice()));
			bundle.putString("remark", mTickets.get(type - 1).getRemark());
			Intent intent = new Intent(getApplicationContext(),ShoppingTicketFragment.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

}
