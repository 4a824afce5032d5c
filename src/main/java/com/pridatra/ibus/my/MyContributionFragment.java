/*
 * Shows the user's vouchers, contribution history and points balance, and lets the user pick a
 * points amount to convert into vouchers. onCreate wires the views and calls init, which sends
 * four requests (10008 to 10011) with this activity as the callback. prepareURL maps each msgType
 * to a server interface and parameters. parseResponseData stores each result in a field and posts
 * the msgType to mHandler, which builds rows or updates the balance. The price from 10011 sets the
 * step for the minus and plus buttons, the balance from 10010 caps the plus button, and credit_tv
 * holds the chosen amount, which is read back on every click.
 */
package com.pridatra.ibus.my;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;
import com.pridatra.ibus.entity.ContributionInfo;
import com.pridatra.ibus.entity.ContributionItem;
import com.pridatra.ibus.entity.Credits;
import com.pridatra.ibus.entity.CreditsPerOne;
import com.pridatra.ibus.entity.MyVoucherInfo;
import com.pridatra.ibus.entity.MyVoucherItem;
import com.pridatra.ibus.entity.TotalCredits;
import com.pridatra.ibus.messages.MessageParameter;
import com.pridatra.ibus.tools.NetWorkProcess;
import com.pridatra.ibus.tools.NetWorkProcess.ProcessNetWorkData;
import com.pridatra.ibus.tools.Utils;
import com.pridatra.ibus.view.ChangeVoucherTask;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class MyContributionFragment extends BaseActivity implements
		ProcessNetWorkData, OnClickListener {

	private Button changeBtn;
	private LinearLayout mMyCouponsLl;
	private LinearLayout mMyContributionLl;
	private List<MyVoucherItem> mMyVoucherItems;
	private List<ContributionItem> mContribution;
	private TextView mResidueCreditTv;
	private TextView mCreditTv;
	private TextView mTransitionCouponsTv;
	/**
	 * First entry of the 10010 points list. It stays null when that list is empty, and the handler
	 * then skips the balance update.
	 */
	private Credits mTotalCredits;
	/**
	 * Upper bound for the plus button, parsed from mTotalCredits in the handler. While it is 0 the
	 * plus button cannot raise the amount.
	 */
	private int mTotalCreditsNum = 0;
	/**
	 * Points per voucher from the 10011 response, used both as the plus/minus step and as the
	 * divisor in getMoneyNum. It is 0 until that response arrives.
	 */
	private int mCreditsPerOne;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fragment_my_contribution);
		setMyTitle(getResources().getString(R.string.my_contribution));
		mMyCouponsLl = (LinearLayout) findViewById(R.id.my_coupons_ll);
		mMyContributionLl = (LinearLayout) findViewById(R.id.my_contribution_ll);
		mResidueCreditTv = (TextView) findViewById(R.id.residue_credit_tv);
		findViewById(R.id.reduce_bn).setOnClickListener(this);
		findViewById(R.id.add_bn).setOnClickListener(this);
		mCreditTv = (TextView) findViewById(R.id.credit_tv);
		mTransitionCouponsTv = (TextView) findViewById(R.id.transition_coupons_tv);
		// credit_tv starts at "0" because onClick parses its text as the current amount on every
		// click.
		mCreditTv.setText("0");
		mTransitionCouponsTv.setText(getMoneyNum(0));
		changeBtn = (Button) findViewById(R.id.credit_transition_coupons_bn);
		changeBtn.setOnClickListener(this);
		init();
	}

	/**
	 * Only stores each result; view work is deferred to mHandler by posting the same msgType, and
	 * the handler then reads the field set here. A null messageInfo posts nothing.
	 */
	public void parseResponseData(MessageParameter mp) throws JSONException {
		if (mp.messageInfo != null) {
			switch (mp.msgType) {
			case 10008:
				mMyVoucherItems = ((MyVoucherInfo) mp.messageInfo).getVoucher();
				break;
			case 10009:
				mContribution = ((ContributionInfo) mp.messageInfo)
						.getContribution();
				break;
			case 10010:
				TotalCredits mTotalCreditsItem = (TotalCredits) mp.messageInfo;
				if (mTotalCreditsItem != null
						&& mTotalCreditsItem.getPoints().size() > 0) {
					mTotalCredits = mTotalCreditsItem.getPoints().get(0);
				}
				break;
			case 10011:
				CreditsPerOne mCreditsPerOneInfo = (CreditsPerOne) mp.messageInfo;
				if (mCreditsPerOneInfo != null
						&& mCreditsPerOneInfo.getVoucher().size() > 0) {
					// The price string must be an integer, or parseInt throws
					// NumberFormatException before the handler message is sent.
					mCreditsPerOne = Integer
							.parseInt(mCreditsPerOneInfo.getVoucher().get(0)
									.getPrice());
				}
				break;
			}
			mHandler.sendEmptyMessage(mp.msgType);
		}
	}

	/**
	 * The Handler is created with the activity, so handleMessage runs on that thread's looper and
	 * touches views there. 10011 has no case here; its value is only read by later clicks.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10008:
				// Each voucher becomes one inflated my_voucher_item row, appended after any rows
				// already in the container.
				for (MyVoucherItem item : mMyVoucherItems) {
					View childView = getLayoutInflater().inflate(
							R.layout.my_voucher_item, null);
					((TextView) childView.findViewById(R.id.num_tv))
							.setText(item.getNum());
					((TextView) childView.findViewById(R.id.price_tv))
							.setText(item.getPriceLabel());
					((TextView) childView.findViewById(R.id.date_tv))
							.setText(item.getDate());
					mMyCouponsLl.addView(childView);
				}
				break;
			case 10009:
				for (ContributionItem item : mContribution) {
					View childView = getLayoutInflater().inflate(
							R.layout.contribution_item, null);
					((TextView) childView.findViewById(R.id.credit_tv))
							.setText(item.getPoints());
					((TextView) childView.findViewById(R.id.use_num_tv))
							.setText(item.getUseInfo());
					mMyContributionLl.addView(childView);
				}
				break;
			case 10010:
				// An empty first points list leaves nothing to show yet.
				if (mTotalCredits != null) {
					// Sets the plus button's cap; the text must parse as an int, and the same text
					// is shown in residue_credit_tv.
					mTotalCreditsNum = Integer.parseInt(mTotalCredits.getNum());
					mResidueCreditTv.setText(mTotalCredits.getNum());
				}
				break;
			}
		}
	};

	public String prepareURL(MessageParameter mp, Map<String, String> p)
			throws JSONException {
		// Every request sends the stored uid and appkey, with "pridatra" as the appkey default,
		// and always asks for page 1. An unknown msgType returns an empty interface name.
		String interfaceString = "";
		String login = Utils.getLogin(getActivity());
		if (login.equals("")) {
		}
		SharedPreferences mySharedPreferences = getActivity()
				.getSharedPreferences("ticket_info", Activity.MODE_PRIVATE);
		String uid = mySharedPreferences.getString("uid", "");
		String appkey = mySharedPreferences.getString("appkey", "pridatra");
		p.put("uid", uid);
		p.put("appkey", appkey);
		p.put("page", "1");
		// msgType alone picks the server interface; the parameters above are the same for all four
		// requests.
		switch (mp.msgType) {
		case 10008:
			interfaceString = "IfGetMyVoucher";
			break;
		case 10009:
			interfaceString = "IfGetMyContribution";
			break;
		case 10010:
			interfaceString = "IfGetMyPointsAll";
			break;
		case 10011:
			interfaceString = "IfGetVoucherPrice";
			break;
		}
		return interfaceString;
	}

	/**
	 * Sends the four requests one after another, each with its own MessageParameter. Its cls names
	 * the type the response is parsed into, and its msgType routes it through prepareURL,
	 * parseResponseData and mHandler.
	 */
	private void init() {
		NetWorkProcess np = new NetWorkProcess();
		MessageParameter mp = new MessageParameter();
		mp.cls = MyVoucherInfo.class;
		mp.processNetWorkData = this;
		mp.msgType = 10008;
		np.processThread(getActivity(), mp);
		MessageParameter mpContribution = new MessageParameter();
		mpContribution.cls = ContributionInfo.class;
		mpContribution.processNetWorkData = this;
		mpContribution.msgType = 10009;
		np.processThread(getActivity(), mpContribution);
		MessageParameter mpCredits = new MessageParameter();
		mpCredits.cls = TotalCredits.class;
		mpCredits.processNetWorkData = this;
		mpCredits.msgType = 10010;
		np.processThread(getActivity(), mpCredits);
		MessageParameter msCreditsPerOne = new MessageParameter();
		msCreditsPerOne.cls = CreditsPerOne.class;
		msCreditsPerOne.processNetWorkData = this;
		msCreditsPerOne.msgType = 10011;
		np.processThread(getActivity(), msCreditsPerOne);

	}

	@Override
	public void onClick(View v) {
		String creditNum = mCreditTv.getText().toString();
		int cNum = Integer.parseInt(creditNum);
		switch (v.getId()) {
		case R.id.reduce_bn:
			int reduceNum = cNum - mCreditsPerOne;
			if (reduceNum >= 0) {
				cNum = reduceNum;
			}
			break;
		case R.id.add_bn:
			int addNum = cNum + mCreditsPerOne;
			if (addNum <= mTotalCreditsNum) {
				cNum = addNum;
			}
			break;
		case R.id.credit_transition_coupons_bn:
			// The convert button leaves cNum unchanged. A positive amount starts ChangeVoucherTask
			// with the interface name from resources and the amount as text; an amount of 0 does
			// nothing.
			int changePoints = Integer.valueOf(mCreditTv.getText().toString());
			if (changePoints > 0) {
				String[] params = {
						getResources().getString(R.string.IfBuyVoucher),
						mCreditTv.getText().toString() };
				ChangeVoucherTask task = new ChangeVoucherTask(getActivity());
				task.execute(params);
			}
			break;
		default:
			break;
		}
		// Runs for every click, including convert, so the value text is always recomputed from
		// cNum.
		mCreditTv.setText(cNum + "");
		mTransitionCouponsTv.setText(getMoneyNum(cNum));
	}

	/**
	 * Uses integer division, so with 100 points per voucher an amount of 250 gives 2. A 0 divisor
	 * is avoided by returning the zero text before mCreditsPerOne is known.
	 */
	private String getMoneyNum(int creditNum) {
		String moneyNum = "";
		if (mCreditsPerOne == 0) {
			moneyNum = "0元1张";
		} else {
			int money = creditNum / mCreditsPerOne;
			moneyNum = money + "元1张";
		}
		return moneyNum;
	}

}
