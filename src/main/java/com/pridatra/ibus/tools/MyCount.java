/*
 * Counts down on a button: each tick shows the whole seconds left plus a retry suffix, finish
 * restores the send-code label, and tt reads "01" while running and "00" otherwise.
 */
package com.pridatra.ibus.tools;

import android.os.CountDownTimer;
import android.widget.Button;

public class MyCount extends CountDownTimer {
	
	String tt="00";
	
	public MyCount(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		tt="00";
	}

	@Override
	public void onFinish() {
		tt="00";
		bt.setText("发送验证码");
	}

	@Override
	public void onTick(long millisUntilFinished) {
		tt="01";
		bt.setText((millisUntilFinished / 1000) + "秒后重获");
	}

	public String getTt() {
		return tt;
	}

	public Button getBt() {
		return bt;
	}

	public void setBt(Button bt) {
		this.bt = bt;
	}

	/**
	 * Starts null, so setBt must be called before the timer is started or the first tick fails.
	 */
	Button bt=null;

	

}
