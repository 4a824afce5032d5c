/*
 * Registers a top-up order with the server and, once the server replies "1", signs the order and
 * starts the Alipay payment. doInBackground posts to params[0] the uid and appkey from the
 * "ticket_info" preferences, along with the order number and amount. onPostExecute then builds the
 * order string, signs it through PayOrder and runs PayTask on a worker thread. The raw result
 * reaches the handler as a message with what 10. A missing login sends the user to the login
 * screen instead.
 */
package com.pridatra.ibus.alipay;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.Config;
import com.pridatra.ibus.line.BaseAnsyTask;
import com.pridatra.ibus.network.NetWork;
import com.pridatra.ibus.network.TransWay;
import com.pridatra.ibus.tools.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 充值：先在服务器登记订单（params[0] 为地址），成功后调起支付宝，结果以 what=10 发给 handler
 */
public class RequestOrderTask extends BaseAnsyTask {

	private Activity activity;
	private Handler handler;
	private String subject;
	private String body;
	private String price;
	private String outTradeNo;

	public RequestOrderTask(Activity activity, Handler handler, String subject, String body, String price,
			String outTradeNo) {
		super(activity);
		this.activity = activity;
		this.handler = handler;
		this.subject = subject;
		this.body = body;
		this.price = price;
		this.outTradeNo = outTradeNo;
	}

	@Override
	protected String doInBackground(String... params) {
		if (Utils.getLogin(context).equals("")) {
			return Config.ASYNC_RESULT_LOGIN;
		}
		SharedPreferences sp = context.getSharedPreferences("ticket_info", Activity.MODE_PRIVATE);
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", sp.getString("uid", ""));
		map.put("appkey", sp.getString("appkey", ""));
		map.put("rid", outTradeNo);
		map.put("money", price);
		return NetWork.getDataFromNetwork(TransWay.POST, params[0], map, null);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result.equals("1")) {
			// Constructing PayOrder stores outTradeNo in PayOrder.lastOutTradeNo before payment
			// starts, so ChangeOrderTask can fall back to it when the payment result lacks the
			// order number.
			final String payInfo = new PayOrder(getOrderInfo()).getPayInfo();
			// PayTask.pay blocks until the payment ends, so it runs on its own thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					String payResult = new PayTask(activity).pay(payInfo);
					Message msg = new Message();
					msg.what = 10;
					msg.obj = payResult;
					// msg.obj carries the unparsed result string; the handler runs on whatever
					// thread owns its looper, not on this worker thread.
					handler.sendMessage(msg);
				}
			}).start();
		} else if (result.equals(Config.ASYNC_RESULT_LOGIN)) {
			((BaseActivity) context).goMyLandActivity(activity);
		}
	}

	/** 订单信息，与购票支付（PayFragment）的格式相同 */
	private String getOrderInfo() {
		// Each value sits in double quotes, the key="value" shape that PayOrder.getValue parses to
		// recover out_trade_no.
		return "partner=\"YOUR_PARTNER_ID\"" + "&seller_id=\"seller@mail.example\""
				+ "&out_trade_no=\"" + outTradeNo + "\"" + "&subject=\"" + subject + "\""
				+ "&body=\"" + body + "\"" + "&total_fee=\"" + price + "\""
				+ "&notify_url=\"http://www.pay-notify.example/bussys/alipay/notify_url.jsp\""
				+ "&service=\"mobile.securitypay.pay\"" + "&payment_type=\"1\""
				+ "&_input_charset=\"utf-8\"" + "&return_url=\"m.alipay.com\"";
	}
}
