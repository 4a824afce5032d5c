/*
 * Shows one reservation's detail screen. initData copies the reservation fields from the intent
 * extras and starts a request with msgType 10025 whose callbacks are this class. prepareURL adds
 * uid, appkey, type and rid, and parseResponseData hands the first returned ReservationItem to
 * initView. initView fills the labels, builds the share text and picks which amount rows and
 * buttons show from rtype and status. The buttons then cancel through CancelOrderTask or open
 * MarkBusActivity, and for a delivered special-car order they either pay the difference through
 * PayFragment or post a finish request.
 */
package com.pridatra.ibus.my;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.pridatra.ibus.Config;
import com.pridatra.ibus.MarkBusActivity;
import com.pridatra.ibus.R;
import com.pridatra.ibus.SBusBaseFragment;
import com.pridatra.ibus.entity.MyReservationInfo;
import com.pridatra.ibus.entity.ReservationItem;
import com.pridatra.ibus.line.BaseAnsyTask;
import com.pridatra.ibus.line.PaymentResultsShowActivity;
import com.pridatra.ibus.messages.MessageParameter;
import com.pridatra.ibus.network.NetWork;
import com.pridatra.ibus.network.TransWay;
import com.pridatra.ibus.shop.PayFragment;
import com.pridatra.ibus.tools.NetWorkProcess;
import com.pridatra.ibus.tools.Utils;
import com.pridatra.ibus.view.MyToast;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class BookItemActivity extends SBusBaseFragment implements
		NetWorkProcess.ProcessNetWorkData {
	private Button payPtn;
	private Button confirmBtn;
	private Button reselectBtn;
	/**
	 * Set only for rtype 3 in the 送达 status and read later by the pay button's click handler, so
	 * they hold the amounts parsed when the view was built.
	 */
	private float endMoney = 0.0f;
	private float bookMoney = 0.0f;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData only reads extras and starts the request; the views are looked up in initView
		// once parseResponseData gets a reply.
		initData();
		setContentView(R.layout.activity_book_item);
		setMyTitle(getResources().getString(
				R.string.book_item_title));
	}

	/**
	 * Copied from intent extras in initData; status and rtype choose what initView shows, and
	 * orderNumber is sent as rid in every request here.
	 */
	private String lid;
	private String sid;
	private String date;
	private String time;
	private String orderNumber;
	private String status;
	private String rtype;
	private String busnumber;

	private String stationName;
	private String start_end;
	private String sname;
	private String shareString;

	private void initData() {
		Bundle bundle = getIntent().getExtras();
		lid = bundle.getString("lid");
		sid = bundle.getString("sid");
		date = bundle.getString("date");
		time = bundle.getString("time");
		orderNumber = bundle.getString("orderNumber");
		status = bundle.getString("status");
		rtype = bundle.getString("rtype");
		busnumber = bundle.getString("busnumber");

		NetWorkProcess netWorkProcess = new NetWorkProcess();
		MessageParameter msgParameter = new MessageParameter();
		msgParameter.cls = MyReservationInfo.class;
		msgParameter.processNetWorkData = this;
		// 10025 is the case prepareURL checks to add the reservation type and id; cls is
		// MyReservationInfo, the type parseResponseData casts messageInfo to.
		msgParameter.msgType = 10025;
		netWorkProcess.processThread(getActivity(), msgParameter);

	}

	private TextView lidTextView;
	private TextView stationNumberTextView;
	private TextView stationNameTextView;
	private TextView ticketTimeTextView;
	private TextView orderNumberTextView;
	private TextView dateTextView;
	private TextView lineNameTextView;

	private void initView(ReservationItem reservationItem) {
		TextView bookStatusTv = (TextView) findViewById(R.id.book_statu_tv);
		bookStatusTv.setText(reservationItem.getStatus());
		
		// The share text depends on rtype: 1 and 2 name the line, boarding station and date, 3
		// gives start and stop with the date, and 4 gives the line name, count and date; for 3,
		// stationName also becomes the from-to label shown below.
		if(reservationItem.getRtype().equals("1") || reservationItem.getRtype().equals("2")){
			stationName = reservationItem.getSname();
			shareString = "预约了"+reservationItem.getLname()+","+reservationItem.getSname()+"站上车,"+reservationItem.getDate();
		}else if(reservationItem.getRtype().equals("3")){
			stationName = "从"+reservationItem.getStart()+"到"+reservationItem.getStop();
			shareString = "预约了专车"+stationName+","+reservationItem.getDate();
		}else if(reservationItem.getRtype().equals("4")){
			shareString = "预约了"+reservationItem.getLname()+reservationItem.getSorder()+"张,"+reservationItem.getDate();
		}
		
		ImageView mSettingMV = getmSetting();
		mSettingMV.setVisibility(View.VISIBLE);
		mSettingMV.setImageDrawable(getResources().getDrawable(R.drawable.share));
		mSettingMV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showShare(shareString);
			}
		});
		// Kept because for rtype 3 the same field is shown as the driver-and-car text.
		sname = reservationItem.getSname();
		lineNameTextView = (TextView) findViewById(R.id.lineName);
		lineNameTextView.setText(lid);
		dateTextView = (TextView) findViewById(R.id.dateTextView);
		dateTextView.setText(date);
		stationNumberTextView = (TextView) findViewById(R.id.station_number);
		stationNumberTextView.setText(sid);
		// A station id of "0" means no fixed station, so the number label is hidden; the reselect
		// button checks the same value.
		if (sid.equals("0")) {
			stationNumberTextView.setVisibility(View.GONE);
		}
		stationNameTextView = (TextView) findViewById(R.id.station_name);
		stationNameTextView.setText(stationName);
		ticketTimeTextView = (TextView) findViewById(R.id.ticket_time);
		ticketTimeTextView.setText(time);
		orderNumberTextView = (TextView) findViewById(R.id.orderNumber);
		orderNumberTextView.setText(orderNumber);

		payPtn = (Button) findViewById(R.id.pay_btn);
		payPtn.setVisibility(View.GONE);

		confirmBtn = (Button) findViewById(R.id.confirm);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CancelOrderTask netTask = new CancelOrderTask(getActivity());
				netTask.execute(getResources().getString(
						R.string.IfCancelReserve));

			}
		});
		reselectBtn = (Button) findViewById(R.id.reselect);
		reselectBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With sid "0", only 接单 and 上车 open MarkBusActivity and 预约 shows a toast; any
				// other status does nothing, while a non-zero sid always opens it.
				if (sid.equals("0")) {
					// 我的预约中sid为0会出现两种情况：1.是有司机接单或上车；2.无司机接单
					if (status.equals("接单")) {
						// 有司机接单情况，页面跳到标记司机页面
						goMarkBusActivity();
					} else if (status.equals("预约")) {
						// 无司机接单情况，给出提示
						MyToast.makeText(getActivity(), "没有司机接单", Toast.LENGTH_SHORT).show();
					} else if (status.equals("上车")) {
						// 已上车情况，页面跳到标记司机页面
						goMarkBusActivity();
					}
				} else if (!sid.equals("0")) {
					// 页面跳到标记司机页面
					goMarkBusActivity();
				}
			}

			// Passes only the order number; MarkBusActivity gets no line or station data from
			// here.
			protected void goMarkBusActivity() {
				Intent intent = new Intent(getActivity(),
						MarkBusActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("orderNumber", orderNumber);
				intent.putExtras(bundle);
				startActivity(intent);
			}

		});
		// 预估价格与实际价格
		View estimatedAmountLl = findViewById(R.id.estimated_amount_ll);
		View actualAmountLl = findViewById(R.id.actual_amount_ll);
		// 司机与车牌
		View driverAndCarLl = findViewById(R.id.driver_and_car_ll);
		View warnLl = findViewById(R.id.warn_layout);
		// Statuses not listed keep the layout's default background.
		if (status.equals("预约") || status.equals("接单") || status.equals("上车") || status.equals("送达")) {
			bookStatusTv.setBackgroundResource(R.drawable.book_bg);
		} else if (status.equals("完成")) {
			bookStatusTv.setBackgroundResource(R.drawable.complete_bg);
		} else if (status.equals("逾期")) {
			bookStatusTv.setBackgroundResource(R.drawable.expected_bg);
		} else if (status.equals("撤销")) {
			bookStatusTv.setBackgroundResource(R.drawable.revoke_bg);
		}
		// Hidden by default; only rtype 3 in 接单, 上车, 完成 or 送达 shows the driver and car row.
		driverAndCarLl.setVisibility(View.GONE);

		// Fixed-line types show only the final amount. In 预约 the cancel and reselect buttons and
		// the warning appear, with no reselect for type 4; in the closed statuses both buttons
		// hide, and any other status leaves the layout defaults.
		if ("1".equalsIgnoreCase(rtype) || "2".equalsIgnoreCase(rtype)
				|| "4".equalsIgnoreCase(rtype)) {
			estimatedAmountLl.setVisibility(View.GONE);
			actualAmountLl.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.actual_amount_tv)).setText(reservationItem.getEndmoney());
			if ("预约".equalsIgnoreCase(status)) {
				confirmBtn.setVisibility(View.VISIBLE);
				reselectBtn.setVisibility(View.VISIBLE);
				warnLl.setVisibility(View.VISIBLE);
				if("4".equalsIgnoreCase(rtype)){
					reselectBtn.setVisibility(View.GONE);
				}
			}else if ("完成".equalsIgnoreCase(status) || "逾期".equalsIgnoreCase(status) || "撤销".equalsIgnoreCase(status)){
				confirmBtn.setVisibility(View.GONE);
				reselectBtn.setVisibility(View.GONE);
			}
		} else if ("3".equalsIgnoreCase(rtype)) {
			((TextView)findViewById(R.id.estimated_amount_tv)).setText(reservationItem.getMoney());
			// Special-car orders always show the estimate. 预约 allows cancelling, 接单 and 上车 allow
			// reselecting and show the driver, and 完成 adds the final amount and hides reselect.
			if ("预约".equalsIgnoreCase(status)) {
				actualAmountLl.setVisibility(View.GONE);
				estimatedAmountLl.setVisibility(View.VISIBLE);
				confirmBtn.setVisibility(View.VISIBLE);
				reselectBtn.setVisibility(View.GONE);
			}else if("接单".equalsIgnoreCase(status) || "上车".equalsIgnoreCase(status) || "完成".equalsIgnoreCase(status)) {
				actualAmountLl.setVisibility(View.GONE);
				estimatedAmountLl.setVisibility(View.VISIBLE);
				confirmBtn.setVisibility(View.GONE);
				reselectBtn.setVisibility(View.VISIBLE);
				driverAndCarLl.setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.driver_and_car_tv)).setText(sname);
				if("完成".equalsIgnoreCase(status)) {
					actualAmountLl.setVisibility(View.VISIBLE);
					reselectBtn.setVisibility(View.GONE);
					((TextView)findViewById(R.id.actual_amount_tv)).setText(reservationItem.getEndmoney());
				}
			}else if("送达".equalsIgnoreCase(status)){
				((TextView)findViewById(R.id.driver_and_car_tv)).setText(sname);
				actualAmountLl.setVisibility(View.VISIBLE);
				estimatedAmountLl.setVisibility(View.VISIBLE);
				driverAndCarLl.setVisibility(View.VISIBLE);
				confirmBtn.setVisibility(View.GONE);
				reselectBtn.setVisibility(View.GONE);
				((TextView)findViewById(R.id.actual_amount_tv)).setText(reservationItem.getEndmoney());
				// Both strings must parse as floats here; a non-numeric value throws
				// NumberFormatException out of initView.
				endMoney = Float.parseFloat(reservationItem.getEndmoney());
				bookMoney = Float.parseFloat(reservationItem.getMoney());
				//实际报价大于预估价格，是支付；小于预估，显示完成按钮
				payPtn.setVisibility(View.VISIBLE);
				// For example, an estimate of 20 and a final amount of 23.5 shows 支付 and charges
				// 3.5; a final amount of 18 or 20 shows 完成 and posts the finish request instead.
				if(endMoney > bookMoney){
					payPtn.setText("支付");
					setPayBtn();
				}else if(endMoney <= bookMoney){
					payPtn.setText("完成");
					setFinishBtn();
				}
			}else if("撤销".equalsIgnoreCase(status)){
				confirmBtn.setVisibility(View.GONE);
				reselectBtn.setVisibility(View.GONE);
				actualAmountLl.setVisibility(View.GONE);
				driverAndCarLl.setVisibility(View.GONE);
				((TextView)findViewById(R.id.actual_amount_tv)).setText(reservationItem.getEndmoney());
			}
			
		}

		TextView busNumberTv = ((TextView) findViewById(R.id.bus_number_tv));
		busNumberTv.setText(busnumber);
		View tempTicketLl = findViewById(R.id.temp_ticket_ll);
		TextView numTv = ((TextView) findViewById(R.id.num_tv));
		TextView priceUnitTv = ((TextView) findViewById(R.id.price_unit_tv));
		// Type 4 is a ticket purchase: the bus and station numbers hide, and the ticket row shows
		// sname as the price unit and sorder as the count.
		if (reservationItem.getRtype().equals("4")) {
			findViewById(R.id.bus_number_v).setVisibility(View.GONE);
			busNumberTv.setVisibility(View.GONE);
			stationNumberTextView.setVisibility(View.GONE);
			tempTicketLl.setVisibility(View.VISIBLE);
			priceUnitTv.setText(reservationItem.getSname());
			numTv.setText(reservationItem.getSorder());
		} else {
			tempTicketLl.setVisibility(View.GONE);
		}

	}

	/**
	 * Opens PayFragment for the part of the final amount above the estimate, tagged as a
	 * special-car remainder payment for this order.
	 */
	private void setPayBtn() {
		payPtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(getActivity(),PayFragment.class);
				Bundle bundle = new Bundle();
				// 计算差价，保留两位小数
				float result = Math.round((endMoney-bookMoney)*100)/(float)100; 
				bundle.putFloat("total_price", result);
				//表明是预约单的支付
				bundle.putInt("payment_type", Utils.SPECIAL_CAR_RESIDUE_TYPE);
				bundle.putString("reserve", orderNumber);
				intent.putExtras(bundle);
				startActivity(intent); 
			}
		});
	}

	/**
	 * Closes a delivered special-car order whose final amount did not exceed the estimate by
	 * posting appkey, uid and rid to the IfTaxiReserveFinish endpoint.
	 */
	private void setFinishBtn() {
		payPtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 走接口
				HttpUtils httpUtils = new HttpUtils();
				RequestParams requestParams = new RequestParams();

				SharedPreferences mySharedPreferences = getActivity()
						.getSharedPreferences("ticket_info",
								Context.MODE_PRIVATE);
				String appkey = mySharedPreferences.getString(
						"appkey",
						"");
				String uid = mySharedPreferences.getString(
						"uid",
						"");
				// If either value is missing from ticket_info, nothing is sent and the user sees
				// no message.
				if (!appkey.equals("") && !uid.equals("")) {
					requestParams
							.addBodyParameter("appkey",
									appkey);
					requestParams.addBodyParameter(
							"uid",
							uid);
					requestParams.addBodyParameter("rid", orderNumber);
					httpUtils.send(
							HttpRequest.HttpMethod.POST,
							getResources().getString(
									R.string.IfTaxiReserveFinish),
							requestParams, new RequestCallBack<String>() {
								@Override
								public void onFailure(HttpException arg0,
										String arg1) {
									MyToast.makeText(getActivity(), R.string.request_fail, Toast.LENGTH_LONG).show();
								}

								@Override
								public void onSuccess(
										ResponseInfo<String> arg0) {
									// "0" and "-1" go to popWarnToast, "1" shows success and opens
									// PaymentResultsShowActivity with msg_type 10026, and any
									// other reply is ignored.
									if (arg0.result.equals("0")
											|| arg0.result.equals("-1"))
										popWarnToast(getActivity(), arg0.result);
									if (arg0.result.equals("1")) {
										MyToast.makeText(getActivity(),
												"完成专车接送预约", Toast.LENGTH_LONG)
												.show();
										Intent intent = new Intent(
												getActivity(),
												PaymentResultsShowActivity.class);
										intent.putExtra("result_type", 0);
										intent.putExtra("msg_type",
												10026);
										intent.putExtra("is_pay_treasure", true);
										startActivity(intent);
									}
								}
							});
				}
			}
		});
	}

	@Override
	public void parseResponseData(MessageParameter msgParameter)
			throws JSONException {
		// Only the first reservation in the reply is shown; a null result or an empty list leaves
		// initView uncalled, so no labels or button handlers are set.
		if (msgParameter.messageInfo != null) {
			MyReservationInfo myReservationInfo = (MyReservationInfo) msgParameter.messageInfo;
			List<ReservationItem> mlist = myReservationInfo.getReserve();
			if (mlist.size() > 0) {
				initView(mlist.get(0));
			}
		}
	}

	/**
	 * Returns the endpoint name IfGetReserve and fills the shared parameters; only msgType 10025
	 * adds type and rid, and any other type sends just uid and appkey.
	 */
	@Override
	public String prepareURL(MessageParameter msgParameter,
			Map<String, String> mapParams) throws JSONException {
		String uri = "IfGetReserve";
		SharedPreferences mySharedPreferences = getActivity()
				.getSharedPreferences("ticket_info",
						Context.MODE_PRIVATE);

		String uid = mySharedPreferences.getString(
				"uid", "");
		// Unlike the other reads in this class, a missing appkey falls back to a fixed non-empty
		// default instead of an empty string.
		String appkey = mySharedPreferences.getString(
				"appkey",
				"APP_KEY_PLACEHOLDER");
		mapParams.put("uid", uid);
		mapParams.put("appkey", appkey);

		switch (msgParameter.msgType) {
		case 10025:
			mapParams.put("type", rtype);
			mapParams.put("rid", orderNumber);
			break;
		default:
			break;
		}

		return uri;

	}

	/**
	 * Runs with the cancel URL as its only argument. Without a login it returns
	 * Config.ASYNC_RESULT_LOGIN and opens the login screen afterwards; otherwise it posts uid,
	 * appkey and rid. A reply of "1" shows a success toast and leaves the screen as it was.
	 */
	class CancelOrderTask extends BaseAnsyTask {

		public CancelOrderTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			super.doInBackground(params);
			String result = null;
			// An empty login skips the request entirely so onPostExecute can redirect instead of
			// showing an error.
			if (Utils.getLogin(context).equals("")) {
				result = Config.ASYNC_RESULT_LOGIN;
			} else {

				SharedPreferences mySharedPreferences = getActivity()
						.getSharedPreferences("ticket_info",
								Context.MODE_PRIVATE);
				String uid = mySharedPreferences.getString(
						"uid", "");
				String appkey = mySharedPreferences.getString(
						"appkey",
						"");
				new NetWork();
				Map<String, String> mapParams = new HashMap<String, String>();
				mapParams.put("uid", uid);
				mapParams.put("appkey", appkey);
				mapParams.put("rid", orderNumber);
				result = NetWork.getDataFromNetwork(TransWay.POST, params[0],
						mapParams, null);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null && result.equals("1")) {
				MyToast.makeText(getActivity(), R.string.cancel_success,
						Toast.LENGTH_LONG).show();
			} else if (Config.ASYNC_RESULT_LOGIN.equals(result)) {
				goMyLandActivity(getActivity());
			}
		}
	}
	

	// 分享
	private void showShare(String orderContent) {
		// The invite code comes from ticket_info and is empty when none is stored; it is joined to
		// the order text with no separator.
		SharedPreferences mySharedPreferences = getActivity()
				.getSharedPreferences("ticket_info",
						Context.MODE_PRIVATE);
		String myinvite = mySharedPreferences.getString("myinvite", "");
		String text = "我使用了“示例出行”http://www.app.example/，我的邀请码是："+myinvite+orderContent;

		// ShareSDK is initialised before each share, then the one-key share dialog is configured
		// with the same text as both message and comment.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
//		 title标题，在印象笔记、邮箱、信息、微信、人人网、QQ和QQ空间使用，否则可以不提供
		oks.setTitle(getString(R.string.share));
//		 titleUrl是标题的网络链接，QQ和QQ空间使用，否则可以不提供
		oks.setTitleUrl("http://sharesdk.cn");
//		 text是分享文本，所有平台都需要这个字段
		oks.setText(text);
//		 url仅在微信（包括好友和朋友圈）中使用
		oks.setUrl("http://sharesdk.cn");
//		 comment是我对这条分享的评论，仅在人人网和QQ空间使用，否则可以不提供
		oks.setComment(text);
//		 site是分享此内容的网站名称，仅在QQ空间使用，否则可以不提供
		oks.setSite(getString(R.string.app_name));
//		 siteUrl是分享此内容的网站地址，仅在QQ空间使用，否则可以不提供
		oks.setSiteUrl("http://sharesdk.cn");
		// 启动分享GUI
		oks.setSilent(true);
		oks.show(this);
	}

}
