/*
 * Shows a chosen route with its distance and travel time, lets the user pick one of four car
 * types, a carpool toggle and a rider count, estimates the fare on the device and then posts a
 * reservation. TaxiTask fetches the car-type list into taxis. Until that list arrives, the
 * estimate and the carpool toggle do nothing and no order is posted. The selected type's enum
 * ordinal indexes taxis, and that entry's pricetype (1, 2 or 3) picks the fare formula. Two view
 * tags carry state between handlers: the carpool image's "on"/"off" tag, and a Float on
 * reckonMessageTextView holding the estimate, which OrderTicketTask posts as the money and which
 * is then handed to PayFragment as total_price.
 */
package com.pridatra.ibus.specialcar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.Config;
import com.pridatra.ibus.R;
import com.pridatra.ibus.entity.OrderSpecialCarBean;
import com.pridatra.ibus.line.BaseAnsyTask;
import com.pridatra.ibus.network.NetWork;
import com.pridatra.ibus.network.TransWay;
import com.pridatra.ibus.shop.PayFragment;
import com.pridatra.ibus.tools.Utils;
import com.pridatra.ibus.view.MyToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderSpecialCarFragment extends BaseActivity implements OnClickListener{

	/**
	 * Route data from the previous screen. getTime() is parsed as whole seconds, and getDistance()
	 * is shown as kilometres and fed straight into the fare formulas.
	 */
	OrderSpecialCarBean orderSpecialCarBean;
	private TextView distanceDetailTextView;
	private Button economyCarBtn;
	private Button luxuryCarBtn;
	private Button sixSeatBusBtn;
	private Button commercialCarBtn;
	private EditText peopleNumberEditText;
	private Button reckonMoneyBtn;
	private TextView reckonMessageTextView;
	private Button orderCarBtn;
	private EditText beginEditText;
	private EditText endEditText;
	private static final String FIELD = "taxi";
	/**
	 * Car-type entries from the server as string maps. It stays null until TaxiTask finishes, and
	 * every handler that reads it checks for null first.
	 */
	List<Map<String, String>> taxis = null;

	// 0代表经济车类型，1代表豪华型，2代表六座，3代表商务车
	enum SelectedButton {
		/**
		 * Declaration order matters, because each constant's ordinal is the index of its entry in
		 * taxis and of its button label. Reordering the constants would pair buttons with the
		 * wrong fare data.
		 */
		select_economy_car, select_luxury_car, select_six_seat_bus,
		select_commercial_car
	}
	/**
	 * Starts on economy to match the highlight that initView gives economyCarBtn.
	 */
	SelectedButton selectedWitchButton = SelectedButton.select_economy_car;
	private ImageView selectCarpoolingImageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_order_special_car);
		setMyTitle(R.string.city_car);

		// 接收前一个activity传过来的数据
		Bundle bundle = getIntent().getExtras();
		// The extras must carry a serialized OrderSpecialCarBean under "orderBean", since initView
		// reads it right away.
		orderSpecialCarBean = (OrderSpecialCarBean) bundle.getSerializable("orderBean");

		initView();

		// The fetch runs asynchronously, so the screen is usable before taxis is set.
		TaxiTask taxiTask = new TaxiTask(getActivity());
		taxiTask.execute(getResources().getString(R.string.IfGetTaxiType));
	}

	private void initView() {
		distanceDetailTextView = (TextView) findViewById(R.id.distanceDetail);

		// getTime() is in seconds. For example, 5400 gives 5400/60/60 = 1 hour and 5400/60 % 60 =
		// 30 minutes.
		int seconds = Integer.valueOf(orderSpecialCarBean.getTime());
		String hours = new StringBuilder().append(seconds / 60 / 60).toString();
		String mins = new StringBuilder().append(seconds / 60 % 60).toString();
		String eatTime = new StringBuilder().append(hours).append("小时")
				.append(mins).append("分钟").toString();

		distanceDetailTextView.setText("从" + orderSpecialCarBean.getStartName()
				+ "到" + orderSpecialCarBean.getTargetName() + "全程约"
				+ orderSpecialCarBean.getDistance() + "公里，预计" + eatTime);

		economyCarBtn = (Button) findViewById(R.id.economy_car);
		luxuryCarBtn = (Button) findViewById(R.id.luxury_car);
		sixSeatBusBtn = (Button) findViewById(R.id.six_seat_bus);
		commercialCarBtn = (Button) findViewById(R.id.commercial_car);

		economyCarBtn.setOnClickListener(this);
		luxuryCarBtn.setOnClickListener(this);
		sixSeatBusBtn.setOnClickListener(this);
		commercialCarBtn.setOnClickListener(this);
		
		economyCarBtn.setBackgroundResource(R.drawable.select_cat_btn_true);
		economyCarBtn.setTextColor(Color.WHITE);

		selectCarpoolingImageView = (ImageView) findViewById(R.id.select_carpooling);
		selectCarpoolingImageView.setOnClickListener(this);

		peopleNumberEditText = (EditText) findViewById(R.id.people_number);
		peopleNumberEditText.setText("1");

		reckonMoneyBtn = (Button) findViewById(R.id.reckon_money);
		reckonMoneyBtn.setOnClickListener(this);

		reckonMessageTextView = (TextView) findViewById(R.id.reckon_message);

		orderCarBtn = (Button) findViewById(R.id.order_car);
		orderCarBtn.setOnClickListener(this);

		beginEditText = (EditText) findViewById(R.id.my_start_pos);
		beginEditText.setText(orderSpecialCarBean.getStartName());
		// Both endpoints come from the bean and are display-only, so the names shown always match
		// the coordinates the order posts.
		beginEditText.setFocusable(false);
		beginEditText.setFocusableInTouchMode(false);
		endEditText = (EditText) findViewById(R.id.my_end_pos);
		endEditText.setText(orderSpecialCarBean.getTargetName());
		endEditText.setFocusable(false);
		endEditText.setFocusableInTouchMode(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.economy_car:
			// The new type must be stored before initBtn runs, because initBtn reads that type's
			// pricetype to decide whether to force carpool on.
			selectedWitchButton = SelectedButton.select_economy_car;
			initBtn();
			economyCarBtn.setBackgroundResource(R.drawable.select_cat_btn_true);
			economyCarBtn.setTextColor(Color.WHITE);
			break;
		case R.id.luxury_car:
			selectedWitchButton = SelectedButton.select_luxury_car;
			initBtn();
			luxuryCarBtn.setBackgroundResource(R.drawable.select_cat_btn_true);
			luxuryCarBtn.setTextColor(Color.WHITE);
			break;
		case R.id.six_seat_bus:
			selectedWitchButton = SelectedButton.select_six_seat_bus;
			initBtn();
			sixSeatBusBtn.setBackgroundResource(R.drawable.select_cat_btn_true);
			sixSeatBusBtn.setTextColor(Color.WHITE);
			break;
		case R.id.commercial_car:
			selectedWitchButton = SelectedButton.select_commercial_car;
			initBtn();
			commercialCarBtn.setBackgroundResource(R.drawable.select_cat_btn_true);
			commercialCarBtn.setTextColor(Color.WHITE);
			break;
		case R.id.select_carpooling:
			// The carpool toggle only responds for pricetype "1". Other types are forced on by
			// initBtn. Before the car types load it does nothing.
			if (taxis == null) {
				break;
			}
			String selectType = taxis.get(selectedWitchButton.ordinal()).get("pricetype");
			if (selectType.equals("1")) {
				// Flips between the two tag strings. Both the estimate and the order's share field
				// read this tag as the carpool state.
				if (selectCarpoolingImageView.getTag().equals("off")) {
					setOnSelectCarpplingImageView();
				} else if (selectCarpoolingImageView.getTag().toString()
						.equals("on")) {
					setOffSelectCarpplingImageView();
				}
			}
			break;
		case R.id.reckon_money:
			// A failed estimate leaves no amount, so no earlier one is ordered.
			reckonMessageTextView.setTag(null);
			if (taxis == null) {
				break;
			}

			// Looks up the selected entry's type and runs the estimate for every entry with that
			// type. If several entries match, the last one computed sets the tag.
			for (Map<String, String> taxi : taxis) {
				String TAG = "type";
				String type = taxis.get(selectedWitchButton.ordinal()).get(TAG);
				if (taxi.get(TAG).equals(type)) {
					float price = Float.valueOf(taxi.get("price"));
					float smoney = Float.valueOf(taxi.get("smoney"));
					float skm = Float.valueOf(taxi.get("skm"));
					int discount = Integer.valueOf(taxi.get("discount"));
					float night = Float.valueOf(taxi.get("night"));
					float tprice = Float.valueOf(taxi.get("tprice"));
					String num = peopleNumberEditText.getText().toString();

					// An empty count means one rider, and 0 is raised to one below. A negative
					// count reaches the toast and leaves no estimate.
					if (num.equals("")) {
						num = "1";
					}
					try {
						// Non-numeric text throws NumberFormatException, which is caught below
						// with a dialog and leaves the tag null.
						int valueOfNum = Integer.valueOf(num);
						if (valueOfNum == 0) {
							valueOfNum = 1;
						}

						if (valueOfNum > 0) {
							// EveningDiscount stays 1 unless the night rate applies. It then
							// scales the rider-count term in pricetype 1 and the whole fare in
							// pricetype 2, while pricetype 3 does not use it.
							float result = 0,EveningDiscount=1;
							boolean isEveningDiscount = getEveningDiscount();
							if (isEveningDiscount) {
								EveningDiscount = night;
							}

							String pricetype = taxis.get(selectedWitchButton
									.ordinal()).get("pricetype");
							if (pricetype.equals("1")) {
								// Minutes are truncated, so 125 seconds count as 2 minutes of
								// tprice.
								int seconds = Integer.valueOf(orderSpecialCarBean.getTime());
								int mins = seconds / 60;
								if (selectCarpoolingImageView.getTag()
										.equals("off")) {
									// Consider carpool off with distance 10, skm 3, price 2, one
									// rider, no night rate, smoney 10, 20 minutes and tprice 0.5.
									// That gives (10-3)*2*1*1 + 10 + 20*0.5 = 34. At or under skm,
									// the fare is riders*smoney*night + minutes*tprice, for
									// example 1*10*1 + 10 = 20.
									if (orderSpecialCarBean.getDistance() <= skm) {
										result = valueOfNum * smoney
												* EveningDiscount + mins
												* tprice;
									} else {
										result = (orderSpecialCarBean
												.getDistance() - skm)
												* price * valueOfNum
												* EveningDiscount + smoney + mins
												* tprice;
									}
								} else if (selectCarpoolingImageView.getTag()
										.equals("on")) {
									// With carpool on, the same rider-count term is scaled by
									// discount as a percentage. With discount 80, the example
									// above becomes 7*2*0.8 + 10 + 10 = 31.2.
									if (orderSpecialCarBean.getDistance() <= skm) {
										result = valueOfNum * smoney
												* discount
												/ 100.0f
												* EveningDiscount + mins
												* tprice;
									} else {
										result = (orderSpecialCarBean
												.getDistance() - skm)
												* price
												* valueOfNum
												* discount
												/ 100.0f
												* EveningDiscount + smoney + mins
												* tprice;
									}
								}
							} else if (pricetype.equals("2")) {
								// Here skm is compared with the rider count, not a distance. With
								// skm 4, five riders, smoney 30 and price 10, the fare is
								// (30+10)*5 = 200 before the night rate.
								if (skm >= valueOfNum) {
									result = valueOfNum * smoney
											* EveningDiscount;
								} else {
									result = (smoney + price) * valueOfNum
											* EveningDiscount;
								}

							} else if (pricetype.equals("3")) {
								// kmlist is read as band bounds, moneylist as one base amount per
								// band, and numlist as a multiplier per rider count starting from
								// one rider at index 0.
								String kmlists = taxi.get("kmlist");
								String[] kmlist = kmlists.split(",");
								float[] kmlistDouble = Utils
										.stringToFloat(kmlist);

								String moneylists = taxi.get("moneylist");
								String[] moneylist = moneylists.split(",");
								float[] moneylistDouble = Utils
										.stringToFloat(moneylist);

								String numlists = taxi.get("numlist");
								String[] numlist = numlists.split(",");
								float[] numlistDouble = Utils
										.stringToFloat(numlist);

								float distance = orderSpecialCarBean
										.getDistance();
								// This break leaves the for-each over taxis, not the switch, so
								// the tag stays null from the clear above and no estimate text is
								// shown.
								if (valueOfNum > 5) {
									MyToast.makeText(getActivity(), "预定不能大于5人！",
											Toast.LENGTH_LONG).show();
									break;
								}

								if (distance <= kmlistDouble[kmlistDouble.length - 1]) {
									// Finds the band where kmlist[i] < distance <= kmlist[i+1].
									// With bounds 0,10,20, base amounts 5,8, price 2, distance 15
									// and two riders with numlist[1] = 1.8, this gives (8 +
									// 15*2)*1.8 = 68.4. Because distance is at most the last
									// bound, the first test fails at the last index, so
									// kmlist[i+1] is never read past the end. A distance at or
									// below the first bound matches no band, and result stays 0.
									for (int i = 0; i < kmlistDouble.length; i++) {
										if (distance > kmlistDouble[i]
												&& distance <= kmlistDouble[i + 1]) {
											result = (moneylistDouble[i] + distance
													* price)
													* numlistDouble[valueOfNum - 1];
											break;
										}
									}
								} else {
									// Rounds the limit to two decimals for the message, so 30.456
									// becomes 30.46.
									float endMoney = Math.round(kmlistDouble[kmlistDouble.length - 1] * 100) / 100.0f;
									MyToast.makeText(
											getActivity(),
											"预定不能大于" + endMoney + "公里",
											Toast.LENGTH_LONG).show();
									break;
								}
							}
							
							// Rounds to cents: 12.3456 becomes 1234.56, rounds to 1235 and ends as
							// 12.35.
							result = Math.round(result * 100) / 100.0f;

							String reckonMessage = new StringBuilder("预计价格")
									.append(result)
									.append("元。仅做预付金额，实际金额以实际计价为准。")
									.toString();
							// The estimate is stored as a Float. OrderTicketTask posts its string
							// form as money, and its onPostExecute parses it back as total_price.
							reckonMessageTextView.setTag(result);
							reckonMessageTextView.setText(reckonMessage);
						} else {
							MyToast.makeText(getActivity(), "请输入坐车人数",
									Toast.LENGTH_LONG).show();
						}
					} catch (NumberFormatException e) {
						new AlertDialog.Builder(getActivity()).setTitle("提示")
								.setMessage("请输入数字")
								.setPositiveButton("确定", null).show();
						e.printStackTrace();
					}
				}
			}

			break;
		case R.id.order_car:
			// Runs the estimate synchronously first, so the tag is set (or cleared when it fails)
			// before the order task reads it.
			reckonMoneyBtn.performClick();

			// The task reads the tag set by that click, and its doInBackground rebuilds the same
			// rider count from the field.
			OrderTicketTask netTask = new OrderTicketTask(getActivity());
			netTask.execute(getResources().getString(R.string.IfPostTaxiReserve));
			break;

		default:
			break;
		}

	}

	/**
	 * @return whether the night rate applies at the current time
	 */
	private boolean getEveningDiscount() {
		boolean isEveningDiscount = false;
		
		// Both bounds use today's date from Utils.getDate, and each is compared with the current
		// date-time string through Utils.compareTime.
		String datesString = Utils.getDate();
		String nowDateAndTime = Utils.getDateAndTime();
		String beginTime = new StringBuilder().append(datesString)
				.append(" 23:00:00").toString();
		int belongCalendar1 = Utils.compareTime(beginTime, nowDateAndTime);

		String endTime = new StringBuilder().append(datesString)
				.append(" 5:00:00").toString();
		int belongCalendar2 = Utils.compareTime(nowDateAndTime, endTime);

		// Returns true unless now is before 23:00 and not before 5:00.
		if (!((belongCalendar1 > 0) && (belongCalendar2 >= 0))) {
			isEveningDiscount = true;
		}
		return isEveningDiscount;
	}

	/**
	 * The tag, not the image, is what the estimate and the order read as the carpool state.
	 */
	private void setOffSelectCarpplingImageView() {
		selectCarpoolingImageView.setImageResource(R.drawable.select_bg_false);
		selectCarpoolingImageView.setTag("off");
	}

	private void setOnSelectCarpplingImageView() {
		selectCarpoolingImageView.setImageResource(R.drawable.select_bg_true);
		selectCarpoolingImageView.setTag("on");
	}

	/**
	 * Callers highlight the chosen button after this call. Once taxis is loaded, carpool ends on
	 * for pricetypes 2 and 3 and off for every other pricetype, so changing the type always
	 * discards a manual carpool choice.
	 */
	private void initBtn() {
		setOffSelectCarpplingImageView();

		economyCarBtn.setBackgroundResource(R.drawable.select_cat_btn_false);
		luxuryCarBtn.setBackgroundResource(R.drawable.select_cat_btn_false);
		sixSeatBusBtn.setBackgroundResource(R.drawable.select_cat_btn_false);
		commercialCarBtn.setBackgroundResource(R.drawable.select_cat_btn_false);

		economyCarBtn.setTextColor(Color.BLACK);
		luxuryCarBtn.setTextColor(Color.BLACK);
		sixSeatBusBtn.setTextColor(Color.BLACK);
		commercialCarBtn.setTextColor(Color.BLACK);

		// Before the car types load only the buttons change.
		if (taxis == null) {
			return;
		}
		String pricetype = taxis.get(selectedWitchButton.ordinal()).get(
				"pricetype");
		if (pricetype.equals("2") || pricetype.equals("3")) {
			setOnSelectCarpplingImageView();
		}
	}

	/**
	 * Fetches the car-type list with a GET carrying the stored appkey, then fills taxis and the
	 * four button labels.
	 */
	class TaxiTask extends BaseAnsyTask {

		public TaxiTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			super.doInBackground(params);
			String result = null;
			Map<String, String> testUtil = new HashMap<String, String>();
			// appkey comes from the private "ticket_info" preferences, and an absent key is sent
			// as an empty string.
			SharedPreferences mySharedPreferences = getActivity()
					.getSharedPreferences("ticket_info", Activity.MODE_PRIVATE);
			String appkey = mySharedPreferences.getString("appkey", "");
			testUtil.put("appkey", appkey);
			result = NetWork.getDataFromNetwork(TransWay.GET, params[0],
					testUtil, null);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null response leaves taxis null without any message.
			if (result != null) {
				ObjectMapper objectMapper = new ObjectMapper();
				try {
					Map<String, Object> map = objectMapper.readValue(result,
							Map.class);
					// The list must hold at least four entries, in button order, because indexes
					// 0-3 map to the four buttons and the enum ordinals. If parsing fails, taxis
					// stays null, a toast says so and the estimate does nothing.
					taxis = (List<Map<String, String>>) map.get(FIELD);
					// Labels come from each entry's "name", replacing the text the layout gave the
					// buttons.
					economyCarBtn.setText(taxis.get(0).get("name"));
					luxuryCarBtn.setText(taxis.get(1).get("name"));
					sixSeatBusBtn.setText(taxis.get(2).get("name"));
					commercialCarBtn.setText(taxis.get(3).get("name"));
				} catch (JsonParseException e) {
					e.printStackTrace();
					MyToast.makeText(getActivity(), R.string.request_fail, Toast.LENGTH_LONG).show();
				} catch (JsonMappingException e) {
					e.printStackTrace();
					MyToast.makeText(getActivity(), R.string.request_fail, Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					e.printStackTrace();
					MyToast.makeText(getActivity(), R.string.request_fail, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	// 提交出租的订单
	class OrderTicketTask extends BaseAnsyTask {

		public OrderTicketTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			super.doInBackground(params);
			String result = null;
			Map<String, String> params1 = new HashMap<String, String>();
			// An empty login short-circuits to Config.ASYNC_RESULT_LOGIN, which onPostExecute
			// turns into the login screen. A logged-in user whose taxis is still null gets a null
			// result, and nothing happens.
			if (Utils.getLogin(context).equals("")) {
				result = Config.ASYNC_RESULT_LOGIN;
			} else {
				SharedPreferences mySharedPreferences = getActivity()
						.getSharedPreferences("ticket_info",
								Activity.MODE_PRIVATE);
				String uid = mySharedPreferences.getString("uid", "");
				String appkey = mySharedPreferences.getString("appkey", "");

				params1.put("uid", uid);

				if (taxis != null) {
					String flagString = "type";
					String selectType = taxis.get(selectedWitchButton.ordinal())
							.get(flagString);
					params1.put(flagString, selectType);

					// share is 2 for carpool off and 1 for on. It stays 0 only if the tag is
					// neither string.
					int share = 0;
					if (selectCarpoolingImageView.getTag().equals("off")) {
						// 表示拼车状态为关闭状态
						share = 2;
					} else if (selectCarpoolingImageView.getTag().equals("on")) {
						// 表示拼车为开启状态
						share = 1;
					}
					params1.put("share", new StringBuilder().append(share).toString());

					String num = peopleNumberEditText.getText().toString();

					if (num.equals("")) {
						num = "1";
					}

					try {
						int valueOfNum = Integer.valueOf(num);
						if (valueOfNum == 0) {
							valueOfNum = 1;
						}

						// A negative count skips the post, and result stays null.
						if (valueOfNum > 0) {
							flagString = "num";
							params1.put(flagString,
									new StringBuilder().append(valueOfNum).toString());

							flagString = "start";
							params1.put(flagString,
									orderSpecialCarBean.getStartName());

							flagString = "flng";
							params1.put(flagString,
									new StringBuilder().append(orderSpecialCarBean.getStartLng()).toString());

							flagString = "flat";
							params1.put(flagString,
									new StringBuilder().append(orderSpecialCarBean.getStartLat()).toString());

							flagString = "stop";
							params1.put(flagString,
									orderSpecialCarBean.getTargetName());

							flagString = "slng";
							params1.put(flagString,
									new StringBuilder().append(orderSpecialCarBean.getTargetLng()).toString());

							flagString = "slat";
							params1.put(flagString,
									new StringBuilder().append(orderSpecialCarBean.getTargetLat()).toString());

							flagString = "money";
							// Without an estimate (one that broke out early) nothing is posted.
							if (reckonMessageTextView.getTag() == null) {
								return null;
							}
							params1.put(flagString, reckonMessageTextView
									.getTag().toString());

							flagString = "distance";
							params1.put(flagString,
									new StringBuilder().append(
											orderSpecialCarBean.getDistance()).toString());

							flagString = "time";
							// The trip time is posted in whole minutes, truncated, so 5430 seconds
							// becomes 90.
							int seconds = Integer.valueOf(orderSpecialCarBean.getTime());
							int mins = seconds / 60;
							params1.put(flagString,
									new StringBuilder().append(mins).toString());

							params1.put("appkey", appkey);
							result = NetWork.getDataFromNetwork(TransWay.POST,
									params[0], params1, null);
						} else {
							MyToast.makeText(getActivity(), "请输入坐车人数",
									Toast.LENGTH_LONG).show();
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
						// A dialog can only be shown on the UI thread.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(getActivity()).setTitle("提示")
										.setMessage("请输入数字")
										.setPositiveButton("确定", null).show();
							}
						});
					}
				}
			}

			// A null result means nothing was posted, and onPostExecute ignores it.
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				if (result.equals(Config.ASYNC_RESULT_LOGIN)) {
					goMyLandActivity(getActivity());
				} else {
					try {
						// A bare integer is a status code: 0 means the submission failed and -1
						// means a key error. Any other integer shows nothing.
						int resultInt = Integer.valueOf(result);
						if (resultInt == 0) {
							new AlertDialog.Builder(getActivity()).setTitle("提示")
									.setMessage("提交失败")
									.setPositiveButton("确定", null).show();
						}
						else if(resultInt==-1){
							new AlertDialog.Builder(getActivity()).setTitle("提示")
							.setMessage("密钥错误")
							.setPositiveButton("确定", null).show();
						}
					} catch (NumberFormatException e) {
						try {
							// A non-integer reply is read as JSON. Its "reserve" field goes to
							// PayFragment along with the estimate as total_price and the
							// special-car payment type. A reply that is not such JSON shows the
							// failure dialog instead.
							JSONObject jsonObject = new JSONObject(result);
							Intent intent = new Intent(getActivity(), PayFragment.class);
							Bundle bundle = new Bundle();
							float total_price = Float
									.valueOf(reckonMessageTextView.getTag()
											.toString());
							bundle.putFloat("total_price", total_price);
							bundle.putInt("payment_type",
									Utils.SPECIAL_CAR_PAYMENT_TYPE);
							bundle.putString("reserve",
									jsonObject.getString("reserve"));
							intent.putExtras(bundle);
							startActivity(intent);
						} catch (JSONException e1) {
							e1.printStackTrace();
							new AlertDialog.Builder(getActivity()).setTitle("提示")
									.setMessage("提交失败")
									.setPositiveButton("确定", null).show();
						}
						e.printStackTrace();
					}
				}
			}
		}
	}

}
