package com.pridatra.ibus.alipay;

import android.text.TextUtils;

/**
 * 支付宝支付结果：resultStatus={…};memo={…};result={…}
 */
public class PayResult {
	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		if (TextUtils.isEmpty(rawResult))
			return;
		// Splits only at a ";" that starts the next key={, since the result part may hold ";".
		for (String part : rawResult.split(";(?=\\w+=\\{)")) {
			int eq = part.indexOf("={");
			int end = part.lastIndexOf("}");
			if (eq < 0 || end < eq)
				continue;
			String key = part.substring(0, eq);
			String value = part.substring(eq + 2, end);
			if (key.equals("resultStatus"))
				resultStatus = value;
			else if (key.equals("result"))
				result = value;
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
