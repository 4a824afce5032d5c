package com.pridatra.ibus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.pridatra.ibus.database.DatabaseManager;
import com.pridatra.ibus.database.EventSQLiteHelper;
import com.pridatra.ibus.entity.CityArrayInfos;
import com.pridatra.ibus.entity.CityItem;
import com.pridatra.ibus.jpush.DisplayHistoryJpushMsg;
import com.pridatra.ibus.messages.MessageParameter;
import com.pridatra.ibus.my.MyTicketFragment;
import com.pridatra.ibus.network.TransWay;
import com.pridatra.ibus.specialcar.SpecialCarActivity;
import com.pridatra.ibus.temp.SelectCityActivity;
import com.pridatra.ibus.temp.SpecialLineDirectActivity;
import com.pridatra.ibus.tools.NetWorkProcess;
import com.pridatra.ibus.tools.URLFactory;
import com.pridatra.ibus.view.MyToast;
import com.pridatra.ibus.view.webview.WebViewActivity;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;

@SuppressLint({ "InflateParams", "ShowToast", "NewApi", "HandlerLeak" })
public class FragmentHomePage extends BaseActivity implements View.OnClickListener, NetWorkProcess.ProcessNetWorkData {
	private SharedPreferences mMySharedPreferences;
	private MyLocationListenner myListener = new MyLocationListenner();
	private TextView mLocationCityTv;
	private ImageView imageView;
	private ImageView warnMsgMv;
	private String mNewCity = "";
	private AlertDialog mShowCityDialog = null;
	private LocationClient locationClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_home_page);
		setMyTitleGone();
		switchLinearLayou(0);
		// "ticket_info" is the single preferences file behind appkey, uid, phonenum and the city
		// keys.
		mMySharedPreferences = getActivity().getSharedPreferences(
				"ticket_info", Activity.MODE_PRIVATE);
		findViewById(R.id.driving_round_btn).setOnClickListener(this);
		findViewById(R.id.city_travel_btn).setOnClickListener(this);
		findViewById(R.id.show_ticket_btn).setOnClickListener(this);
		findViewById(R.id.msg_mv).setOnClickListener(this);
		mLocationCityTv = (TextView) findViewById(R.id.location_city_tv);
		imageView = (ImageView) findViewById(R.id.image_view);

		imageView.setOnClickListener(this);

		warnMsgMv = (ImageView) findViewById(R.id.warn_msg_mv);
		refreshWarnImg();

		laodAdPic();

		initDatabase();
		initCity();
	}

	private void initCity() {
		locationClient = new LocationClient(this);
		locationClient.registerLocationListener(myListener);
		setLocationOption(locationClient);
		locationClient.start();
	}

	private void setLocationOption(LocationClient client) {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		// Asks for a new fix every 1000 ms, so onReceiveLocation keeps firing after the first
		// result.
		option.setScanSpan(1000);
		option.setAddrType("all");
		client.setLocOption(option);
	}

	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			String cityName = location.getCity();
			// 定位未得到城市时等待下一次回调
			if (cityName == null) {
				return;
			}
			SharedPreferences mySharedPreferences = getSharedPreferences(
					"ticket_info", Activity.MODE_PRIVATE);
			// Falls back to "上海" when no city has been stored yet; closeShowCityDialog and
			// onResume use the same default.
			String currCity = mySharedPreferences.getString("curr_city", "上海");
			boolean isShowCityHintBaidumap = mySharedPreferences.getBoolean(
					"is_show_city_hint_baidumap", true);
			if (isShowCityHintBaidumap) {
				// Accepts the located name with or without a trailing "市", so a stored "上海"
				// matches a located "上海市" and no dialog is shown.
				if (!currCity.equals(cityName)
						&& !new StringBuilder(String.valueOf(currCity)).append(
								"市").toString().equals(cityName)) {
					createChangeCityDialog(currCity, cityName);
				}
				// Cleared after the first callback that carries a city, whether or not the dialog
				// appeared. With the one-second scan span, the prompt would otherwise come back
				// every second.
				mMySharedPreferences
						.edit()
						.putBoolean("is_show_city_hint_baidumap", false)
						.commit();
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	private void laodAdPic() {
		HttpUtils http = new HttpUtils();
		RequestParams requestParams = new RequestParams();
		String appkey = mMySharedPreferences.getString("appkey", "");
		requestParams.addBodyParameter("appkey", appkey);
		// A GET to the same URL within 10000 ms (10 s) may be served from the HTTP cache.
		http.configCurrentHttpCacheExpiry(10000L);
		http.send(HttpRequest.HttpMethod.GET, new StringBuilder(getResources()
				.getString(R.string.IfGetAD)).append("?").append("appkey=")
				.append(appkey).toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						System.out.println(responseInfo.result);
						ObjectMapper objectMapper = new ObjectMapper();
						try {
							Map<String, Map<String, String>> strMap = objectMapper
									.readValue(responseInfo.result, Map.class);
							// The expected body is {"ad":{"img":...,"url":...}}.
							Map<String, String> adMap = strMap.get("ad");
							BitmapUtils bitmapUtils = new BitmapUtils(
									getActivity());
							bitmapUtils.display(imageView, adMap.get("img"));
							// The tag carries the ad link. The image_view click opens a page only
							// once the tag is set.
							imageView.setTag(adMap.get("url"));
						} catch (JsonParseException e) {
							e.printStackTrace();
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						System.out.println(msg);
					}
				});
	}

	private void refreshWarnImg() {
		HttpUtils http = new HttpUtils();
		RequestParams requestParams = new RequestParams();
		String appkey = mMySharedPreferences.getString("appkey", "");
		String uid = mMySharedPreferences.getString("uid", "");
		// Without both appkey and uid, no request is sent and the warning icon keeps its layout
		// visibility.
		if (appkey.equals("") || uid.equals(""))
			return;
		requestParams.addQueryStringParameter("appkey", appkey);
		requestParams.addQueryStringParameter("uid", uid);

		http.send(HttpRequest.HttpMethod.GET, getResources().getString(
				R.string.IfGetPushCount), requestParams,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// "0" and "-1" are bare status replies, not JSON, so they go to
						// popWarnToast instead of the parser.
						if (!responseInfo.result.equals("0")
								&& !responseInfo.result.equals("-1")) {
							ObjectMapper objectMapper = new ObjectMapper();
							try {
								Map<String, Map<String, String>> strMap = objectMapper
										.readValue(responseInfo.result,
												Map.class);
								// The expected body is {"push":{"pcount":"N"}}; the icon is shown
								// only when N is above zero.
								Map<String, String> pushMap = strMap
										.get("push");
								int msgsNum = Integer.valueOf(pushMap
										.get("pcount")).intValue();
								// 0 is View.VISIBLE. This code only ever shows the icon and never
								// hides it again.
								if (msgsNum > 0)
									warnMsgMv.setVisibility(View.VISIBLE);
							} catch (JsonParseException e) {
								e.printStackTrace();
							} catch (JsonMappingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							popWarnToast(getActivity(), responseInfo.result);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		SharedPreferences mySharedPreferences = getActivity()
				.getSharedPreferences("ticket_info", Activity.MODE_PRIVATE);
		switch (v.getId()) {
		case R.id.msg_mv:
			boolean isLogined = isLogined();
			if (isLogined) {
				intent = new Intent(getApplicationContext(),
						DisplayHistoryJpushMsg.class);
			} else {
				goMyLandActivity(getActivity());
				intent = null;
			}
			break;
		case R.id.driving_round_btn:
			intent = new Intent(getApplicationContext(),
					SpecialLineDirectActivity.class);
			break;
		case R.id.city_travel_btn:
			intent = new Intent(getApplicationContext(),
					SpecialCarActivity.class);
			break;
		case R.id.show_ticket_btn:
			intent = new Intent(getApplicationContext(),
					MyTicketFragment.class);
			break;
		case R.id.image_view:
			String appkey = mySharedPreferences.getString("appkey", "");
			String uid = mySharedPreferences.getString("uid", "");
			String phonenumString = mySharedPreferences.getString("phonenum",
					"");
			// All three of phonenum, appkey and uid must be stored; otherwise the login screen
			// opens.
			if (phonenumString.equals("") || appkey.equals("")
					|| uid.equals("")) {
				goMyLandActivity(getActivity());
				intent = null;
			} else if (imageView.getTag() != null) {
				// 广告链接加载成功后才可打开
				intent = new Intent(getApplicationContext(),
						WebViewActivity.class);
				// A tag T gives T?appkey=K&uid=U&uph=P.
				intent.putExtra("webViewPath", new StringBuilder(
						imageView.getTag().toString()).append("?")
						.append("appkey=").append(appkey).append("&")
						.append("uid=").append(uid).append("&").append("uph=")
						.append(phonenumString).toString());
			}
			break;
		// This button and change_city_btn sit in the change-city dialog, which sends its clicks
		// here.
		case R.id.curr_city_btn:
			closeShowCityDialog();
			intent = null;
			break;
		case R.id.change_city_btn:
			NetWorkProcess netWorkProcess = new NetWorkProcess();
			MessageParameter msgParameter = new MessageParameter();
			// 10027 must match the cases in prepareURL and parseResponseData.
			msgParameter.msgType = URLFactory.GET_CITY_INFO_TYPE;
			msgParameter.cls = CityArrayInfos.class;
			msgParameter.processNetWorkData = this;
			msgParameter.transWay = TransWay.GET;
			netWorkProcess.processThread(getActivity(), msgParameter);
			intent = null;
			break;
		case R.id.location_city_ll:
			intent = new Intent(getApplicationContext(), SelectCityActivity.class);
			break;
		}
		if (intent != null)
			startActivity(intent);
	}

	private void closeShowCityDialog() {
		// Both the dismiss and the label refresh happen only while the dialog is on screen.
		if (mShowCityDialog != null && mShowCityDialog.isShowing()) {
			mShowCityDialog.dismiss();
			mLocationCityTv.setText(mMySharedPreferences.getString("curr_city",
					"上海"));
		}
	}

	private void initDatabase() {
		EventSQLiteHelper eql = new EventSQLiteHelper(getActivity());
		// initializeInstance must run before getInstance; the database stays open until onDestroy.
		DatabaseManager.initializeInstance(eql);
		DatabaseManager.getInstance().openDatabase();
	}

	@Override
	protected void onDestroy() {
		// Closes the database that onCreate opened, before the activity is torn down.
		DatabaseManager.getInstance().closeDatabase();
		locationClient.stop();// 退出时停止定位
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		mLocationCityTv.setText(mMySharedPreferences.getString("curr_city",
				"上海"));
		MobclickAgent.onResume(this);
		AnalyticsConfig.enableEncrypt(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void createChangeCityDialog(String olderCity, String locationCity) {
		// Kept until the city list arrives, then compared against each entry in parseResponseData.
		this.mNewCity = locationCity;
		View layout =  LayoutInflater.from(this)  
                .inflate(R.layout.change_city_dialog,  
                        null); 
		Button currCityBtn = (Button) layout.findViewById(R.id.curr_city_btn);
		Button changeCityBtn = (Button) layout.findViewById(R.id.change_city_btn);
		currCityBtn.setText("留在"+olderCity);
		changeCityBtn.setText("切换到"+locationCity);
		currCityBtn.setOnClickListener(this);
		changeCityBtn.setOnClickListener(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		mShowCityDialog = builder.create();
		mShowCityDialog.show();
	}
	
	/**
	 * 处理网络任务后返回的数据
	 * 
	 * @param mp
	 *            任务参数
	 */
	@Override
	public void parseResponseData(MessageParameter mp) throws JSONException {
		// Non-JSON replies are processed even when messageInfo is null.
		if (mp.messageInfo != null || !mp.isJsonType) {
			switch (mp.msgType) {
			case URLFactory.GET_CITY_INFO_TYPE: // 获取城市
				CityArrayInfos cityArrayInfos = (CityArrayInfos) mp.messageInfo;
				List<CityItem> cItems = cityArrayInfos.getCtylist();
				for (CityItem cityItem : cItems) {
					String cityName = cityItem.getCity();
					// A located "杭州市" matches a list entry "杭州". The list's own name, without the
					// suffix, is what gets stored.
					if (this.mNewCity.equals(cityName)
							|| this.mNewCity.equals(new StringBuilder(String.valueOf(cityName)).append("市").toString())) {
						mMySharedPreferences.edit()
								.putString("curr_city_id", cityItem.getId())
								.putString("curr_city", cityName).commit();
						// Runs after the commit because it refreshes the city label from the
						// stored "curr_city".
						closeShowCityDialog();
						return;
					}
				}
				// When no entry matches, the dialog stays open and nothing is stored.
				MyToast.makeText(this, R.string.city_no_open_service_hint,
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	}

	/**
	 * 处理网络任务时构造URL
	 * 
	 * @param msgparameter
	 *            任务参数
	 * @param params
	 * @return 接口名
	 */
	@Override
	public String prepareURL(MessageParameter msgparameter,
			Map<String, String> params) throws JSONException {
		String url = "";
		SharedPreferences mySharedPreferences = getActivity()
				.getSharedPreferences("ticket_info", Activity.MODE_PRIVATE);
		String appkey = mySharedPreferences.getString("appkey", "APP_KEY_PLACEHOLDER");
		String uid = mySharedPreferences.getString("uid", "");
		// Every request sends appkey and uid, whatever its msgType.
		params.put("appkey", appkey);
		params.put("uid", uid);
		switch (msgparameter.msgType) {
		case URLFactory.GET_CITY_INFO_TYPE: // 获取城市
			// Returns only the interface name; NetWorkProcess builds the request from it and from
			// params.
			url = "IfGetCity";
			break;
		}
		return url;
	}
}
