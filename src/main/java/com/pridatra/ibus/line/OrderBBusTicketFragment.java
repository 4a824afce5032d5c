/*
 * Confirms a BBus ticket built from the order passed under "bbus" and posts it to the reservation
 * service as type "1". initDate copies the order's values into fields, initView shows them and
 * wires the buttons, and NetTask sends the fields. Its result code decides which toast to show. On
 * success the next screen depends on the tag of an image toggle: "off" opens the bookings screen,
 * and "on" opens the SBus station screen with the same extras.
 */
package com.pridatra.ibus.line;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.Config;
import com.pridatra.ibus.R;
import com.pridatra.ibus.entity.OrderBean;
import com.pridatra.ibus.my.FragmentMyBook;
import com.pridatra.ibus.network.NetWork;
import com.pridatra.ibus.network.TransWay;
import com.pridatra.ibus.tools.Utils;
import com.pridatra.ibus.view.MyToast;

import java.util.HashMap;
import java.util.Map;

public class OrderBBusTicketFragment extends BaseActivity{
	private TextView lidTextView,lineNameTextView,dateTextView,stationNumberTextView,stationNameTextView,ticketTimeTextView;
	/**
	 * Copied from the BBus order by initDate; initView shows them and NetTask posts them.
	 */
	private String lid,sid,date,time,stationName;
	private Button confirmBtn,reselectBtn;
	private ImageView isSelectedImageView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_order_bbus_ticket);
		// Must run before initView, which puts these fields into the views.
		initDate();		//初始化订单数据
		setMyTitle(getResources().getString(R.string.my_tick));
		initView();
	}
	

	private void initDate() {
		OrderBean bbusOrderBean = (OrderBean) getIntent().getExtras().getSerializable("bbus");
		lid = bbusOrderBean.getLid();
		sid = bbusOrderBean.getSid();
		date = bbusOrderBean.getDate();
		time = bbusOrderBean.getTime();
		stationName = bbusOrderBean.getSiName();
	}
	
	/**
	 * 初始化界面
	 */
	private void initView() {
		lineNameTextView = (TextView) findViewById(R.id.lineName);
		// The line name is read from the "bbus" extra again rather than from a field.
		lineNameTextView.setText(((OrderBean) getIntent().getExtras().getSerializable("bbus")).getLineName());
		dateTextView = (TextView) findViewById(R.id.dateTextView);
		dateTextView.setText(date);
		stationNumberTextView = (TextView) findViewById(R.id.station_number);
		// The station number view shows the order's sid.
		stationNumberTextView.setText(sid);
		stationNameTextView = (TextView) findViewById(R.id.station_name);
		stationNameTextView.setText(stationName);
		ticketTimeTextView = (TextView) findViewById(R.id.ticket_time);
		ticketTimeTextView.setText(time);
		isSelectedImageView = (ImageView) findViewById(R.id.is_selected_imageView);
		isSelectedImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The tag string holds the toggle state; a tag other than "off" or "on" makes the
				// click do nothing.
				if(isSelectedImageView.getTag().toString().equals("off")){
					isSelectedImageView.setImageResource(R.drawable.select_bg_true);
					isSelectedImageView.setTag("on");
				}else if(isSelectedImageView.getTag().toString().equals("on")){
					isSelectedImageView.setImageResource(R.drawable.select_bg_false);
					isSelectedImageView.setTag("off");
				}
			}
		});
		//确认按钮
		confirmBtn = (Button) findViewById(R.id.confirm);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each click starts a new reservation request.
				NetTask netTask = new NetTask(getActivity());
				netTask.execute(getResources().getString(R.string.IfPostBusReserve));
			}
		});
		//重选按钮
		reselectBtn = (Button) findViewById(R.id.reselect);
		reselectBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing this screen returns to the previous one, where the user can choose
				// again.
				OrderBBusTicketFragment.this.finish();
			}
		});
	}
	/**
	 * With the toggle "on", the extras, including the BBus order, go on to FragmentSBusStation.
	 */
	private void jumpNextActivity() {
		Intent intent = null;
		if (isSelectedImageView.getTag().toString().equals("off")) {
			intent = new Intent(getApplicationContext(), FragmentMyBook.class);
		}else if (isSelectedImageView.getTag().toString().equals("on")) {
			intent = new Intent(getApplicationContext(), FragmentSBusStation.class);
			Bundle bundle = getIntent().getExtras();
			intent.putExtras(bundle);
		}
		startActivity(intent);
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
			if(Utils.getLogin(getActivity()).equals("")){
				resultText = Config.ASYNC_RESULT_LOGIN;
			}else {
				SharedPreferences mySharedPreferences = context
						.getSharedPreferences("ticket_info",
								Activity.MODE_PRIVATE);
				String uid = mySharedPreferences.getString("uid", "");
				String appkey = mySharedPreferences.getString("appkey", "");

				Map<String, String> map = new HashMap<String, String>();
				//BBus 购票类型 1
				map.put("type", "1");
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
			// "1" is success, "2" a repeated order, and "4" and "5" the two sold-out messages,
			// while the sentinel opens login. Any other reply shows nothing.
			if (result.equals("1")) {
				MyToast.makeText(getActivity(), R.string.order_success, Toast.LENGTH_LONG).show();
				jumpNextActivity();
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
