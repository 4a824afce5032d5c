/*
 * Takes payment for a ticket or reservation from up to three sources: account balance, vouchers
 * and Alipay. On creation it reads the total price and payment type from the intent, then requests
 * the user's vouchers and balance, whose replies build one counter row per voucher and preset the
 * selection. Pressing pay checks that the chosen sources cover the price and posts an order;
 * prepareURL fills that request's parameters, creates or reads the order id mRid and computes
 * mAmoney, the remainder left for Alipay. parseResponseData reads each reply, and when a positive
 * remainder and an order id exist it starts an Alipay PayTask on a new thread whose result comes
 * back to mHandler as message 10.
 */
package com.pridatra.ibus.shop;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;
import com.pridatra.ibus.alipay.ChangeOrderTask;
import com.pridatra.ibus.alipay.PayOrder;
import com.pridatra.ibus.alipay.PayResult;
import com.pridatra.ibus.entity.MyBalanceInfo;
import com.pridatra.ibus.entity.MyBalanceItem;
import com.pridatra.ibus.entity.MyVoucherInfo;
import com.pridatra.ibus.entity.MyVoucherItem;
import com.pridatra.ibus.line.PaymentResultsShowActivity;
import com.pridatra.ibus.messages.MessageParameter;
import com.pridatra.ibus.my.FragmentMyBook;
import com.pridatra.ibus.my.MyOrderFragment;
import com.pridatra.ibus.network.TransWay;
import com.pridatra.ibus.tools.NetWorkProcess;
import com.pridatra.ibus.tools.Utils;
import com.pridatra.ibus.view.MyToast;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付
 * 
 * @packagename com.pridatra.ibus.shop
 */
public class PayFragment extends BaseActivity implements NetWorkProcess.ProcessNetWorkData {
	/**
	 * Filled from reply 10013 with the first balance item only; stays 0 until that reply arrives
	 * or if the list is empty.
	 */
	private float mAccountBalance = 0;
	/**
	 * Selection flags for the three sources; balance starts selected, and every later change goes
	 * through the setCheckPay*Bg methods so flag and icon stay in step.
	 */
	private boolean mCheckTreasureIsSelected = false;
	private boolean mCheckAccountIsSelected = true;
	private boolean mCheckVoucherIsSelected = false;

	private float mCurrVouchersPayment = 0;
	/**
	 * mTalPrice is the total from the intent extra; mPaymentType -1 marks an ordinary ticket
	 * purchase, sent as type 10017; mAmoney is the remainder for Alipay, computed in prepareURL.
	 */
	private float mTalPrice = 0;
	private int mPaymentType = -1;
	private float mAmoney = 0;

	private LinearLayout mVouchersPaymentLl;
	private TextView mAccountBalancePaymentTv;
	private TextView mVouchersPaymentTv;
	private TextView warningTv;

	private ImageView mCheckTreasurePayIv;
	private ImageView mCheckAccountPayIv;
	private ImageView mCheckVoucherPayIv;

	/**
	 * mVouchersPaymenList holds one subtotal (unit price times chosen count) per voucher row, at
	 * the same index as the row; the handler adds a 0 for each row it builds.
	 */
	private List<MyVoucherItem> mMyVoucherItems;
	private ArrayList<Float> mVouchersPaymenList = new ArrayList<Float>();

	/**
	 * Set from reply 10017 when the raw reply is "1", and later sent as the status of request
	 * 10018.
	 */
	private boolean mIsBusyTicketFrist = false;
	private boolean mIsBusyTicketTreasureSecond = true;
	private Button payBtn;

	/**
	 * Order id; built or read from the intent in prepareURL before the order reply arrives, and
	 * used as the Alipay trade number.
	 */
	private String mRid="";
	/**
	 * Sum of mVouchersPaymenList, recomputed only by updateVouchersPay.
	 */
	private float mTotalVouchersPrice = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_pay);
		setMyTitle(getResources().getString(R.string.ticket));

		Intent intent = getIntent();
		// The starting intent must carry extras; total_price falls back to 0 and payment_type to
		// -1.
		mTalPrice = intent.getExtras().getFloat("total_price", 0);
		mPaymentType = intent.getExtras().getInt("payment_type", -1);

		TextView payTotalTv = (TextView) findViewById(R.id.pay_total_tv);
		mVouchersPaymentLl = (LinearLayout) findViewById(R.id.vouchers_payment_ll);
		mAccountBalancePaymentTv = (TextView) findViewById(R.id.account_balance_payment_tv);
		mVouchersPaymentTv = (TextView) findViewById(R.id.vouchers_payment_tv);
		warningTv = (TextView) findViewById(R.id.warning_tv);
		mCheckTreasurePayIv = (ImageView) findViewById(R.id.check_treasure_pay_iv);
		mCheckAccountPayIv = (ImageView) findViewById(R.id.check_account_pay_iv);
		mCheckVoucherPayIv = (ImageView) findViewById(R.id.check_vouchers_pay_iv);
		payBtn = (Button) findViewById(R.id.pay);

		if (mPaymentType == Utils.SPECIAL_CAR_PAYMENT_TYPE
				|| mPaymentType == Utils.SPECIAL_CAR_RESIDUE_TYPE
				|| mPaymentType == Utils.SPECIAL_CAR_PAYMENT_TYPE
				|| mPaymentType == Utils.DIRECT_BOOK_PAYMENT_TYPE
				|| mPaymentType == Utils.TEMPORARY_TICKET_TYPE
				|| mPaymentType == Utils.VIP_TICKET_TYPE) {
			payBtn.setText("支付");
		}
		// Only the special-car type shows the warning text and uses the pay title.
		if (mPaymentType == Utils.SPECIAL_CAR_PAYMENT_TYPE) {
			warningTv.setVisibility(View.VISIBLE);
			setMyTitle(getResources().getString(R.string.pay));
		}

		payBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Three outcomes: nothing selected, selected balance and vouchers falling short,
				// or sending the order. When Alipay is selected the shortfall test is skipped
				// because Alipay takes the remainder. Example: balance only, price 20, balance 15
				// gives 20 > 15, so the shortage toast shows.
				if (!mCheckAccountIsSelected && !mCheckTreasureIsSelected
						&& !mCheckVoucherIsSelected) {
					MyToast.makeText(PayFragment.this,
							R.string.no_select_pay_type_hint, Toast.LENGTH_LONG)
							.show();
				} else if (!mCheckTreasureIsSelected
						&& ((mCheckAccountIsSelected
								&& !mCheckVoucherIsSelected && mTalPrice > mAccountBalance)
								|| (!mCheckAccountIsSelected && mCheckVoucherIsSelected && mTalPrice > mTotalVouchersPrice) || (mCheckAccountIsSelected
								&& mCheckVoucherIsSelected && mTalPrice > mAccountBalance
								+ mTotalVouchersPrice))) {
					// 显示余额不足提示
					MyToast.makeText(PayFragment.this,
							R.string.lack_balance_hint, Toast.LENGTH_LONG)
							.show();
				} else {
					// 发送生成订单请求
					NetWorkProcess netWorkProcess = new NetWorkProcess();
					MessageParameter msgParameter = new MessageParameter();
					// The request type code follows the payment type; a type not listed here
					// leaves msgType as MessageParameter sets it.
					if (mPaymentType == -1) {
						msgParameter.msgType = 10017;
					} else if (mPaymentType == Utils.DIRECT_BOOK_PAYMENT_TYPE) {
						msgParameter.msgType = 10021;
					} else if (mPaymentType == Utils.SPECIAL_CAR_PAYMENT_TYPE) {
						msgParameter.msgType = 10024;
					} else if (mPaymentType == Utils.SPECIAL_CAR_RESIDUE_TYPE) {
						msgParameter.msgType = 10026;
					} else if (mPaymentType == Utils.TEMPORARY_TICKET_TYPE) {
						msgParameter.msgType = 10031;
					} else if (mPaymentType == Utils.VIP_TICKET_TYPE) {
						msgParameter.msgType = 10034;
					}

					// With isJsonType false the early return in parseResponseData does not apply,
					// and the reply is judged from rawMessage.
					msgParameter.isJsonType = false;
					msgParameter.processNetWorkData = PayFragment.this;
					msgParameter.transWay = TransWay.POST;
					netWorkProcess.processThread(PayFragment.this,
							msgParameter);
				}
			}
		});
		// Each icon click flips its own flag; no other flag is changed here.
		mCheckTreasurePayIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCheckPayTreasureBg(!mCheckTreasureIsSelected);
			}
		});

		mCheckAccountPayIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCheckPayAccountBg(!mCheckAccountIsSelected);
			}
		});

		mCheckVoucherPayIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCheckPayVoucherBg(!mCheckVoucherIsSelected);
			}
		});

		// The total is shown as float text, so 12.5 is displayed as "12.5".
		payTotalTv.setText(new StringBuilder(String.valueOf(mTalPrice))
				.toString());
		// Starts the voucher and balance requests only after the views and listeners are ready.
		init();
	}

	/**
	 * Sends two requests, vouchers (10008) and balance (10013), each parsed into the given class.
	 * Both handler cases reset the voucher and Alipay selection from mAccountBalance < mTalPrice,
	 * so whichever reply is handled last decides the preset.
	 */
	private void init() {
		NetWorkProcess netWorkProcess = new NetWorkProcess();
		MessageParameter msgParameter = new MessageParameter();
		msgParameter.cls = MyVoucherInfo.class;
		msgParameter.processNetWorkData = this;
		msgParameter.msgType = 10008;
		netWorkProcess.processThread(getActivity(), msgParameter);

		msgParameter = new MessageParameter();
		msgParameter.cls = MyBalanceInfo.class;
		msgParameter.processNetWorkData = this;
		msgParameter.msgType = 10013;
		netWorkProcess.processThread(getActivity(), msgParameter);
	}

	@Override
	public void parseResponseData(MessageParameter mp) throws JSONException {
		// Only a JSON reply with no parsed info is dropped; raw-text replies always continue.
		if (mp.messageInfo == null && mp.isJsonType) {
			return;
		}
		switch (mp.msgType) {
		case 10008:
			// Only stored here; the rows are built in the handler case 10008.
			mMyVoucherItems = ((MyVoucherInfo) mp.messageInfo).getVoucher();
			break;
		case 10013:
			List<MyBalanceItem> items = ((MyBalanceInfo) mp.messageInfo)
					.getBalance();
			if (items.size() > 0) {
				// The money text must parse as a float, otherwise NumberFormatException is thrown.
				mAccountBalance = Float.parseFloat(items.get(0).getMoney());
			}
			break;

		case 10017:
			Log.e("PayLog", "back --> " + mp.rawMessage);
			// A raw reply of exactly "1" means the order was accepted; anything else shows a
			// failure toast and returns without notifying the handler.
			mIsBusyTicketFrist = "1".equals(mp.rawMessage);
			if (!mIsBusyTicketFrist) {
				MyToast.makeText(this, "订单提交失败", Toast.LENGTH_LONG).show();
				return;
			} else {
				String price = new StringBuilder(String.valueOf(mAmoney))
						.toString();
				String out_trade_no = mRid;
				// When nothing is left for Alipay it reports the purchase status at once with
				// request 10018. Otherwise it pays the remainder under mRid. Example: price 30
				// with only a balance of 10 selected gives mAmoney 20, so pay("20.0", mRid) runs.
				if (mRid == null || mAmoney <= 0) {
					NetWorkProcess netWorkProcess = new NetWorkProcess();
					MessageParameter msgParameter = new MessageParameter();
					msgParameter.msgType = 10018;
					msgParameter.isJsonType = false;
					msgParameter.processNetWorkData = this;
					msgParameter.transWay = TransWay.POST;
					netWorkProcess.processThread(getActivity(), msgParameter);
				} else {
					pay(price, out_trade_no);
				}
			}
			break;
		// The other order types share one path: a failed reply, a missing reserve id or nothing
		// left to pay goes straight to the result screen, with result_type 0 on success and 2 on
		// failure, while a remainder goes to Alipay.
		case 10024:
		case 10026:
		case 10021:
		case 10031:
		case 10034:
			String price = new StringBuilder(String.valueOf(mAmoney))
					.toString();
			String out_trade_no = mRid;
			// Kept so handler case 10 can pass the order type to the result screen.
			mcurrmsgType = mp.msgType;
			boolean isSusess = "1".equals(mp.rawMessage);
			if (mRid == null || mAmoney <= 0 || !isSusess) {
				if (10021 == mp.msgType
						|| 10024 == mp.msgType
						|| 10026 == mp.msgType
						|| 10031 == mp.msgType
						|| 10034 == mp.msgType) {
					Intent intent = new Intent();
					intent.setClass(PayFragment.this,
							PaymentResultsShowActivity.class);
					intent.putExtra("result_type", isSusess ? 0 : 2);
					intent.putExtra("is_pay_treasure", false);
					intent.putExtra("msg_type", mp.msgType);
					startActivity(intent);
					finish();
				}
			} else {
				if (mp.msgType == 10026) {// 尾款用-2不然同一个id已经支付过了
					// Example: reserve id "R1" is paid as "R1-2".
					pay(price, new StringBuilder(String.valueOf(out_trade_no))
							.append("-2").toString());
				} else {
					pay(price, out_trade_no);
				}
			}
			break;
		// Opens the order list and returns, so no handler message is sent for this reply.
		case 10018:
			Intent intent = new Intent(getApplicationContext(),
					MyOrderFragment.class);
			startActivity(intent);
			return;
		}
		// Forwards the reply code to mHandler; the handler acts only on 10008, 10013 and 10, so
		// other codes do nothing there.
		mHandler.sendEmptyMessage(mp.msgType);
	}

	/**
	 * Fixed subject and body texts put into every Alipay order string.
	 */
	private String subject = "支付宝充值";
	private String body = "用支付宝充值购票";
	/**
	 * Order type of the last order reply, read by handler case 10.
	 */
	private int mcurrmsgType = -1;

	private void pay(String price, String out_trade_no) {
		sendOrderToAlipay(subject, body, price, out_trade_no);
	}

	/**
	 * Builds the order string, lets PayOrder turn it into the full pay info, then calls
	 * PayTask.pay on a new thread. The call returns the result string only when payment ends, and
	 * that string is posted to mHandler as message 10.
	 */
	private void sendOrderToAlipay(String subject, String body, String price,
			String out_trade_no) {

		// 生成订单信息
		String orderInfo = getOrderInfo(subject, body, price, out_trade_no);

		PayOrder payOrder = new PayOrder(orderInfo);
		// 完整的符合支付宝参数规范的订单信息
		final String payInfo = payOrder.getPayInfo();

		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(PayFragment.this.getActivity());
				// 调用支付接口
				String result = alipay.pay(payInfo);

				Message msg = new Message();
				msg.what = 10;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		// 在新线程中发起支付
		Thread payThread = new Thread(payRunnable);
		payThread.start();

	}

	/**
	 * Joins key="value" pairs with &, inserting each value as given without escaping. Example:
	 * price "20.0" becomes &total_fee="20.0". The service, payment type and charset values are
	 * fixed.
	 */
	public String getOrderInfo(String subject, String body, String price,
			String out_trade_no) {
		// 合作商户ID
		String orderInfo = "partner=\"" + "YOUR_PARTNER_ID" + "\"";

		// 卖家支付宝账号
		orderInfo += "&seller_id=" + "\"" + "seller@mail.example" + "\"";

		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + out_trade_no + "\"";

		// 商品名称
		orderInfo += "&subject=" + "\"" + subject + "\"";

		// 商品详情
		orderInfo += "&body=" + "\"" + body + "\"";

		// 商品金额
		orderInfo += "&total_fee=" + "\"" + price + "\"";

		// 服务器异步通知页面路径
		orderInfo += "&notify_url=" + "\""
				+ "http://www.pay-notify.example/bussys/alipay/notify_url.jsp"
				+ "\"";

		// 服务接口名称， 固定值
		orderInfo += "&service=\"mobile.securitypay.pay\"";

		// 支付类型， 固定值
		orderInfo += "&payment_type=\"1\"";

		// 参数编码， 固定值
		orderInfo += "&_input_charset=\"utf-8\"";

		// 支付宝处理完请求后，当前页面跳转到商户指定页面的路径，可空
		orderInfo += "&return_url=\"m.alipay.com\"";

		return orderInfo;
	}

	/**
	 * Returns the endpoint name for mp.msgType and fills params. Every request carries uid and
	 * appkey from the ticket_info preferences and page 1; an unknown type returns an empty name.
	 */
	@Override
	public String prepareURL(MessageParameter mp, Map<String, String> params)
			throws JSONException {
		String url = "";
		String login = Utils.getLogin(getActivity());
		login.equals("");
		SharedPreferences mySharedPreferences = getActivity()
				.getSharedPreferences("ticket_info", Activity.MODE_PRIVATE);
		String uid = mySharedPreferences.getString("uid", "");
		String appkey = mySharedPreferences.getString("appkey", "YOUR_APP_KEY");

		params.put("uid", uid);
		params.put("appkey", appkey);
		params.put("page", "1");
		switch (mp.msgType) {
		case 10018:
			// Reports the purchase status for mRid; status follows mIsBusyTicketFrist.
			url = "IfTicketBuyStatusPost";
			params.put("rid", mRid);
			params.put("aid", "");
			params.put("arid", "");
			params.put("status", mIsBusyTicketFrist ? "成功" : "失败");
			params.put("date", "");
			break;
		case 10008:
			url = "IfGetMyVoucher";
			break;
		case 10013:
			url = "IfGetMyBalance";
			break;
		case 10017:
		case 10021:
		case 10024:
		case 10026:
		case 10031:
		case 10034:
			// An ordinary ticket gets a fresh id: "t", the uid, then the current time as
			// yyyyMMddHHmmss. Example: uid "42" gives "t42" followed by 14 digits. The other types
			// read mRid from the "reserve" extra, which is null if absent, and parseResponseData
			// then skips Alipay.
			if (mp.msgType == 10017) {
				url = "IfTicketBuyPost";
				params.put("type", new StringBuilder(String.valueOf(getIntent()
						.getIntExtra("type", -1))).toString());

				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
				mRid=new StringBuilder(String.valueOf('t')).append(uid).append(df.format(new Date())).toString();
			} else if (mp.msgType == 10021) {
				url = "IfPayBusReserve";
				params.put(
						"type",
						new StringBuilder(String.valueOf(getIntent()
								.getIntExtra("payment_type", -1))).toString());
				mRid = getIntent().getStringExtra("reserve");
			} else if (mp.msgType == 10024) {//包车
				url = "IfPayTaxiReserve";
				mRid = getIntent().getStringExtra("reserve");
			} else if (mp.msgType == 10026) {//包车尾款
				url = "IfPayEndTaxiReserve";
				mRid = getIntent().getStringExtra("reserve");
			} else if (mp.msgType == 10031) {//短期票
				url = "IfPayTemporaryTicket";
				mRid = getIntent().getStringExtra("reserve");
			} else if (mp.msgType == 10034) {//月票
				url = "IfPayMonthTicket";
				mRid = getIntent().getStringExtra("reserve");
			}
			params.put("rid", mRid);
			// 票的数量
			params.put("num", new StringBuilder(String.valueOf(getIntent()
					.getIntExtra("num", -1))).toString());

			// 余额支付
			float real_balance = 0;
			// The balance used is the smaller of balance and price: price 30 with balance 10 sends
			// "10.0", price 8 with balance 10 sends "8.0".
			if (mCheckAccountIsSelected) {
				if (mAccountBalance >= mTalPrice) {
					real_balance = mTalPrice;
				} else {
					real_balance = mAccountBalance;
				}
			}
			params.put("balance",
					new StringBuilder(String.valueOf(real_balance)).toString());

			// 代金券支付
			if (mCheckVoucherIsSelected && mMyVoucherItems != null) {
				List<Voucher> listVouchers = new ArrayList<Voucher>();
				for (MyVoucherItem item : mMyVoucherItems) {
					listVouchers.add(new Voucher(
							new StringBuilder(String.valueOf(item.getShowNum()))
									.toString(), item.getPrice(), item
									.getDate()));
				}

				JSONArray voucher = new JSONArray(listVouchers);

				String json = "{\"voucher\":" + voucher.toString() + "}";
				params.put("voucher", json);
			} else {
				params.put("voucher", "");
			}

			// 支付宝支付
			mAmoney = 0;
			BigDecimal talPriceBigDecimal = new BigDecimal(
					new StringBuilder(String.valueOf(mTalPrice)).toString());
			BigDecimal accountBalanceBigDecimal = new BigDecimal(
					new StringBuilder(String.valueOf(mAccountBalance))
							.toString());
			BigDecimal totalVouchersPriceBigDecimal = new BigDecimal(
					new StringBuilder(String.valueOf(mTotalVouchersPrice))
							.toString());
			if (mCheckAccountIsSelected && !mCheckVoucherIsSelected
					&& mTalPrice >= mAccountBalance) {
				mAmoney = talPriceBigDecimal
						.subtract(accountBalanceBigDecimal).floatValue();
			} else if (!mCheckAccountIsSelected && mCheckVoucherIsSelected
					&& mTalPrice > mTotalVouchersPrice) {
				mAmoney = talPriceBigDecimal.subtract(
						totalVouchersPriceBigDecimal).floatValue();
			} else if (mCheckAccountIsSelected && mCheckVoucherIsSelected
					&& mTalPrice > mAccountBalance + mTotalVouchersPrice) {
				mAmoney = talPriceBigDecimal
						.subtract(accountBalanceBigDecimal)
						.subtract(totalVouchersPriceBigDecimal).floatValue();
			} else if (!mCheckAccountIsSelected && !mCheckVoucherIsSelected) {
				mAmoney = mTalPrice;
			}
			// A zero remainder is sent as "0" rather than "0.0".
			params.put("amoney", mAmoney == 0 ? "0" : new StringBuilder(String
					.valueOf(mAmoney)).toString());

			// money is always the full price, whatever the split.
			params.put("money",
					new StringBuilder(String.valueOf(mTalPrice)).toString());
			break;
		default:
			break;
		}
		return url;
	}

	/**
	 * One per voucher row: the add and reduce views change the row's count, the button shows it,
	 * and each change updates the item's showNum, the row's subtotal and the voucher total.
	 */
	private class MyProcessClick implements View.OnClickListener {
		private View addView;
		private View reduceView;
		private Button creditBn;
		private int position = -1;
		private float price = -1;
		private int maxNum = 0;
		private MyVoucherItem item;

		MyProcessClick(View addView, View reduceView, Button creditBn,
				int position, float price, int maxNum, MyVoucherItem item) {
			this.addView = addView;
			this.reduceView = addView;
			this.creditBn = creditBn;
			this.position = position;
			this.price = price;
			this.maxNum = maxNum;
			this.item = item;
			addView.setOnClickListener(this);
			reduceView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Counts stay fixed while vouchers are not selected.
			if (mCheckVoucherIsSelected == false) {
				return;
			}
			String numStr = creditBn.getText().toString();
			// The button label holds the current count and is parsed back on each click.
			int num = Integer.parseInt(numStr);
			switch (v.getId()) {
			case R.id.add_bn: {
				// Adding is refused when the selected balance alone already covers the price.
				if (mCheckAccountIsSelected
						&& mAccountBalance >= mTalPrice) {
					MyToast.makeText(getActivity(), "账户余额已经足够",
							Toast.LENGTH_LONG).show();
					return;
				}

				// The test uses the count before incrementing. Example: unit 5, count 2, price 12
				// gives 10 < 12, so the count becomes 3; the next click gives 15 >= 12 and a
				// toast. At maxNum the count stays unchanged with no message.
				float totalPrice = price * num;
				if (totalPrice >= mTalPrice
						|| (mCheckAccountIsSelected && (mAccountBalance
								+ totalPrice >= mTalPrice))) {
					MyToast.makeText(getActivity(), "金额已经足够",
							Toast.LENGTH_LONG).show();
					return;
				} else {
					if (num < maxNum) {
						num++;
					}
				}
				break;
			}
			case R.id.reduce_bn:
				// Reducing stops at 0.
				if (num >= 1) {
					num--;
				}
				break;
			}
			// Writes the new count to the item, the subtotal list and the label, then recomputes
			// the total and the Alipay flag.
			item.setShowNum(num);
			mVouchersPaymenList.set(position, price * num);
			creditBn.setText(new StringBuilder(String.valueOf(num)).toString());

			updateVouchersPay();
		}
	}

	/**
	 * Created with the activity, so its messages run on that thread; it receives the forwarded
	 * reply codes and the Alipay result.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {

			// Needs mMyVoucherItems set by reply 10008. Rows are indexed in list order so each
			// row's position matches its 0 entry in mVouchersPaymenList; non-numeric price or num
			// text throws.
			case 10008: {
				int index = 0;
				for (MyVoucherItem item : mMyVoucherItems) {
					View view = getLayoutInflater().inflate(
							R.layout.fragment_my_contrubution_item, null);

					String priceInfo = String.valueOf(item.getPriceLabel())
							+ item.getNumLabel();
					((TextView) view.findViewById(R.id.unit_price_label_tv))
							.setText(priceInfo);
					View addView = view.findViewById(R.id.add_bn);
					View reduceView = view.findViewById(R.id.reduce_bn);
					Button creditBn = (Button) view.findViewById(R.id.credit_bn);

					float price = Float.parseFloat(item.getPrice());
					int maxNum = Integer.parseInt(item.getNum());
					new MyProcessClick(addView, reduceView, creditBn, index++,
							price, maxNum, item);
					mVouchersPaymentLl.addView(view);
					mVouchersPaymenList.add(0.0f);
				}
				// Vouchers and Alipay are preselected only when the balance is below the price.
				setCheckPayVoucherBg(mAccountBalance < mTalPrice);
				setCheckPayTreasureBg(mAccountBalance < mTalPrice);
				break;
			}
			case 10013:
				mAccountBalancePaymentTv.setText(new StringBuilder(String
						.valueOf(mAccountBalance)).toString());
				setCheckPayTreasureBg(mAccountBalance < mTalPrice);
				setCheckPayVoucherBg(mAccountBalance < mTalPrice);
				break;
			case 10:
				// Maps the Alipay status to result_type: "9000" gives 0, "8000" gives 1, anything
				// else gives 2.
				PayResult payResult = new PayResult((String) msg.obj);

				String resultInfo = payResult.getResult();// 同步返回需要验证的信息

				String resultStatus = payResult.getResultStatus();
				int result_type = 2;
				// resultStatus 为“9000”代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					result_type = 0;
					MyToast.makeText(getActivity(), "支付成功", Toast.LENGTH_SHORT)
							.show();
				} else if (TextUtils.equals(resultStatus, "8000")) {
					result_type = 1;
					MyToast.makeText(getActivity(), "支付结果确认中",
							Toast.LENGTH_SHORT).show();
				} else {
					result_type = 2;
					MyToast.makeText(getActivity(), "支付失败", Toast.LENGTH_SHORT)
							.show();
				}
				// The listed types go to the result screen with the stored order type; any other
				// type, including -1, passes the status endpoint name, status and result text to
				// ChangeOrderTask.
				if (mPaymentType == Utils.SPECIAL_CAR_PAYMENT_TYPE
						|| mPaymentType == Utils.SPECIAL_CAR_RESIDUE_TYPE
						|| mPaymentType == Utils.SPECIAL_CAR_PAYMENT_TYPE
						|| mPaymentType == Utils.DIRECT_BOOK_PAYMENT_TYPE
						|| mPaymentType == Utils.TEMPORARY_TICKET_TYPE
						|| mPaymentType == Utils.VIP_TICKET_TYPE) {
					Intent intent = new Intent();
					intent.setClass(PayFragment.this,
							PaymentResultsShowActivity.class);
					intent.putExtra("result_type", result_type);
					intent.putExtra("msg_type", mcurrmsgType);
					intent.putExtra("is_pay_treasure", true);
					startActivity(intent);
					finish();
				} else {
					String params[] = {
							getResources()
									.getString(R.string.IfTicketBuyStatusPost),
							resultStatus, resultInfo };
					ChangeOrderTask changeOrderTask = new ChangeOrderTask(
							getActivity(), FragmentMyBook.class);
					changeOrderTask.execute(params);
				}
				break;
			}
		}
	};

	/**
	 * Sums every row subtotal and selects Alipay when vouchers alone are below the price; the
	 * second test only matters when vouchers reach the price. Example: price 20, vouchers 10,
	 * balance 15 gives 10 < 20, so Alipay is selected.
	 */
	private void updateVouchersPay() {
		mTotalVouchersPrice = 0;
		for (float f : mVouchersPaymenList) {
			mTotalVouchersPrice += f;
		}

		mVouchersPaymentTv.setText(new StringBuilder(String
				.valueOf(mTotalVouchersPrice)).toString());
		setCheckPayTreasureBg(mTotalVouchersPrice < mTalPrice
				|| ((mTotalVouchersPrice + mAccountBalance) < mTalPrice));
	}

	/**
	 * Sets the flag and switches the icon between the selected and unselected drawables.
	 */
	private void setCheckPayTreasureBg(boolean isSelected) {
		mCheckTreasureIsSelected = isSelected;
		if (isSelected) {
			mCheckTreasurePayIv.setBackgroundResource(R.drawable.selected_state);
		} else {
			mCheckTreasurePayIv
					.setBackgroundResource(R.drawable.unselected_state);
		}
	}

	private void setCheckPayAccountBg(boolean isSelected) {
		mCheckAccountIsSelected = isSelected;
		if (isSelected) {
			mCheckAccountPayIv.setBackgroundResource(R.drawable.selected_state);
		} else {
			mCheckAccountPayIv
					.setBackgroundResource(R.drawable.unselected_state);
		}
	}

	private void setCheckPayVoucherBg(boolean isSelected) {
		mCheckVoucherIsSelected = isSelected;
		if (isSelected) {
			mCheckVoucherPayIv.setBackgroundResource(R.drawable.selected_state);
		} else {
			mCheckVoucherPayIv
					.setBackgroundResource(R.drawable.unselected_state);
		}
	}

	/**
	 * Shows the Alipay SDK version string in a toast.
	 */
	public void getSDKVersion() {
		PayTask payTask = new PayTask(getActivity());
		String version = payTask.getVersion();
		MyToast.makeText(getActivity(), version, Toast.LENGTH_SHORT).show();
	}

	/**
	 * JSONObject holding num, price and date for one voucher, used as an element of the voucher
	 * array in prepareURL.
	 */
	class Voucher extends JSONObject {
		private String num;
		private String price;
		private String date;

		public Voucher(String num, String price, String date) {
			super();
			this.num = num;
			this.price = price;
			this.date = date;
			try {
				put("num", num);
				put("price", price);
				put("date", date);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

}
