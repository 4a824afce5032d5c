/*
 * Shows the user's vouchers and point balance, and lets them pick a number of points to exchange
 * for vouchers. init fires three requests through NetWorkProcess with this object as the callback:
 * the voucher list (10008), the total points (10010) and the points per voucher (10011).
 * prepareURL maps each request type to an endpoint, and parseResponseData stores each reply and
 * posts its type to mHandler, which builds the views. The step buttons move the chosen amount in
 * mCreditsPerOne steps between zero and mTotalCreditsNum, and the exchange button hands that
 * amount to ChangeVoucherTask.
 */
package com.pridatra.ibus.my;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;
import com.pridatra.ibus.entity.Credits;
import com.pridatra.ibus.entity.CreditsPerOne;
import com.pridatra.ibus.entity.MyVoucherInfo;
import com.pridatra.ibus.entity.MyVoucherItem;
import com.pridatra.ibus.entity.TotalCredits;
import com.pridatra.ibus.messages.MessageParameter;
import com.pridatra.ibus.tools.NetWorkProcess;
import com.pridatra.ibus.tools.Utils;
import com.pridatra.ibus.view.ChangeVoucherTask;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class MyVoucherFragment extends BaseActivity implements NetWorkProcess.ProcessNetWorkData,View.OnClickListener{

	private TextView mResidueCreditTv;
	private LinearLayout mMyCouponsLl;
	private TextView mCreditTv;
	private TextView mTransitionCouponsTv;
	private List<MyVoucherItem> mMyVoucherItems;
	private Credits mTotalCredits; //总积分
	/**
	 * Upper bound for the add button. It stays 0 until the 10010 reply is handled, so until then
	 * any positive step is refused.
	 */
	private int mTotalCreditsNum = 0;
	/**
	 * Points needed for one voucher, from the 10011 reply. It is 0 until then, which makes both
	 * step buttons leave the amount unchanged and makes getMoneyNum show the zero label.
	 */
	private int mCreditsPerOne;
	private Button changeBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fragment_my_voucher);
		setMyTitle(getResources().getString(R.string.my_money));
		
		mMyCouponsLl = (LinearLayout) findViewById(R.id.my_coupons_ll);
		mResidueCreditTv = (TextView)findViewById(R.id.residue_credit_tv);
		findViewById(R.id.reduce_bn).setOnClickListener(this);
		findViewById(R.id.add_bn).setOnClickListener(this);
		mCreditTv = (TextView)findViewById(R.id.credit_bn);
		mTransitionCouponsTv = (TextView)findViewById(R.id.transition_coupons_tv);
		changeBtn=(Button) findViewById(R.id.credit_transition_coupons_bn);
		changeBtn.setOnClickListener(this);
		// The selection starts at zero points, and the preview goes through getMoneyNum so it
		// shows the zero label before the price is known.
		mCreditTv.setText("0");
		mTransitionCouponsTv.setText(getMoneyNum(0));
		init();
	}
	
	private void init(){
		// One NetWorkProcess serves all three requests. Each request gets its own MessageParameter
		// because parseResponseData tells the replies apart by msgType.
		NetWorkProcess netWorkProcess = new NetWorkProcess();
		MessageParameter msgParameter = new MessageParameter();
		msgParameter.cls = MyVoucherInfo.class;
		msgParameter.processNetWorkData = this;
		msgParameter.msgType = 10008;
		netWorkProcess.processThread(getActivity(), msgParameter);
		
		msgParameter = new MessageParameter();
		msgParameter.cls = TotalCredits.class;
		msgParameter.processNetWorkData = this;
		msgParameter.msgType = 10010;
		netWorkProcess.processThread(getActivity(), msgParameter);
		
		msgParameter = new MessageParameter();
		msgParameter.cls = CreditsPerOne.class;
		msgParameter.processNetWorkData = this;
		msgParameter.msgType = 10011;
		netWorkProcess.processThread(getActivity(), msgParameter);
	}

	@Override
	public void parseResponseData(MessageParameter mp) throws JSONException {
		// Replies with no parsed messageInfo are dropped, and nothing is posted to the handler for
		// them.
		if(mp.messageInfo != null){
			switch (mp.msgType) {
			case 10008:
				mMyVoucherItems = ((MyVoucherInfo)mp.messageInfo).getVoucher();
				break;
			case 10010:
				TotalCredits totalCredits = (TotalCredits)mp.messageInfo;
				// Only the first points record is kept; an empty list leaves mTotalCredits
				// unchanged.
				if(totalCredits != null && totalCredits.getPoints().size() > 0){
					mTotalCredits = totalCredits.getPoints().get(0);
				}
				break;
			case 10011:
				CreditsPerOne creditsPerOne = (CreditsPerOne)mp.messageInfo;
				if(creditsPerOne != null && creditsPerOne.getVoucher().size() > 0){
					// The price string must be an integer, or parseInt throws
					// NumberFormatException.
					mCreditsPerOne = Integer.parseInt(creditsPerOne.getVoucher().get(0).getPrice());
				}
				break;
			default:
				break;
			}
		// Model state is set above and the view work is deferred to mHandler, which runs on the
		// Looper of the thread that built this activity. The 10011 reply has no handler case, so
		// it updates no view by itself.
		mHandler.sendEmptyMessage(mp.msgType);
		}
	}

	@Override
	public String prepareURL(MessageParameter mp,Map<String,String> params) throws JSONException {
		String pathUrl = "";
		Utils.getLogin(getActivity()).equals("");
		SharedPreferences mySharedPreferences= getActivity().getSharedPreferences("ticket_info", Activity.MODE_PRIVATE); 
		String uid = mySharedPreferences.getString("uid","");
		String appkey = mySharedPreferences.getString("appkey","pridatra");
		params.put("uid",uid);
		params.put("appkey", appkey);
		// Every request asks for page 1. An unknown msgType returns an empty path.
		params.put("page", "1");
		switch (mp.msgType) {
		case 10008:
			pathUrl = "IfGetMyVoucher";
			break;
		case 10010:
			pathUrl = "IfGetMyPointsAll";
			break;
		case 10011:
			pathUrl = "IfGetVoucherPrice";
			break;
		default:
			break;
		}
		return pathUrl;
	}
	
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10008:
				// One row per voucher is inflated from my_voucher_item and appended to
				// mMyCouponsLl in list order.
				for(MyVoucherItem item : mMyVoucherItems){
					View childView = getLayoutInflater().inflate(R.layout.my_voucher_item, null);
					((TextView)childView.findViewById(R.id.num_tv)).setText(item.getNum());
					((TextView)childView.findViewById(R.id.price_tv)).setText(item.getPriceLabel());
					((TextView)childView.findViewById(R.id.date_tv)).setText(item.getDate());
					mMyCouponsLl.addView(childView);
				}
				break;
			case 10010:
				if(mTotalCredits != null){
					// The number string is parsed once here so that onClick can compare against it
					// as an int.
					mTotalCreditsNum = Integer.parseInt(mTotalCredits.getNum());
					mResidueCreditTv.setText(mTotalCredits.getNum());
				}
				break;
			}
		}
	};


	public void onClick(View view) {
		// The current selection is read back from the label, so the label is the only store of the
		// chosen amount.
		String creditStr = mCreditTv.getText().toString();
		int credit = Integer.parseInt(creditStr);
		switch(view.getId()){
		case R.id.reduce_bn:
			int temp = credit - mCreditsPerOne;
			// Example with 100 points per voucher: 250 becomes 150, but 50 stays 50 because 50 -
			// 100 is negative.
			credit = temp < 0 ? credit : temp;
			break;
		case R.id.add_bn:
			temp = credit + mCreditsPerOne;
			// With a balance of 250 and a step of 100, a selection of 200 stays 200 because 300
			// would exceed the balance.
			credit = temp > mTotalCreditsNum ? credit : temp;
			break;
		case R.id.credit_transition_coupons_bn:
			// 兑换
			int points = Integer.valueOf(mCreditTv.getText().toString());
			// Zero points starts no task. The selection itself is left unchanged and is just
			// redrawn below.
			if (points>0) {
					String[] params ={getResources().getString(R.string.IfBuyVoucher),mCreditTv.getText().toString()};
					ChangeVoucherTask changeVoucherTask= new ChangeVoucherTask(getActivity());
					changeVoucherTask.execute(params);
			}
			
			break;
		}
		// Runs after every branch, including the exchange, to redraw the amount and its voucher
		// preview.
		mCreditTv.setText(credit+"");
		mTransitionCouponsTv.setText(getMoneyNum(credit));
	}
	
	private String getMoneyNum(int credit){
		// Uses integer division, so 250 points at 100 per voucher shows 2. The zero check avoids
		// dividing by zero before the 10011 reply arrives.
		return mCreditsPerOne==0?"0元1张":(credit / mCreditsPerOne + "元1张");
	}
	
}
