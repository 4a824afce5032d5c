/*
 * Confirms an SBus ticket taken from getSbusOrder() and posts it to the reservation service as
 * type "2". initData copies the order's values into fields before initView shows them and wires
 * the confirm and reselect buttons. NetTask checks the login first, sends the fields with the
 * stored uid and app key, and maps the reply code to a toast. Success opens the order list.
 */
package com.pridatra.ibus.line;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pridatra.ibus.Config;
import com.pridatra.ibus.R;
import com.pridatra.ibus.SBusBaseFragment;
import com.pridatra.ibus.entity.OrderBean;
import com.pridatra.ibus.my.MyOrderFragment;
import com.pridatra.ibus.network.NetWork;
import com.pridatra.ibus.network.TransWay;
import com.pridatra.ibus.tools.Utils;
import com.pridatra.ibus.view.MyToast;

import java.util.HashMap;
import java.util.Map;

/**
 * 确认S巴车票信息
 *
 */
public class OrderSBusTicketFragment extends SBusBaseFragment{
	private TextView lidTextView,lineNameTextView,dateTextView,stationNumberTextView,stationNameTextView,ticketTimeTextView;
	/**
	 * Copied from the SBus order by initData; they are shown on screen and posted by NetTask.
	 */
	private String lid,sid,date,time,stationName;
	private Button confirmBtn,reselectBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs before initView, which reads these fields.
		initData();
		setContentView(R.layout.fragment_order_sbus_ticket);
		setMyTitle(getResources().getString(R.string.my_tick));
		initView();
	}

	private void initData() {
		OrderBean orderBean = getSbusOrder();
		lid = orderBean.getLid();
		sid = orderBean.getSid();
		date = orderBean.getDate();
		time = orderBean.getTime();
		stationName = orderBean.getSiName();
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		// The line name comes from the SBus order, as on the BBus screen.
		OrderBean orderBean = getSbusOrder();
		// Unlike the other views, the line name is taken directly from the order rather than from
		// a field.
		lineNameTextView = (TextView) findViewById(R.id.lineName);
		lineNameTextView.setText(orderBean.getLineName());
		dateTextView = (TextView) findViewById(R.id.dateTextView);
		dateTextView.setText(date);
		stationNumberTextView = (TextView) findViewById(R.id.station_number);
		stationNumberTextView.setText(sid);
		stationNameTextView = (TextView) findViewById(R.id.station_name);
		stationNameTextView.setText(stationName);
		ticketTimeTextView = (TextView) findViewById(R.id.ticket_time);
		ticketTimeTextView.setText(time);
		//确认按钮
		confirmBtn = (Button) findViewById(R.id.confirm);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each click starts a new reservation request to the same URL the BBus screen
				// uses.
				NetTask netTask = new NetTask(getActivity());
				netTask.execute(getResources().getString(R.string.IfPostBusReserve));
			}
		});
		//重选按钮
		reselectBtn = (Button) findViewById(R.id.reselect);
		reselectBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing returns to the timetable screen that opened this one, so a different
				// time can be picked.
				OrderSBusTicketFragment.this.finish();
			}
		});
	}
	
	
	class NetTask extends BaseAnsyTask{

		public NetTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			super.doInBackground(params);
			String resultText = null;
			//判断是否登陆，没有就进行异步任务提醒登陆
			if(Utils.getLogin(context).equals("")){
				resultText = Config.ASYNC_RESULT_LOGIN;
			}else {
				// The uid and app key come from the "ticket_info" preferences; each is empty if it
				// was never stored.
				SharedPreferences mySharedPreferences = getActivity().getSharedPreferences("ticket_info",
								Activity.MODE_PRIVATE);
				String appkey = mySharedPreferences.getString("appkey", "");
				String uid = mySharedPreferences.getString("uid", "");
				//订单类型type为2表示为SBus
				Map<String, String> map = new HashMap<String, String>();
				
				// Type "2" marks an SBus reservation, against "1" for BBus.
				map.put("type", "2");
				map.put("lid", lid);
				map.put("sid", sid);
				map.put("date", date);
				map.put("time", time);
				map.put("uid", uid);
				map.put("appkey", appkey);
				resultText = NetWork.getDataFromNetwork(TransWay.POST, params[0],
						map, null);
			}

			return resultText;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Same reply codes as the BBus screen, but success always opens MyOrderFragment,
			// because there is no toggle here. Unknown codes show nothing.
			if (result.equals("1")) {
				MyToast.makeText(getActivity(), R.string.order_success, Toast.LENGTH_LONG).show();
				Intent intent = new Intent(getApplicationContext(), MyOrderFragment.class);
				startActivity(intent);
			}else if(result.equals("2")){
				MyToast.makeText(getActivity(), R.string.order_repeat, Toast.LENGTH_LONG).show();
			}else if(result.equals("4")){
				//余票不足
				MyToast.makeText(getActivity(), R.string.used_all_set, Toast.LENGTH_LONG).show();
			}else if(result.equals("5")){
				MyToast.makeText(getActivity(), R.string.used_all_ticket,		Toast.LENGTH_LONG).show();
			}else if(result.equals(Config.ASYNC_RESULT_LOGIN)) {
				goMyLandActivity(getActivity());
			}
		}
	}
}
