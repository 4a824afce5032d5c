// Stand-in for Alipay's PayTask: no payment can be made here, so every payment answers unpaid unless a test says otherwise.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static volatile boolean answerPaid;

	public PayTask(Activity activity) {
	}

	/** For tests only: makes pay() answer paid (true) or unpaid (false, the default). */
	public static void setAnswerPaidForTests(boolean paid) {
		answerPaid = paid;
	}

	/** Answers in Alipay's result format: resultStatus={9000} only when a test set it paid, else {4000} (failed). */
	public String pay(String payInfo) {
		if (answerPaid)
			return "resultStatus={9000};memo={};result={" + payInfo + "&success=\"true\"}";
		return "resultStatus={4000};memo={Alipay is not available};result={}";
	}

	public String getVersion() {
		return "stand-in";
	}
}
