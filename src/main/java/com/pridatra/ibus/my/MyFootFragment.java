/*
 * Shows the user's completed trips as a greeting from the stored name and a list filled from a
 * single reservation request. onCreate keeps the ticket_info preferences in a field that
 * prepareURL reuses, then calls init, which sends request 10004. parseResponseData stores the
 * reservation list and posts 10004 to mHandler, which hands the list to MyAdapter. Each row shows
 * a description from getContentFromType plus the trip's date and time.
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
import android.widget.ListView;
import android.widget.TextView;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;
import com.pridatra.ibus.entity.MyReservationInfo;
import com.pridatra.ibus.entity.ReservationItem;
import com.pridatra.ibus.messages.MessageParameter;
import com.pridatra.ibus.tools.NetWorkProcess;
import com.pridatra.ibus.tools.NetWorkProcess.ProcessNetWorkData;
import com.pridatra.ibus.tools.Utils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class MyFootFragment extends BaseActivity implements
		ProcessNetWorkData {
	private SharedPreferences mySharedPreferences;
	private List<ReservationItem> mItems;
	private MyAdapter mAdapter;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be assigned before init runs, because prepareURL reads uid and appkey from this
		// field.
		mySharedPreferences = getActivity().getSharedPreferences(
				"ticket_info", Activity.MODE_PRIVATE);
		String name = mySharedPreferences.getString("name", "");
		setContentView(R.layout.fragment_my_foot);
		setMyTitle(getResources().getString(R.string.my_foot));
		TextView user_prompt_tv = (TextView) findViewById(R.id.user_prompt_tv);
		// An empty stored name leaves only the greeting suffix.
		String user_prompt_content = name + "您好";
		user_prompt_tv.setText(user_prompt_content);
		ListView list = (ListView) findViewById(R.id.list);
		mAdapter = new MyAdapter();
		list.setAdapter(mAdapter);
		init();
	}

	@Override
	public void parseResponseData(MessageParameter mp) throws JSONException {
		if (mp.messageInfo != null) {
			MyReservationInfo result = (MyReservationInfo) mp.messageInfo;
			mItems = result.getReserve();
			mHandler.sendEmptyMessage(mp.msgType);
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10004:
				mAdapter.setData(mItems);
				break;
			}
		}
	};

	@Override
	public String prepareURL(MessageParameter mp, Map<String, String> p)
			throws JSONException {
		// The interface name is fixed; msgType only decides whether the status filter is added,
		// and only 10004 adds it.
		String interfaceString = "IfGetMyReserve";
		String login = Utils.getLogin(getActivity());
		if (login.equals("")) {
		}
		String uid = mySharedPreferences.getString("uid", "");
		String appkey = mySharedPreferences.getString("appkey", "pridatra");
		p.put("uid", uid);
		p.put("appkey", appkey);
		p.put("page", "1");
		switch (mp.msgType) {
		case 10004:
			p.put("status", "完成");
			break;
		default:
			break;
		}
		return interfaceString;
	}

	private void init() {
		NetWorkProcess np = new NetWorkProcess();
		MessageParameter mp = new MessageParameter();
		mp.cls = MyReservationInfo.class;
		mp.processNetWorkData = this;
		mp.msgType = 10004;
		np.processThread(getActivity(), mp);
	}

	private class MyAdapter extends BaseAdapter {
		List<ReservationItem> items;

		/**
		 * Replaces the list reference and tells the ListView to redraw; a null list shows no rows
		 * because getCount then returns 0.
		 */
		void setData(List<ReservationItem> data) {
			items = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public ReservationItem getItem(int position) {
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
						R.layout.my_foot_item, null);
				viewHolder = new ViewHolder();
				viewHolder.contentDesTv = (TextView) convertView
						.findViewById(R.id.content_des_tv);
				viewHolder.dateTv = (TextView) convertView
						.findViewById(R.id.date);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			ReservationItem item = getItem(position);
			if (item != null) {
				// rtype must parse as an int, or parseInt throws while the row is laid out.
				viewHolder.contentDesTv.setText(getContentFromType(
						Integer.parseInt(item.getRtype()), item));
				viewHolder.dateTv.setText(item.getDate() + " "
						+ item.getTime() + " ");
			}
			return convertView;
		}
	}

	class ViewHolder {
		TextView contentDesTv;
		TextView dateTv;
	}

	/**
	 * Types 1 and 2 share the line-plus-stop text, type 3 uses start and stop, and type 4 uses the
	 * line name. Any other type gives an empty string.
	 */
	private String getContentFromType(int type, ReservationItem item) {
		String content = "";
		switch (type) {
		case 1:
		case 2:
			content = "您在" + item.getLname() + item.getSname() + "上车";
			break;
		case 3:
			content = "乘坐专车" + "从" + item.getStart() + "到" + item.getStop();
			break;
		case 4:
			content = "您使用" + item.getLname() + "乘车";
			break;
		}
		return content;
	}

}
