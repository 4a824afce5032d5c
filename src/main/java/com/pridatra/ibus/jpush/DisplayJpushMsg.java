/*
 * Shows the string extra "content" of the starting Intent in a text view under the title 消息. A
 * missing extra leaves the view empty, since TextView shows null as empty text.
 */
package com.pridatra.ibus.jpush;

import android.os.Bundle;
import android.widget.TextView;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;

/**
 * 显示一条推送消息的内容（extra "content"）
 */
public class DisplayJpushMsg extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_jpush_msg);
		setMyTitle("消息");
		TextView msgTv = (TextView) findViewById(R.id.jpush_msg_tv);
		msgTv.setText(getIntent().getStringExtra("content"));
	}
}
