package com.pridatra.ibus.alipay;

import android.util.Base64;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 给订单信息签名（RSA，SHA1withRSA），得到交给 PayTask 的完整支付串
 */
public class PayOrder {

	// out_trade_no of the order signed last, for the status report after payment
	static String lastOutTradeNo = "";

	private String orderInfo;

	public PayOrder(String orderInfo) {
		this.orderInfo = orderInfo;
		lastOutTradeNo = getValue(orderInfo, "out_trade_no");
	}

	public String getPayInfo() {
		String sign = sign(orderInfo, PayConfig.RSA_PRIVATE);
		try {
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return orderInfo + "&sign=\"" + sign + "\"&sign_type=\"RSA\"";
	}

	/** Base64 RSA signature of content, "" when the key cannot be used */
	private static String sign(String content, String privateKey) {
		try {
			PrivateKey key = KeyFactory.getInstance("RSA")
					.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** value of key="value" in an order string, "" when absent */
	static String getValue(String s, String key) {
		if (s == null)
			return "";
		String prefix = key + "=\"";
		int start = s.indexOf(prefix);
		if (start < 0)
			return "";
		start += prefix.length();
		int end = s.indexOf('"', start);
		return end < 0 ? "" : s.substring(start, end);
	}
}
