package com.pridatra.ibus.alipay;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 支付宝配置
 */
public class PayConfig {

	// The merchant's private key is not held here; orders are signed with none.
	public static final String RSA_PRIVATE = "";

	/** 充值订单号：'r' + uid + yyyyMMddHHmmss（购票用的是 't'） */
	public static String getOutTradeNo(Context ctx) {
		String uid = ctx.getSharedPreferences("ticket_info", Context.MODE_PRIVATE).getString("uid", "");
		return "r" + uid + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
