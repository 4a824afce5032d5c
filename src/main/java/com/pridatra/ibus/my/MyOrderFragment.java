/*
 * Lists the user's orders from a single request. onCreate attaches MyAdapter to the list and calls
 * init, which sends request 10015 with this activity as the callback. prepareURL supplies the
 * interface name and parameters, parseResponseData stores the order list and posts 10015 to
 * mHandler, and the handler passes the list to the adapter. Each row shows the id, ticket-type
 * icon, count, money, date, time and status of one MyOrderItem.
 */
package com.pridatra.ibus.my;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;
import com.pridatra.ibus.entity.MyOrderInfo;
import com.pridatra.ibus.entity.MyOrderItem;
import com.pridatra.ibus.messages.MessageParameter;
import com.pridatra.ibus.tools.NetWorkProcess;
import com.pridatra.ibus.tools.NetWorkProcess.ProcessNetWorkData;
import com.pridatra.ibus.tools.Utils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class MyOrderFragment extends BaseActivity implements
		ProcessNetWorkData {
	private List<MyOrderItem> mItems;
	private MyAdapter mAdapter;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fragment_my_order);
		setMyTitle(getResources().getString(R.string.my_list));
		ListView list = (ListView) findViewById(R.id.list);
		mAdapter = new MyAdapter();
		list.setAdapter(mAdapter);
		init();
	}

	/**
	 * Only one request is made, so 10015 is the single msgType that prepareURL, parseResponseData
	 * and mHandler need to handle.
	 */
	private void init() {
		NetWorkProcess np = new NetWorkProcess();
		MessageParameter mp = new MessageParameter();
		mp.cls = MyOrderInfo.class;
		mp.processNetWorkData = this;
		mp.msgType = 10015;
		np.processThread(getActivity(), mp);
	}

	@Override
	public void parseResponseData(MessageParameter mp) throws JSONException {
		// A null messageInfo leaves the list untouched and posts nothing; otherwise the list
		// reaches the adapter through mHandler, so setData runs on the handler's thread.
		if (mp.messageInfo != null) {
			MyOrderInfo info = (MyOrderInfo) mp.messageInfo;
			mItems = info.getOrder();
			mHandler.sendEmptyMessage(mp.msgType);
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10015:
				mAdapter.setData(mItems);
				break;
			}
		}
	};

	@Override
	public String prepareURL(MessageParameter mp, Map<String, String> p)
			throws JSONException {
		// Sends the stored uid and appkey, with "pridatra" as the appkey default, and always page
		// 1. Any msgType other than 10015 returns an empty interface name.
		String interfaceString = "";
		String login = Utils.getLogin(getActivity());
		if (login.equals("")) {
		}
		SharedPreferences mySharedPreferences = getActivity()
				.getSharedPreferences("ticket_info", Activity.MODE_PRIVATE);
		String uid = mySharedPreferences.getString("uid", "");
		String appkey = mySharedPreferences.getString("appkey", "pridatra");
		p.put("uid", uid);
		p.put("appkey", appkey);
		p.put("page", "1");
		switch (mp.msgType) {
		case 10015:
			interfaceString = "IfGetMyOrderAll";
			break;
		}
		return interfaceString;
	}

	private class MyAdapter extends BaseAdapter {
		List<MyOrderItem> items;

		/**
		 * Swaps in the new list and redraws; a null list gives zero rows.
		 */
		void setData(List<MyOrderItem> mData) {
			items = mData;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public MyOrderItem getItem(int position) {
			return items == null ? null : items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.fragment_my_order_item, null);
				viewHolder = new ViewHolder();
				viewHolder.ridTv = (TextView) convertView
						.findViewById(R.id.rid_tv);
				viewHolder.ticketTypeIv = (ImageView) convertView
						.findViewById(R.id.ticket_type_iv);
				viewHolder.numTv = (TextView) convertView
						.findViewById(R.id.num_tv);
				viewHolder.moneyTv = (TextView) convertView
						.findViewById(R.id.money_tv);
				viewHolder.dateTv = (TextView) convertView
						.findViewById(R.id.date_tv);
				viewHolder.timeTv = (TextView) convertView
						.findViewById(R.id.time_tv);
				viewHolder.statusTv = (TextView) convertView
						.findViewById(R.id.status_tv);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			MyOrderItem item = getItem(position);
			if (item != null) {
				viewHolder.ridTv.setText(item.getRid());
				// rtype must parse as an int; the id returned by Utils.getTicketTypeId is set as
				// the icon's background.
				viewHolder.ticketTypeIv.setBackgroundResource(Utils
						.getTicketTypeId(Integer.parseInt(item.getRtype()), true));
				viewHolder.moneyTv.setText(item.getMoney());
				// Expects the date as two parts separated by a space: the part before it goes to
				// dateTv and the part after to timeTv. Text with no space has no index 1, so the
				// call throws.
				String[] dateTime = item.getDate().split(" ");
				viewHolder.dateTv.setText(dateTime[0]);
				viewHolder.timeTv.setText(dateTime[1]);
				viewHolder.statusTv.setText(item.getStatus());
				viewHolder.numTv.setText(item.getNum());
			}
			return convertView;
		}
	}

	class ViewHolder {
		TextView ridTv;
		ImageView ticketTypeIv;
		TextView numTv;
		TextView moneyTv;
		TextView dateTv;
		TextView timeTv;
		TextView statusTv;
	}
}
