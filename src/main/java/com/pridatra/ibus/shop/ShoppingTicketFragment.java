/*
 * Ticket quantity screen. It reads the type, unit price and remark passed by
 * ShopAndRsechargeFragment, shows them with a type-specific image, and lets the user step a count
 * that never drops below zero. Buying with a nonzero count opens PayFragment with the total price,
 * type and count.
 */
package com.pridatra.ibus.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;
import com.pridatra.ibus.tools.Utils;
import com.pridatra.ibus.view.MyToast;

import java.math.BigDecimal;

public class ShoppingTicketFragment extends BaseActivity implements View.OnClickListener{
	
	private Button mCreditBn;
	private float mOnePrice = 0;
	private int mType = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fragment_shopping_ticket);
		setMyTitle(getResources().getString(R.string.ticket));
		
		ImageView showIv = (ImageView)findViewById(R.id.show_iv);
		TextView priceTv = (TextView)findViewById(R.id.price_tv);
		findViewById(R.id.reduce_bn).setOnClickListener(this);
		findViewById(R.id.add_bn).setOnClickListener(this);
		mCreditBn = (Button)findViewById(R.id.credit_bn);
		findViewById(R.id.buy_bn).setOnClickListener(this);
		
		TextView ticketTypeTv = (TextView)findViewById(R.id.ticket_type_tv);
		TextView remarkTv = (TextView)findViewById(R.id.remark_tv);
		Bundle bundle = getIntent().getExtras();
		// Missing extras fall back to -1, so the image falls back to ic_launcher and the price
		// shows -1.0.
		mType = bundle.getInt("type",-1);
		mOnePrice = bundle.getFloat("one_price", -1);
		String remark = bundle.getString("remark");
		priceTv.setText(mOnePrice + "");
		setImageViewBg(showIv,mType);
		ticketTypeTv.setText(Utils.getTicketTypeStr(mType));
		remarkTv.setText("注: " + remark);
	}
	
	private void setImageViewBg(ImageView imageView,int type){
		// Any type other than 1 to 3 keeps the launcher icon.
		int resid = R.drawable.ic_launcher;
		switch (type) {
		case 1:
			resid = R.drawable.one_way_ticket_small;
			break;
		case 2:
			resid = R.drawable.collection_ticket_small;
			break;
		case 3:
			resid = R.drawable.monthly_ticket_small;
			break;
		default:
			break;
		}
		imageView.setBackgroundResource(resid);
	}

	public void onClick(View view) {
		String numStr = mCreditBn.getText().toString();
		// The count lives only in the button text, which must parse as an integer.
		int num = Integer.parseInt(numStr);
		switch(view.getId()){
		case R.id.reduce_bn:
			num--;
			break;
		case R.id.add_bn:
			num++;
			break;
		case R.id.buy_bn:
			// A zero count shows the select hint and opens nothing.
			if(num == 0){
				MyToast.makeText(this, R.string.select_ticket_hint, Toast.LENGTH_LONG).show();
				return;
			}
			// Building the BigDecimals from strings keeps the decimal as shown: a unit price of
			// 2.1 times 3 gives exactly 6.3 before it is converted back to float.
			BigDecimal bd1 = new BigDecimal(mOnePrice + "");
			BigDecimal bd2 = new BigDecimal(num + "");
			float mul = bd1.multiply(bd2).floatValue();
			Bundle bundle = new Bundle();
			bundle.putFloat("total_price", mul);
			bundle.putInt("type", mType);
			bundle.putInt("num", num);
			Intent intent = new Intent(getApplicationContext(),PayFragment.class);
			intent.putExtras(bundle);
			startActivity(intent);
			// Returns here so the count label is not rewritten after leaving for payment.
			return;
		}
		// Clamps the reduce step: pressing minus at 0 gives -1, which is shown as 0.
		num = num <= 0 ? 0 : num;
		mCreditBn.setText(num + "");
	}

	
}
