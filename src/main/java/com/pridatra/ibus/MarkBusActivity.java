/*
 * Shows where the vehicle for a reserved order is on a map and refreshes it every 30 seconds.
 * onCreate sets up the map at a fixed centre and zoom, then posts RefreshRunnable to the handler.
 * Each run clears the map, starts a RequestLocationTask for the order number from the launch
 * intent, and reposts itself. The task either redirects to login or parses the reply, recentres
 * the map and adds one marker for the vehicle. onDestroy removes the pending run before the map
 * view is destroyed.
 */
package com.pridatra.ibus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.pridatra.ibus.line.BaseAnsyTask;
import com.pridatra.ibus.network.NetWork;
import com.pridatra.ibus.network.TransWay;
import com.pridatra.ibus.tools.Utils;
import com.pridatra.ibus.view.MyToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * 标记预约车辆位置
 */
public class MarkBusActivity extends BaseActivity {

	MapView mMapView;
	BaiduMap mBaiduMap;

	// 返回数据中的域
	private static final String FIELD = "bus";

	/**
	 * One handler makes the first post, every repost and the removal in onDestroy, so
	 * removeCallbacks there finds the pending run.
	 */
	private Handler handler = new Handler();

	// 此子类的主要功能是周期更新车辆的位置
	RefreshRunnable refreshRunnable = new RefreshRunnable();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 先初始化在绑定代码，这里要特别注意。
		SDKInitializer.initialize(getActivity()
				.getApplicationContext());
		setContentView(R.layout.activity_mark_bus);
		setMyTitle(getResources().getString(R.string.car_location));
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		// 初始化中心点
		MapStatusUpdate update = MapStatusUpdateFactory.zoomTo(14f);
		mBaiduMap.animateMapStatus(update);
		LatLng cenpt = new LatLng(31.816679, 119.980603);
		MapStatus mMapStatus = new MapStatus.Builder().target(cenpt).zoom(14)
				.build();
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);
		mBaiduMap.setMapStatus(mMapStatusUpdate);
		// 启动周期请求
		handler.post(refreshRunnable);
	}

	@Override
	protected void onDestroy() {
		// Removing the callback first stops further reposts, so no new refresh is scheduled once
		// the map view is destroyed.
		handler.removeCallbacks(refreshRunnable);
		mMapView.onDestroy();// 销毁地图
		super.onDestroy();
	}

	class RefreshRunnable implements Runnable {

		@Override
		public void run() {
			// 发起请求前，先清除原有的位置点
			if (mBaiduMap != null) {
				// Clearing before each request keeps at most the latest marker on screen; a failed
				// reply leaves the map empty until the next run.
				mBaiduMap.clear();
			}
			// 开始定位
			RequestLocationTask requestLocationTask = new RequestLocationTask(
					getActivity());
			// The task is started and the runnable reposts itself 30000 ms later whether or not
			// the reply has arrived.
			requestLocationTask.execute(getResources().getString(
					R.string.IfGetReserveBusLocation));
			// 30秒更新一次
			handler.postDelayed(this, 30000);
		}

	}

	/**
	 * 请求定位
	 */
	class RequestLocationTask extends BaseAnsyTask {

		public RequestLocationTask(Context context) {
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
			// 判断是否登录
			if (Utils.getLogin(context).equals("")) {
				result = Config.ASYNC_RESULT_LOGIN;
			} else {

				SharedPreferences sharedPreferences = getActivity()
						.getSharedPreferences("ticket_info",
								getActivity().MODE_PRIVATE); // 创建一个私有的共享参数
				String appkey = sharedPreferences.getString("appkey", "");

				NetWork netWork = new NetWork();

				Map<String, String> map = new HashMap<String, String>();

				map.put("appkey", appkey);
				// The order number comes from the launch intent's "orderNumber" extra and is sent
				// to the server as "rid".
				String orderNumber = getIntent().getExtras().getString(
						"orderNumber");
				map.put("rid", orderNumber);

				result = netWork.getDataFromNetwork(TransWay.GET, params[0],
						map, null);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result does nothing, so the map simply stays cleared.
			if (result != null) {
				if (result.equals(Config.ASYNC_RESULT_LOGIN)) {
					goMyLandActivity(getActivity());
				} else {
					ObjectMapper objectMapper = new ObjectMapper();
					try {
						Map<String, Map<String, String>> maps = objectMapper
								.readValue(result, Map.class);
						// 提取返回的数据
						Map<String, String> orderCarMsg = maps.get(FIELD);
						String lng = orderCarMsg.get("lng");
						String lat = orderCarMsg.get("lat");
						String busnumber = orderCarMsg.get("busnumber");
						// The type picks the icon: 1 big bus, 2 small bus, 3 car; any other value
						// leaves id at 0 when passed to Utils.markCar.
						int type = Integer.valueOf(orderCarMsg.get("type"));
						// 显示定位的位置
						// 定义Maker坐标点
						LatLng ll = new LatLng(Double.valueOf(lat),
								Double.valueOf(lng));
						MapStatusUpdate update = MapStatusUpdateFactory
								.newLatLng(ll);
						mBaiduMap.animateMapStatus(update);
						View textEntryView = null;
						// 构建Marker图标
						BitmapDescriptor bd;
						int zIndex = 5;
						int id = 0;
						if (type == 1) {
							id = R.drawable.big_bus;
						} else if (type == 2) {
							id = R.drawable.small_bus;
						} else if (type == 3) {
							id = R.drawable.car;
						}
						// Utils.markCar builds a view from the bus number and icon, and that view
						// is turned into the marker bitmap.
						textEntryView = Utils.markCar(getActivity(), busnumber,
								id);
						bd = BitmapDescriptorFactory.fromView(textEntryView);
						// 构建MarkerOption，用于在地图上添加Marker
						OverlayOptions option = new MarkerOptions().position(ll)
								.icon(bd).zIndex(zIndex);
						// 在地图上添加Marker，并显示
						Marker marker = (Marker) mBaiduMap.addOverlay(option);

					} catch (JsonParseException e) {
						e.printStackTrace();
						MyToast.makeText(context, R.string.request_fail, Toast.LENGTH_LONG).show();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
						MyToast.makeText(context, R.string.request_fail, Toast.LENGTH_LONG).show();
					} catch (NullPointerException | NumberFormatException e) {// 回复中缺少车辆或其类型,如尚未派车
						e.printStackTrace();
					}

				}

			}
		}
	}
}
