/*
 * Shows the signed-in user's reservations, filtered by one of five status buttons. A button click
 * stores the clicked view, starts a NetWorkProcess request whose msgType depends on the button,
 * and highlights that button. This activity is passed as the processNetWorkData callback:
 * prepareURL adds the uid and appkey from the "ticket_info" preferences, page 1 and a status
 * filter chosen by msgType. parseResponseData hands the returned list to MyAdapter and gives each
 * item a generated image. Tapping a row opens BookItemActivity with that row's fields, and
 * onRestart repeats the last click so the list reloads with the same filter.
 */
package com.pridatra.ibus.my;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.FragmentMyDesktop;
import com.pridatra.ibus.R;
import com.pridatra.ibus.entity.MyReservationInfo;
import com.pridatra.ibus.entity.ReservationItem;
import com.pridatra.ibus.messages.MessageParameter;
import com.pridatra.ibus.tools.NetWorkProcess;
import com.pridatra.ibus.tools.Utils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class FragmentMyBook extends BaseActivity implements View.OnClickListener,
		NetWorkProcess.ProcessNetWorkData {

	/**
	 * Created with the activity so getView and the item click listener can use it before any data
	 * arrives; it shows an empty list until setData is called.
	 */
	private MyAdapter adapter = new MyAdapter();
	
	private Button mAllBtn;
	
	private Button mBookBtn;
	
	private Button mExpectedBtn;
	
	private Button mCompleteBtn;
	
	private Button mRevokeBtn;
	
	/**
	 * setCurrBg walks this array to highlight one button, so any status button left out would
	 * never be recoloured.
	 */
	private Button[] mStatusBtns;
	
	/**
	 * Same list object the adapter holds, so bitmaps set on its items in parseResponseData show up
	 * once the adapter refreshes.
	 */
	private List<ReservationItem> mItems;
	
	/**点击了哪个按钮*/
	private View clickedBtn = null;
	
	/**
	 * 是否回到我的桌面
	 */
	boolean isGoMyDesktop = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_my_book);
		setMyTitle(getResources().getString(R.string.my_book));
		mAllBtn = (Button) findViewById(R.id.all_btn);
		mBookBtn = (Button) findViewById(R.id.book_btn);
		mCompleteBtn = (Button) findViewById(R.id.complete_btn);
		mExpectedBtn = (Button) findViewById(R.id.expected_btn);
		mRevokeBtn = (Button) findViewById(R.id.revoke_btn);
		
		// Order here only affects the highlight loop; the request type comes from the view id in
		// onClick.
		mStatusBtns = new Button[]{mAllBtn, mBookBtn, mCompleteBtn, mExpectedBtn, mRevokeBtn};
		
		for (int i = 0; i < mStatusBtns.length; i++) {
			mStatusBtns[i].setOnClickListener(this);
		}
		// Click listeners must already be set, or this first load would not happen; it also sets
		// clickedBtn, which onRestart relies on.
		mAllBtn.performClick();
		
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		Bundle bundle = getIntent().getExtras(); 
		if (bundle != null) {
			isGoMyDesktop = bundle.getBoolean("isGoMyDesktop");
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ReservationItem reservationItem = adapter.getItem(position);
				Bundle bundle = new Bundle();
				bundle.putString("lid", reservationItem.getLname());
				bundle.putString("sid", reservationItem.getSorder());
				bundle.putString("date", reservationItem.getDate());
				bundle.putString("time", reservationItem.getTime());
				bundle.putString("orderNumber", reservationItem.getRid());
				bundle.putString("status", reservationItem.getStatus());
				bundle.putString("rtype", reservationItem.getRtype());
				bundle.putString("busnumber", reservationItem.getBusnumber());
				Intent intent = new Intent (getApplicationContext(), BookItemActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Compares by reference, so exactly the passed button turns black with white text and the rest
	 * turn white with black text; a view not in the array leaves all of them white.
	 */
	private void setCurrBg(View v){
		for (int i = 0; i < mStatusBtns.length; i++) {
			if(v == mStatusBtns[i]){
				mStatusBtns[i].setBackgroundColor(Color.BLACK);
				mStatusBtns[i].setTextColor(Color.WHITE);
			}else{
				mStatusBtns[i].setBackgroundColor(Color.WHITE);
				mStatusBtns[i].setTextColor(Color.BLACK);
			}
		}
	}
	
	@Override
	public void onClick(View v) {

		NetWorkProcess netWorkProcess = new NetWorkProcess();
		MessageParameter msgParameter = new MessageParameter();
		msgParameter.cls = MyReservationInfo.class;
		msgParameter.processNetWorkData = this;
		clickedBtn = v;
		// Mapping: all 10003, book 10004, complete 10005, expected 10006, revoke 10007; prepareURL
		// adds a status filter only for 10004 to 10007, so "all" sends none.
		switch (v.getId()) {
		case R.id.book_btn:
			msgParameter.msgType = 10004;
			break;
		case R.id.all_btn:
			msgParameter.msgType = 10003;
			break;
		case R.id.complete_btn:
			msgParameter.msgType = 10005;
			break;
		case R.id.expected_btn:
			msgParameter.msgType = 10006;
			break;
		case R.id.revoke_btn:
			msgParameter.msgType = 10007;
			break;
		default:
			break;
		}
		// The request is started before the highlight changes, so the highlight does not wait for
		// the response.
		netWorkProcess.processThread(getActivity(), msgParameter);
		setCurrBg(v);
	}
	
	class ViewHolder {
		TextView timeTv;
		TextView bookIdTv;
		TextView statusTv;
		TextView stopNameTv;
		TextView busTv;
		TextView dateTv;
		TextView sorderTv;
		TextView sNameTv;
		TextView typeTv;
		TextView busNumberTv;
		View tempTicketLl;
		TextView numTv;
		TextView priceUnitTv;
	}
	/**
	 * Created while the activity is built, so it is bound to the main thread's looper and
	 * notifyDataSetChanged runs there whatever thread sends the message.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
		};
	};

	class MyAdapter extends BaseAdapter {

		List<ReservationItem> reserve;

		/**
		 * Keeps the caller's list rather than a copy, and refreshes at once, before the item
		 * bitmaps exist.
		 */
		void setData(List<ReservationItem> reserve) {
			this.reserve = reserve;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the ListView shows no rows before the first
			// response.
			return reserve == null ? 0 : reserve.size();
		}

		@Override
		public ReservationItem getItem(int position) {
			return reserve == null ? null : reserve.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.fragment_my_book_item, null);
				holder = new ViewHolder();
				holder.bookIdTv = (TextView) convertView
						.findViewById(R.id.book_id_tv);
				holder.statusTv = (TextView) convertView
						.findViewById(R.id.book_statu_tv);
				holder.busTv = (TextView) convertView
						.findViewById(R.id.stop_name_tv);
				holder.dateTv = (TextView) convertView.findViewById(R.id.date_tv);
				holder.sorderTv = (TextView) convertView
						.findViewById(R.id.sorder_tv);
				holder.sNameTv = (TextView) convertView
						.findViewById(R.id.sorder_name_tv);
				holder.timeTv = (TextView) convertView
						.findViewById(R.id.time_tv);
				holder.busNumberTv = (TextView) convertView
						.findViewById(R.id.bus_number_tv);
				holder.tempTicketLl = (View) convertView
						.findViewById(R.id.temp_ticket_ll);
				holder.numTv = (TextView) convertView
						.findViewById(R.id.num_tv);
				holder.priceUnitTv = (TextView) convertView
						.findViewById(R.id.price_unit_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ReservationItem item = getItem(position);
			if (item != null) {
				holder.bookIdTv.setText(item.getRid());
				String statusString = item.getStatus();
				holder.statusTv.setText(statusString);// status
				// Recycled rows keep the previous row's background, so it is cleared first; a
				// status outside the four branches below stays transparent.
				holder.statusTv.setBackgroundResource(android.R.color.transparent);
				if (statusString.equals("预约") || statusString.equals("接单") 
						|| statusString.equals("上车") || statusString.equals("送达")) {
					holder.statusTv.setBackgroundResource(R.drawable.book_bg);
				} else if (statusString.equals("完成")) {
					holder.statusTv.setBackgroundResource(R.drawable.complete_bg);
				} else if (statusString.equals("逾期")) {
					holder.statusTv.setBackgroundResource(R.drawable.expected_bg);
				} else if(statusString.equals("撤销")) {
					holder.statusTv.setBackgroundResource(R.drawable.revoke_bg);
				}
				holder.timeTv.setText(item.getTime());
				holder.dateTv.setText(item.getDate());
				
				holder.busTv.setText(item.getLname());// bus name
				holder.sorderTv.setText(item.getSorder());
				// An sorder of "0" hides the field; rtype "4" hides it again further down whatever
				// its value.
				if (item.getSorder().equals("0")) {
					holder.sorderTv.setVisibility(View.GONE);
				} else {
					holder.sorderTv.setVisibility(View.VISIBLE);
				}
				// rtype "1" or "2" shows the stop name, and "3" builds "从start到stop" from both
				// stop names; any other rtype leaves the text a recycled view already had.
				if (item.getRtype().equals("1") || item.getRtype().equals("2")) {
					holder.sNameTv.setText(item.getSname());
				} else if (item.getRtype().equals("3")) {
					holder.sNameTv.setText("从" + item.getStart() + "到" + item.getStop());
				}
				holder.busNumberTv.setText(item.getBusnumber());
				// 体验车票
				if (item.getRtype().equals("4")) {
					holder.sorderTv.setVisibility(View.GONE);
					holder.tempTicketLl.setVisibility(View.VISIBLE);
					// For rtype "4" the sname field is shown as the price unit and sorder as the
					// count.
					holder.priceUnitTv.setText(item.getSname());
					holder.numTv.setText(item.getSorder());
					holder.sNameTv.setVisibility(View.GONE);
				} else {
					holder.tempTicketLl.setVisibility(View.GONE);
					holder.sNameTv.setVisibility(View.VISIBLE);
				}
			}

			return convertView;
		}
	}

	@Override
	public void parseResponseData(MessageParameter mp) throws JSONException {
		if (mp.messageInfo != null) {
			MyReservationInfo info = (MyReservationInfo)mp.messageInfo;

			mItems = info.getReserve();
			adapter.setData(mItems);
			if (mItems != null) {
				int size = mItems.size();
				for (int i = 0; i < size; i++) {
					ReservationItem item = mItems.get(i);
					// Encodes rid, date and time joined by hyphens, for example "R7", "d" and "t"
					// give "R7-d-t", into a 100 by 100 image stored on the item.
					item.setBitmap(Utils.createImage(item.getRid() + "-" + item.getDateNumTypeStr() + "-" + item.getTimeNumTypeStr(), 100, 100));
					// Sends one refresh per item, so rows redraw as each image is set, not only
					// after the last one.
					mHandler.sendEmptyMessage(0);
				}
			}
		}


	}

	@Override
	public String prepareURL(MessageParameter mp, Map<String, String> params)
			throws JSONException {
		// Only this endpoint name is returned; how the full request URL is built is left to
		// NetWorkProcess.
		String url = "IfGetMyReserve";
		if(Utils.getLogin(getActivity()).equals("")){
			
		}
		String uid = "";
		String appkey = "";
		SharedPreferences mySharedPreferences = getActivity()
				.getSharedPreferences("ticket_info", Activity.MODE_PRIVATE);

		// A missing uid is sent as an empty string rather than stopping the request.
		uid = mySharedPreferences.getString("uid", "");
		appkey = mySharedPreferences.getString("appkey", "YOUR_APP_KEY");
		params.put("uid", uid);
		params.put("appkey", appkey);
		params.put("page", "1");
		// 10003 (the all button) falls to default, so no status key is added and the server
		// applies no status filter.
		switch (mp.msgType) {
		case 10004:
			params.put("status", "预约");
			break;
		case 10005:
			params.put("status", "完成");
			break;
		case 10006:
			params.put("status", "逾期");
			break;
		case 10007:
			params.put("status", "撤销");
			break;
		default:
			break;
		}
		return url;
	}
	
	/**
	 * The shared text is the fixed lead text, then the user's stored "myinvite" code (empty if
	 * unset), then orderContent.
	 */
	private void showShare(String orderContent) {
		SharedPreferences mySharedPreferences = getActivity()
				.getSharedPreferences("ticket_info", Activity.MODE_PRIVATE);
		String inviteNumber = mySharedPreferences.getString("myinvite", "");
		final String finalString = "我使用了“香蕉巴士”http://www.share.example/，我的邀请码是：" + inviteNumber + orderContent;
		 ShareSDK.initSDK(this);
		    OnekeyShare oks = new OnekeyShare();
		    //关闭sso授权
		    oks.disableSSOWhenAuthorize(); 

		    // 分享时Notification的图标和文字
		     oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		    // title标题，印象笔记、邮箱、信息、微信、人人网和QQ空间使用
		    oks.setTitle(getString(R.string.share));
		    // titleUrl是标题的网络链接，仅在人人网和QQ空间使用
		    oks.setTitleUrl("http://sharesdk.cn");
		    // text是分享文本，所有平台都需要这个字段
		    oks.setText(finalString);
		    // url仅在微信（包括好友和朋友圈）中使用
		    oks.setUrl("http://sharesdk.cn");
		    // comment是我对这条分享的评论，仅在人人网和QQ空间使用
		    oks.setComment("我是测试评论文本");
		    // site是分享此内容的网站名称，仅在QQ空间使用
		    oks.setSite(getString(R.string.app_name));
		    // siteUrl是分享此内容的网站地址，仅在QQ空间使用
		    oks.setSiteUrl("http://sharesdk.cn");

		 // 启动分享GUI
		oks.setSilent(true);
		 oks.show(this);
	}

	@Override
	protected void onRestart() {
		// Runs before super.onRestart so the list is reloaded with the last chosen filter on
		// return, for example from BookItemActivity.
		clickedBtn.performClick();
		super.onRestart();
	}
	
	@Override
	public void finish() {
		// When the launching intent set isGoMyDesktop, closing opens FragmentMyDesktop instead of
		// finishing, so this activity is not finished here.
		if (isGoMyDesktop) {
			Intent intent = new Intent(getActivity(), FragmentMyDesktop.class);
			switchLinearLayou(3);
			startActivity(intent);
		} else {
			super.finish();
		}
	}
}
