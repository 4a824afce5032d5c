/*
 * Reports the outcome of a payment to the server in the background and, when the server answers
 * "1", opens the activity given to the constructor. doInBackground expects params in the order
 * url, resultStatus, then the raw result string, and takes the order id from that string. A
 * missing login short-circuits to Config.ASYNC_RESULT_LOGIN, which onPostExecute turns into a jump
 * to the login screen.
 */
package com.pridatra.ibus.alipay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.Config;
import com.pridatra.ibus.line.BaseAnsyTask;
import com.pridatra.ibus.network.NetWork;
import com.pridatra.ibus.network.TransWay;
import com.pridatra.ibus.tools.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付宝支付后修改订单状态。params: {url, resultStatus, resultInfo}；服务器回 "1" 时打开 nextActivity
 */
public class ChangeOrderTask extends BaseAnsyTask {

	private Class<?> nextActivity;

	public ChangeOrderTask(Context context, Class<?> nextActivity) {
		super(context);
		this.nextActivity = nextActivity;
	}

	@Override
	protected String doInBackground(String... params) {
		if (Utils.getLogin(context).equals("")) {
			return Config.ASYNC_RESULT_LOGIN;
		}
		SharedPreferences sp = context.getSharedPreferences("ticket_info", Activity.MODE_PRIVATE);
		// The result echoes the signed order; without it the order signed last is meant.
		String rid = PayOrder.getValue(params[2], "out_trade_no");
		// A null result string, or one without out_trade_no, also reaches this fallback, since
		// getValue returns "" in both cases.
		if (rid.equals(""))
			rid = PayOrder.lastOutTradeNo;
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", sp.getString("uid", ""));
		map.put("appkey", sp.getString("appkey", ""));
		map.put("rid", rid);
		map.put("aid", "");
		map.put("arid", "");
		// Only the status "9000" is reported as 成功; any other value, null included, is sent as 失败.
		map.put("status", "9000".equals(params[1]) ? "成功" : "失败");
		map.put("date", "");
		return NetWork.getDataFromNetwork(TransWay.POST, params[0], map, null);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// A failed request yields "" from NetWork, which matches neither branch, so nothing
		// happens.
		if (result.equals("1")) {
			context.startActivity(new Intent(context, nextActivity));
		} else if (result.equals(Config.ASYNC_RESULT_LOGIN)) {
			((BaseActivity) context).goMyLandActivity((Activity) context);
		}
	}
}
