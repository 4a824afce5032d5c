/*
 * Shows the user's balance and starts a recharge. onCreate sends a request with msgType 10013,
 * which prepareURL turns into "IfGetMyBalance" with uid, appkey and page 1, and parseResponseData
 * shows the first balance entry's money after "￥". The recharge button calls pay, which checks the
 * typed amount and starts a RequestOrderTask that gets this activity's mHandler. When that handler
 * receives message 10 with a payment result string, it shows a toast for the outcome and then
 * reports the status and result text through ChangeOrderTask. The underlined detail text opens
 * MyPayFragment.
 */
package com.pridatra.ibus.my;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;
import com.pridatra.ibus.alipay.ChangeOrderTask;
import com.pridatra.ibus.alipay.PayConfig;
import com.pridatra.ibus.alipay.PayResult;
import com.pridatra.ibus.alipay.RequestOrderTask;
import com.pridatra.ibus.entity.MyBalanceInfo;
import com.pridatra.ibus.entity.MyBalanceItem;
import com.pridatra.ibus.messages.MessageParameter;
import com.pridatra.ibus.tools.NetWorkProcess;
import com.pridatra.ibus.view.MyToast;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 我的余额充值
 *
 */
public class MyBalanceRechargeableFragment extends BaseActivity implements View.OnClickListener, NetWorkProcess.ProcessNetWorkData {

	/**                       充值                   */
	private Button recharegeBtn;
	
	/**                       充值余额                   */
	private EditText rechangeNumber;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_my_balance_rechargeable);
		setMyTitle(getResources().getString(R.string.my_yeb));
		
		TextView detailCheckTv = (TextView) findViewById(R.id.detail_check_tv);
		detailCheckTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线  
		detailCheckTv.setOnClickListener(this);
		
		recharegeBtn = (Button) findViewById(R.id.recharge);
		recharegeBtn.setOnClickListener(this);
		
		rechangeNumber = (EditText) findViewById(R.id.rechange_number);
		
		NetWorkProcess netWorkProcess = new NetWorkProcess();
		MessageParameter msgParameter = new MessageParameter();
		msgParameter.cls = MyBalanceInfo.class;
		msgParameter.processNetWorkData = this;
		// Handled in prepareURL; any other msgType there yields an empty endpoint name.
		msgParameter.msgType = 10013;
		netWorkProcess.processThread(getActivity(), msgParameter);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.recharge:
			pay(); //充值
			break;
		case R.id.detail_check_tv:
			Intent intent = new Intent (getApplicationContext(), MyPayFragment.class);
			startActivity(intent);
			break;
		}
		
	}
	
	/**
	 * Unparseable input leaves priceNumber at 0, so "abc" gets the toast, as do "-5" and "NaN",
	 * since NaN > 0 is false; "12.5" continues.
	 */
	public void pay(){
		String price = rechangeNumber.getText().toString();
		float priceNumber = 0;
		try{
		priceNumber = Float.valueOf(price);
		}catch(NumberFormatException ex){
			ex.printStackTrace();
		}
		if(priceNumber > 0){
		String out_trade_no = PayConfig.getOutTradeNo(getActivity());
		// The raw text, not the parsed float, is sent as the price, so "12.50" goes out exactly as
		// typed.
		RequestOrderTask requestOrderTask = new RequestOrderTask(getActivity(), mHandler, subject, body, price, out_trade_no);
		requestOrderTask.execute(getResources().getString(R.string.IfRechargePost)); // 从服务器获取订单号
		}else{
			MyToast.makeText(getActivity(), "请输入数字", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Instance initializers run before onCreate, so pay always sees these values even though they
	 * are declared after it.
	 */
	String subject = "支付宝充值";
	String body = "用户用支付宝充值";

	/**
	 * Passed to RequestOrderTask; message 10, whose obj must be the payment result string, is the
	 * only one acted on.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10: {
				PayResult payResult = new PayResult((String) msg.obj);
				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				String resultInfo = payResult.getResult();

				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					MyToast.makeText(getActivity(), "支付成功", Toast.LENGTH_SHORT)
							.show();
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						MyToast.makeText(getActivity(), "支付结果确认中",
								Toast.LENGTH_SHORT).show();

					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						MyToast.makeText(getActivity(), "支付失败",
								Toast.LENGTH_SHORT).show();

					}
				}
				// Built after the toast for every outcome, so the server is told the status and
				// result text on success, pending and failure alike.
				String[] params = {getResources().getString(R.string.IfRechargeStatusPost), resultStatus , resultInfo};
				ChangeOrderTask changeOrderTask = new ChangeOrderTask(getActivity(),
						MyBalanceRechargeableFragment.class);
				changeOrderTask.execute(params);// 修改订单状态并检测是否支付成功和返回信息
				break;
			}
			default:
				break;
			}
		};
	};

	@Override
	public void parseResponseData(MessageParameter mp) throws JSONException {
		// Responses that are not JSON are ignored, leaving the balance view unchanged.
		if (mp.messageInfo != null && mp.isJsonType) {
			MyBalanceInfo info = (MyBalanceInfo)mp.messageInfo;
			List<MyBalanceItem> rechanges = info.getBalance();
			String balance = "￥";
			// An empty balance list shows "￥" with no amount.
			if (rechanges.size() > 0) {
				balance += rechanges.get(0).getMoney();
			}
			TextView balanceTv = (TextView) findViewById(R.id.balance_tv);
			balanceTv.setText(balance);
		}

	}

	@Override
	public String prepareURL(MessageParameter mp, Map<String, String> params) throws JSONException {
		String url = "";
		String uid = "";
		String appkey = "";
		SharedPreferences mySharedPreferences = getActivity()
				.getSharedPreferences("ticket_info", Activity.MODE_PRIVATE);

		uid = mySharedPreferences.getString("uid", "");
		appkey = mySharedPreferences.getString("appkey", "YOUR_APP_KEY");
		params.put("uid", uid);
		params.put("appkey", appkey);
		params.put("page", "1");
		switch (mp.msgType) {
		case 10013:
			url = "IfGetMyBalance";
		}
		return url;
	}

}
