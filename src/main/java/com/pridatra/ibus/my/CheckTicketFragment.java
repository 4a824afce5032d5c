/*
 * Shows a ticket for a reservation as a scannable image. Labels come from intent extras, with
 * r_type choosing which rows appear, and the image encodes the base64 of rid joined to the current
 * minute. The screen is pushed to maximum brightness on create, and the earlier level is written
 * back in onDestroy.
 */
package com.pridatra.ibus.my;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;
import com.pridatra.ibus.tools.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CheckTicketFragment extends BaseActivity {
	/**
	 * Stays -1 until setMaxScreenBrightness records the level in use, and onDestroy writes this
	 * value back.
	 */
	private int mScreenBrightness = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.root_layout).setBackgroundColor(Color.WHITE);
		setContentView(R.layout.fragment_check_ticket);
		setMyTitle(getResources().getString(
				R.string.check_ticket));
		Bundle bundle = getIntent().getExtras();
		String label_name = bundle.getString("label_name");
		String r_type = bundle.getString("r_type");
		String date_time = bundle.getString("date_time");
		String type_name = bundle.getString("type_name");
		String start_stop = bundle.getString("start_stop");
		String rid = bundle.getString("rid");
		String tempNum = bundle.getString("temp_num");
		String priceUnit = bundle.getString("price_unit");

		View catTypeLl = findViewById(R.id.cat_type_ll);
		findViewById(R.id.start_stop_ll);
		TextView priceUnitTv = ((TextView) findViewById(R.id.price_unit_tv));
		View priceUnitLl = findViewById(R.id.price_unit_ll);
		View numLl = findViewById(R.id.num_ll);
		TextView typeNameTv = (TextView) findViewById(R.id.type_name_tv);
		typeNameTv.setText(type_name);
		TextView catTypeTv = (TextView) findViewById(R.id.cat_type_tv);
		TextView catLineTv = (TextView) findViewById(R.id.cat_line_tv);
		TextView startStopTv = (TextView) findViewById(R.id.start_stop_tv);

		// r_type must be numeric, or Integer.parseInt throws NumberFormatException. Types 1 and 2
		// show the car type row, 4 shows the count and price unit, and any other type, such as 3,
		// keeps the layout's default visibility.
		catTypeTv.setText(Utils.getTypeStr(Integer.parseInt(r_type)) + ":");
		catLineTv.setText(label_name);
		startStopTv.setText(start_stop);
		switch (Integer.parseInt(r_type)) {
		case 1:
		case 2:
			priceUnitLl.setVisibility(View.GONE);
			// 显示的是车类型^时间
			catTypeLl.setVisibility(View.VISIBLE);
			numLl.setVisibility(View.GONE);
			break;
		case 4:
			priceUnitLl.setVisibility(View.VISIBLE);
			catTypeLl.setVisibility(View.GONE);
			numLl.setVisibility(View.VISIBLE);
			TextView numTv = (TextView) findViewById(R.id.num_tv);
			numTv.setText(tempNum);
			typeNameTv.setText(type_name);
			priceUnitTv.setText(priceUnit);
			break;
		}
		ImageView showTicketIv = (ImageView) findViewById(R.id.show_ticket_iv);
		TextView dateTv = (TextView) findViewById(R.id.date_tv);
		dateTv.setText(date_time);
		WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int screen_width = mWindowManager.getDefaultDisplay().getWidth();
		int padding = getResources().getDimensionPixelSize(R.dimen.padding);
		// The code image is square, the screen width less twenty paddings: a 1080 px screen with a
		// 20 px padding gives 680 px a side.
		int length = screen_width - (padding * 20);
		SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd-HHmm");
		// The timestamp has minute resolution and is taken once in onCreate, so the image stays
		// the same while the screen is open.
		String code = Utils.base64Encode(rid+"-" + formater.format(new Date())); 
		Bitmap mBitmap = Utils.createImage(code, length, length);
		
		showTicketIv.setImageBitmap(mBitmap); 
		
		setMaxScreenBrightness();
	}
	
	
	/**
	 * 设置最大亮度
	 */
	private void setMaxScreenBrightness() {
		// The current level is read before it is changed so onDestroy can restore it.
		mScreenBrightness = Utils.getScreenBrightness(this);
		Utils.saveScreenBrightness(this, Utils.MAX_SCREEN_BREGHTNESS);
		Utils.setScreenBrightness(this, Utils.MAX_SCREEN_BREGHTNESS);
	}
	
	/**
	 * 恢复屏幕亮度为初始值
	 */
	@Override
	protected void onDestroy() {
		Utils.saveScreenBrightness(this, mScreenBrightness);
		Utils.setScreenBrightness(this, mScreenBrightness);
		super.onDestroy();
	}
}
