/*
 * Runs a driving-school bus booking screen that moves through three states: picking a date,
 * picking a departure time, and confirming payment. A date choice sets the query date and asks
 * NetWorkProcess for that day's timetable. NetWorkProcess calls back prepareURL to build the
 * request and parseResponseData to handle the reply, which fills the time grid. Tapping a time
 * that has not passed opens the confirmation panel, and the pay button sends a reservation
 * request. The static mCurStatus decides which panels show, and back presses and finish calls step
 * it back one state before the screen closes.
 */
package com.pridatra.ibus.line;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;
import com.pridatra.ibus.entity.BBusDepartureTimetableInfo;
import com.pridatra.ibus.entity.ReserveInfo;
import com.pridatra.ibus.entity.TimeItem;
import com.pridatra.ibus.interfaces.Execute;
import com.pridatra.ibus.messages.MessageParameter;
import com.pridatra.ibus.network.TransWay;
import com.pridatra.ibus.shop.PayFragment;
import com.pridatra.ibus.tools.NetWorkProcess;
import com.pridatra.ibus.tools.Utils;
import com.pridatra.ibus.view.DatePickerFragment;
import com.pridatra.ibus.view.MyToast;
import com.lidroid.xutils.BitmapUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * The activity is its own network callback, click listener, grid item listener and date-picker
 * callback. All user and server events land in the methods below and share the fields they set.
 */
public class DriveSchoolGoAndBack_B_Activity extends BaseActivity implements
		NetWorkProcess.ProcessNetWorkData, View.OnClickListener,
		AdapterView.OnItemClickListener, Execute {

	/**
	 * Summary of the chosen date. It is hidden only in the SELECT_DATE state.
	 */
	private LinearLayout mShowDateLl;

	/**
	 * Summary of the chosen time. It is visible only in PAYMENT_CONFIRMATION.
	 */
	private LinearLayout mShowTimeLl;

	private LinearLayout mSelectDateLl;

	private LinearLayout mshowLl;

	/**
	 * Shows the line image that fillDate loads from the lineimg extra.
	 */
	private ImageView mShowIv;

	private TextView mShowSelectDateTv;

	/**
	 * Panel with the price and route text. It is visible only in PAYMENT_CONFIRMATION.
	 */
	private LinearLayout mPaymentLl;

	private TextView mPaymentDescTv;

	private TextView mRouteDescTv;

	// 获取当前点击了哪个选项卡
	private int mTabStatusType;

	// 用户选择的线路名
	private String mLineName;

	private MyAdapter mMyAdapter;

	private TextView mTabDateNameTv;

	private TextView mTabDateNumTv;

	private GridView mTimeGv;

	private TextView mTabTimeNumTv;

	// 线路价格文本
	private TextView mUnitPriceDescTv;

	// 今天的日期
	private String mTodayFormat;

	/**
	 * Tomorrow's date as yyyy-MM-dd, set in fillDate.
	 */
	private String mTomorrowFormat;

	/**
	 * Text read from the picker's view in callBack. It becomes the query date when the other-date
	 * tab is used.
	 */
	private String mOtherFormat;

	// 保存向服务器请求的时间数据
	private List<TimeItem> mTimeItems;

	private TextView mOtherMonthTv;// 其它日期

	/**
	 * This is static, so it outlives the activity; init sets it back to SELECT_DATE, so each new
	 * instance starts at the date choice. The nested enum reads and writes it directly.
	 */
	private static Status mCurStatus = Status.SELECT_DATE;

	/**
	 * A value of -1 means no cell is highlighted. It is reset when a different date is chosen.
	 */
	private int mSelectPosition = -1;

	// 线路的ID
	private String mBBId = "0";

	/**
	 * Query date sent as rdate for timetables and as date for the reservation. isExpired compares
	 * it with mTodayFormat.
	 */
	private String mShowNumDate = "";

	/**
	 * Time text of the tapped cell, sent as the reservation time.
	 */
	private String mShowNumTime = "";

	/**
	 * Unit price taken from the price extra on each valid time tap. It is parsed as the total
	 * price when the payment screen opens.
	 */
	private String mOneway = "0.0";

	/**
	 * Station id from the last timetable reply, sent as sid when reserving.
	 */
	private String mSid = "";

	/**
	 * Current time of day in milliseconds, captured once in init. Expiry is judged against when
	 * the screen opened, not when a cell is tapped.
	 */
	private long nowHourAndTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drive_school_go_and_back_b);
		init();
	}

	/*
	 * 初始化
	 */
	private void init() {
		nowHourAndTime = getNowHourAndMinute();
		mCurStatus = Status.SELECT_DATE;
		setMyTitle(R.string.driving_school_bus);
		Intent intent = getIntent();
		// The direction picks both the tab label and which timetable message type fillTimeGridView
		// sends.
		mTabStatusType = intent.getIntExtra("a_tab_status_type", Destination.CityToDrivingSchool);
		mLineName = intent.getStringExtra("list_select_name");
		// The line id is sent as id on every request and also as lid when reserving.
		mBBId = intent.getStringExtra("bbid");

		TextView tabStatusNameTv = (TextView) findViewById(R.id.tab_status_name_tv);
		tabStatusNameTv.setText(getTabStatusName(mTabStatusType));

		TextView lineNameTv = (TextView) findViewById(R.id.line_name_tv);
		lineNameTv.setText(mLineName);
		mTabDateNameTv = (TextView) findViewById(R.id.tab_date_name_tv);
		mTabDateNumTv = (TextView) findViewById(R.id.tab_date_num_tv);
		mTimeGv = (GridView) findViewById(R.id.select_time_gv);
		mTabTimeNumTv = (TextView) findViewById(R.id.tab_time_num_tv);
		mShowDateLl = (LinearLayout) findViewById(R.id.show_date_ll);
		mShowTimeLl = (LinearLayout) findViewById(R.id.show_time_ll);
		mSelectDateLl = (LinearLayout) findViewById(R.id.select_date_ll);
		mshowLl = (LinearLayout) findViewById(R.id.show_ll);
		mShowIv = (ImageView) findViewById(R.id.show_iv);
		mShowSelectDateTv = (TextView) findViewById(R.id.show_select_date_tv);
		mPaymentLl = (LinearLayout) findViewById(R.id.payment_ll);
		mPaymentDescTv = (TextView) findViewById(R.id.payment_desc_tv);
		mRouteDescTv = (TextView) findViewById(R.id.route_desc_tv);
		mUnitPriceDescTv = (TextView) findViewById(R.id.unit_price_dec_tv);
		mOtherMonthTv = (TextView) findViewById(R.id.other_month_tv);

		findViewById(R.id.pay_bn).setOnClickListener(this);
		findViewById(R.id.today_date_ll).setOnClickListener(this);
		findViewById(R.id.tomorrow_date_ll).setOnClickListener(this);
		findViewById(R.id.other_date_ll).setOnClickListener(this);
		mTimeGv.setOnItemClickListener(this);
		fillDate();
	}

	/**
	 * 填充日期
	 */
	private void fillDate() {
		TextView todayMonthTv = (TextView) findViewById(R.id.today_month_tv);
		TextView tomorrowMonthTv = (TextView) findViewById(R.id.tomorrow_month_tv);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();

		mTodayFormat = format.format(cal.getTime());
		todayMonthTv.setText(format.format(cal.getTime()));

		// Calendar.add rolls over month and year ends, so tomorrow is correct on the last day of a
		// month.
		cal.add(Calendar.DATE, 1);
		mTomorrowFormat = format.format(cal.getTime());
		tomorrowMonthTv.setText(format.format(cal.getTime()));

		BitmapUtils bitmapUtils = new BitmapUtils(getActivity());
		bitmapUtils.display(mShowIv, getIntent().getStringExtra("lineimg"));
	}

	/**
	 * Any type other than DrivingSchoolToCity maps to the to-driving-school label.
	 */
	private int getTabStatusName(int type) {
		int tabNameResId = R.string.to_driving_school;
		if (type == Destination.DrivingSchoolToCity) {
			tabNameResId = R.string.to_city;
		}
		return tabNameResId;
	}

	/**
	 * Shared by the three date choices: 0 is today, 1 is tomorrow, 2 is the picked date. The grid
	 * keeps its old adapter until the timetable reply reaches parseResponseData.
	 */
	private void fillTimeGridView(int postion) {
		int resId = 0;
		switch (postion) {
		case 0:

			mShowNumDate = mTodayFormat;
			resId = R.string.today;
			break;
		case 1:
			resId = R.string.tomorrow;
			mShowNumDate = mTomorrowFormat;
			break;
		case 2:
			resId = R.string.other;
			mShowNumDate = mOtherFormat;
			break;
		}
		mCurStatus = Status.SELECT_TIME;
		// A position kept from another day's list would highlight the wrong cell, so the highlight
		// is cleared.
		mSelectPosition = -1;
		mTabDateNameTv.setText(resId);
		mTabDateNumTv.setText(mShowNumDate);

		setCurStatusViewShow();

		NetWorkProcess netWorkProcess = new NetWorkProcess();
		MessageParameter msgParameter = new MessageParameter();
		// The city-to-school direction uses 10023 and the other direction uses 10020. prepareURL
		// maps each to its own endpoint name and adds rdate.
		msgParameter.msgType = mTabStatusType == Destination.CityToDrivingSchool ? 10023 : 10020;
		msgParameter.cls = BBusDepartureTimetableInfo.class;
		msgParameter.processNetWorkData = this;
		msgParameter.transWay = TransWay.GET;
		netWorkProcess.processThread(getActivity(), msgParameter);

	}

	/**
	 * Grid adapter over the timetable. getItem reads the activity's mTimeItems, not data, but
	 * parseResponseData builds the adapter from that same list.
	 */
	private class MyAdapter extends BaseAdapter {

		private List<TimeItem> data;

		private MyAdapter(List<TimeItem> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public String getItem(int position) {
			return getTimeItem(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0, so onItemClick works only from the position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and caches the TextView only for new cells. Recycled cells reuse the holder
			// stored in the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(
						DriveSchoolGoAndBack_B_Activity.this).inflate(
						R.layout.time_gridview_child, null);
				holder = new ViewHolder();
				holder.timeTv = (TextView) convertView
						.findViewById(R.id.time_gridtext);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			boolean isSelected = false;
			if (position == mSelectPosition) {
				isSelected = true;
			}

			String timeText = getItem(position);
			holder.timeTv.setText(timeText);
			// Expiry and selection are reapplied on every bind, so recycled cells never keep a
			// stale look.
			setTextColorAndBg(convertView, holder.timeTv, isSelected, timeText);
			return convertView;
		}

	}

	class ViewHolder {
		TextView timeTv;
	}

	// 保存这三个状态是为了点击返回键跳转到不同的状态
	private enum Status {
		// 选择日期
		SELECT_DATE,
		// 选择时间
		SELECT_TIME,
		// 支付确认
		PAYMENT_CONFIRMATION;

		/**
		 * Moves one state toward SELECT_DATE by writing the outer static field. In SELECT_DATE it
		 * changes nothing, so both callers test for that state first.
		 */
		public void back() {
			switch (mCurStatus) {
			case SELECT_TIME:
				mCurStatus = SELECT_DATE;
				break;
			case PAYMENT_CONFIRMATION:
				mCurStatus = SELECT_TIME;
				break;
			}
		}
	}

	@Override
	public void parseResponseData(MessageParameter mp) throws JSONException {
		// For a reservation reply, a bare status code in rawMessage is checked before any parsed
		// body. A matched code shows its toast and ends handling here.
		if (mp.msgType == 10022) {
			String text = null;
			if ("2".equalsIgnoreCase(mp.rawMessage)) {
				text = "重复预定";
			} else if ("4".equalsIgnoreCase(mp.rawMessage)) {
				text = "座位已定满";
			} else if ("0".equalsIgnoreCase(mp.rawMessage)) {
				text = "请求失败";
			} else if ("-1".equalsIgnoreCase(mp.rawMessage)) {
				text = "密钥错误";
			} else if ("5".equalsIgnoreCase(mp.rawMessage)) {
				text = "车票不够";
			} else if ("6".equalsIgnoreCase(mp.rawMessage)) {
				text = "您已购买VIP包月服务，预定成功";
			}
			if (text != null) {
				MyToast.makeText(this, text, Toast.LENGTH_LONG).show();
				// Code 6 means the booking went through on the monthly pass, so this skips payment,
				// opens the result screen and closes this one.
				if ("6".equalsIgnoreCase(mp.rawMessage)) {
					Intent paymentResultintent = new Intent();
					paymentResultintent.setClass(this,
							PaymentResultsShowActivity.class);
					paymentResultintent.putExtra("result_type", 0);
					paymentResultintent.putExtra("is_pay_treasure", false);
					paymentResultintent.putExtra("msg_type", mp.msgType);
					startActivity(paymentResultintent);
					// Set to SELECT_DATE first, because the overridden finish closes the screen
					// only in that state. Otherwise it would only step back a panel.
					mCurStatus = Status.SELECT_DATE;
					finish();
				}
				return;
			}
		}
		// A JSON reply that produced no object leaves nothing to show, so the current grid stays.
		if (mp.messageInfo == null && mp.isJsonType) {
			return;
		}
		switch (mp.msgType) {
		case 10023:
		case 10020:
			BBusDepartureTimetableInfo bBusDepartureTimetableInfo = (BBusDepartureTimetableInfo) mp.messageInfo;
			// The list is kept for click and expiry lookups, and the station id is kept for the
			// reservation request.
			mTimeItems = bBusDepartureTimetableInfo.getStation().getTimelist();
			mSid = bBusDepartureTimetableInfo.getStation().getId();

			mMyAdapter = new MyAdapter(mTimeItems);

			mTimeGv.setAdapter(mMyAdapter);

			break;
		case 10022:

			ReserveInfo reserveInfo = (ReserveInfo) mp.messageInfo;

			// A missing or blank reserve string means there is no booking to pay for, so no
			// payment screen opens.
			if (reserveInfo == null || reserveInfo.getReserve() == null
					|| reserveInfo.getReserve().trim().length() == 0) {
				return;
			}

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// The total is one ticket's price. For example, mOneway "25" gives 25.0 with num 1.
			bundle.putFloat("total_price", Float.parseFloat(mOneway));
			bundle.putInt("type", 0);
			bundle.putInt("num", 1);
			bundle.putInt("payment_type", Utils.DIRECT_BOOK_PAYMENT_TYPE);
			bundle.putString("reserve", reserveInfo.getReserve());
			intent.putExtras(bundle);
			intent.setClass(this, PayFragment.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	public String prepareURL(MessageParameter mp, Map<String, String> params)
			throws JSONException {

		String url = "";

		SharedPreferences mySharedPreferences = getActivity()
				.getSharedPreferences("ticket_info", Activity.MODE_PRIVATE);
		String appkey = mySharedPreferences
				.getString("appkey", "pridatra");
		String uid = mySharedPreferences.getString("uid", "");

		// Every request sends appkey, uid and the line id. The appkey falls back to "pridatra"
		// and the uid to an empty string when none are stored.
		params.put("appkey", appkey);
		params.put("uid", uid);
		// 线路ID
		params.put("id", mBBId);
		// Request values are read here at send time, so they reflect the date, time and station
		// chosen by then.
		switch (mp.msgType) {
		case 10012:
			url = "IfGetTicketBuy";
			break;
		case 10023:
			url = "IfGetBBusDetail";
			// 查询日期
			params.put("rdate", mShowNumDate);
			break;
		case 10020:
			url = "IfGetBBusDetailBack";
			// 查询日期
			params.put("rdate", mShowNumDate);
			break;
		case 10022:
			url = "IfPostBusReserve";
			params.put("type", "1");
			// 线路ID
			params.put("lid", mBBId);
			// 站点ID
			params.put("sid", mSid);
			// 预定日期
			params.put("date", mShowNumDate);
			// 预定时间
			params.put("time", mShowNumTime);
			break;
		}
		return url;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.today_date_ll:
			// 今天
			fillTimeGridView(0);
			break;
		case R.id.tomorrow_date_ll:
			// 明天
			fillTimeGridView(1);
			break;
		case R.id.other_date_ll:
			// 用户指定某个日期
			DatePickerFragment datePicker = new DatePickerFragment(
					mOtherMonthTv, this);
			datePicker.show(getFragmentManager(), "datePicker");
			break;
		case R.id.pay_bn:
			// 确定支付
			paymentConfirm();
			break;
		}

	}

	/**
	 * Sends the reservation (10022). parseResponseData either shows a status toast or opens
	 * PayFragment with the returned reserve string.
	 */
	private void paymentConfirm() {
		NetWorkProcess netWorkProcess = new NetWorkProcess();
		MessageParameter msgParameter = new MessageParameter();
		msgParameter.cls = ReserveInfo.class;
		msgParameter.processNetWorkData = this;
		msgParameter.msgType = 10022;
		netWorkProcess.processThread(getActivity(), msgParameter);

	}

	/*
	 * 如果时间过期则显示为灰色背景
	 */
	private void setTextColorAndBg(View convertView, TextView textView,
			boolean isSelected, String timeText) {
		// An expired cell turns gray whether or not it is selected. Its text color is left as it
		// was.
		if (isExpired(timeText)) {
			convertView.setBackgroundColor(Color.GRAY);
		} else {
			if (isSelected) {
				textView.setTextColor(Color.WHITE);
				convertView.setBackgroundResource(R.drawable.time_select);
			} else {
				textView.setTextColor(Color.BLACK);
				convertView.setBackgroundResource(R.drawable.time_unselect);
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// An expired time only shows a hint and leaves the state and highlight unchanged.
		if (!isExpired(getTimeItem(position))) {
			mCurStatus = Status.PAYMENT_CONFIRMATION;
			mSelectPosition = position;
			mShowNumTime = mTimeItems.get(position).getTime();
			mTabTimeNumTv.setText(mShowNumTime);
			// Redraws the grid so the old highlight clears and the new one shows.
			mMyAdapter.notifyDataSetChanged();

			setCurStatusViewShow();

			// The price extra is read again on each tap, and the confirmation texts are built from
			// it.
			mOneway = getIntent().getStringExtra("price");

			mPaymentDescTv.setText(Utils.getDriveSchoolBookDesc(mOneway, this));

			mRouteDescTv.setText(Utils.getDriveSchoolPaymentDesc(mLineName,
					mShowNumDate, mShowNumTime));

			mUnitPriceDescTv.setText(mOneway + "元");
		} else {
			MyToast.makeText(this, R.string.expired_hint, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void callBack(View v) {
		switch (v.getId()) {
		case R.id.other_month_tv:
			// The text is used as-is as the query date. isExpired treats it as today only if it
			// equals mTodayFormat exactly.
			mOtherFormat = ((TextView) v).getText().toString();
			fillTimeGridView(2);
			break;
		}

	}

	@Override
	public void onBackPressed() {
		if (mCurStatus == Status.SELECT_DATE) {
			super.onBackPressed();
		} else {
			mCurStatus.back();
			setCurStatusViewShow();
		}
	}

	@Override
	public void finish() {
		if (mCurStatus == Status.SELECT_DATE) {
			super.finish();
		} else {
			mCurStatus.back();
			setCurStatusViewShow();
		}
	}

	/**
	 * Applies the panel visibilities for mCurStatus. Each state change is followed by a call here.
	 */
	private void setCurStatusViewShow() {
		switch (mCurStatus) {
		case SELECT_DATE:
			setSelectDateStutas();
			break;
		case SELECT_TIME:
			setSelectTimeStutas();
			break;
		case PAYMENT_CONFIRMATION:
			setPaymentConfirmationStutas();
			break;
		}
	}

	private void setPaymentConfirmationStutas() {
		mshowLl.setVisibility(View.GONE);
		mShowSelectDateTv.setVisibility(View.GONE);
		mShowTimeLl.setVisibility(View.VISIBLE);
		mShowDateLl.setVisibility(View.VISIBLE);
		mSelectDateLl.setVisibility(View.GONE);
		mTimeGv.setVisibility(View.GONE);
		mPaymentLl.setVisibility(View.VISIBLE);

	}

	private void setSelectTimeStutas() {
		mshowLl.setVisibility(View.GONE);
		mPaymentLl.setVisibility(View.GONE);
		mShowTimeLl.setVisibility(View.GONE);
		mSelectDateLl.setVisibility(View.GONE);
		mShowDateLl.setVisibility(View.VISIBLE);
		mTimeGv.setVisibility(View.VISIBLE);
		mShowSelectDateTv.setVisibility(View.VISIBLE);
		mShowSelectDateTv.setText(R.string.select_trips_date);
	}

	private void setSelectDateStutas() {
		mPaymentLl.setVisibility(View.GONE);
		mShowTimeLl.setVisibility(View.GONE);
		mSelectDateLl.setVisibility(View.VISIBLE);
		mTimeGv.setVisibility(View.GONE);
		mShowSelectDateTv.setText(R.string.select_date);
		mShowSelectDateTv.setVisibility(View.VISIBLE);
		mShowDateLl.setVisibility(View.GONE);
		mshowLl.setVisibility(View.VISIBLE);
	}

	/**
	 * Shared HH:mm parser. Parsed times fall on the same epoch day, so their millisecond values
	 * compare as times of day.
	 */
	private SimpleDateFormat mFormat = new SimpleDateFormat("HH:mm");

	/**
	 * Formats now to HH:mm and parses it back, dropping the date and seconds. For example,
	 * 09:15:42 equals the parsed value of "09:15". Returns 0 if parsing fails.
	 */
	private long getNowHourAndMinute() {
		long time = 0;
		Date nowDate = new Date();
		try {
			time = mFormat.parse(mFormat.format(nowDate)).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}

	private String getTimeItem(int position) {
		return mTimeItems.get(position).getTime();
	}

	/**
	 * Returns 0 when the string does not parse as HH:mm.
	 */
	private long getHourAndTime(String timeStr) {
		long dateTime = 0;
		try {
			dateTime = mFormat.parse(timeStr).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateTime;
	}

	/**
	 * With the screen opened at 09:15 and today shown, 08:30 is expired but 09:15 and 10:00 are
	 * not. On any other date nothing is expired.
	 */
	private boolean isExpired(String timeStr) {
		long dateTime = getHourAndTime(timeStr);
		// An hour can count as expired only when the shown date is today, whether the today tab or
		// the other-date picker chose it. Both times are in milliseconds on the same epoch day, so
		// they compare as times of day.
		return mTodayFormat.equals(mShowNumDate) && dateTime < nowHourAndTime;
	}

}
