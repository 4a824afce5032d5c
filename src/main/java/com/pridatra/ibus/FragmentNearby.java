/*
 * Shows a map of nearby vehicles around the user's position and opens a booking screen for the
 * vehicle that is tapped. onCreate sets up the map, a location client that reports about once per
 * second, and a marker click handler. The first location fix starts a Refresh loop on the
 * main-thread handler; every 30 seconds it clears the map and runs a NetTask. NetTask fetches the
 * vehicle list for those coordinates in the background, then draws a marker for each vehicle of
 * type 1, 2 or 3, storing its type, line id and line name in the marker for the click handler.
 * onDestroy sets mMapView to null, and the location listener and pending tasks check for that
 * before touching the map.
 */
package com.pridatra.ibus;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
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
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.pridatra.ibus.entity.OrderBean;
import com.pridatra.ibus.line.SelectStationSBus;
import com.pridatra.ibus.network.NetWork;
import com.pridatra.ibus.network.TransWay;
import com.pridatra.ibus.specialcar.SpecialCarActivity;
import com.pridatra.ibus.temp.SpecialLineDirectActivity;
import com.pridatra.ibus.tools.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class FragmentNearby extends BaseActivity {
	private BaiduMap mBaiduMap = null;
	private MapView mMapView = null;
	private MyLocationConfiguration.LocationMode mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
	private Handler handler = new Handler();
	LocationClient mLocClient;
	public MyLocationListenner myListener;
	/**
	 * Cleared on the first fix and never set back, so only one Refresh loop is started and the
	 * camera jumps to the user only once.
	 */
	boolean isFirstLoc = true;// 是否首次定位
	/**
	 * Camera move to the latest fix, replaced on every location callback; it stays null until the
	 * first fix arrives.
	 */
	MapStatusUpdate againInit;
	Button initMapBtn;
	Refresh refresh = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKInitializer.initialize(getActivity().getApplicationContext());
		setContentView(R.layout.select_bbus_map_fragment);
		setMyTitle("");
		switchLinearLayou(1);
		mMapView = (MapView) findViewById(R.id.mymapView);
		initMapBtn = (Button) findViewById(R.id.initMapBtn);
		initMapBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Before any fix has arrived, the recenter button does nothing.
				if (againInit != null && mBaiduMap != null)
					mBaiduMap.animateMapStatus(againInit);
			}
		});
		mBaiduMap = mMapView.getMap();
		MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(14);
		mBaiduMap.animateMapStatus(u);
		// Fixed starting centre at zoom 14, shown until the first fix animates the camera to the
		// user.
		LatLng cenpt = new LatLng(31.816679, 119.980603);
		MapStatus mMapStatus = new MapStatus.Builder().target(cenpt).zoom(14).build();
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
		mBaiduMap.setMapStatus(mMapStatusUpdate);
		myListener = new MyLocationListenner();
		mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode, true, null));
		mBaiduMap.setMyLocationEnabled(true);
		mLocClient = new LocationClient(getActivity().getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Asks for a fix every 1000 ms; each fix moves the location dot and replaces againInit.
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();
		
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			/**
			 * 地图 Marker 覆盖物点击事件监听函数 
			 * @param marker 被点击的 marker 
			 */
			public boolean onMarkerClick(Marker marker) {
				OrderBean orderBean = new OrderBean();
		    	// Markers from makeMarker always carry this bundle with all three keys, though a
		    	// value can be null if the server omitted it.
		    	Bundle bundle = marker.getExtraInfo();
		    	String type = bundle.getString("type");
		    	String lineid = bundle.getString("lineid");
		    	String linename = bundle.getString("linename");
		    	
		    	Bundle bundleArgument = new Bundle();
		    	orderBean.setType(type);
		    	orderBean.setLid(lineid);
		    	orderBean.setLineName(linename);
		    	// The type picks the screen: "1" opens SpecialLineDirectActivity with a bundle
		    	// that holds nothing, "2" and "3" pass the OrderBean under "sbus", and any other
		    	// type opens nothing.
		    	if(type.equals("1"))
		    	{
		    		Intent intent = new Intent(getApplicationContext(), SpecialLineDirectActivity.class);
					intent.putExtras(bundleArgument);
					startActivity(intent);
		    	}
		    	else if(type.equals("2"))
		    	{
		    		bundleArgument.putSerializable("sbus", orderBean);
		    		Intent intent = new Intent(getApplicationContext(), SelectStationSBus.class);
					intent.putExtras(bundleArgument);
					startActivity(intent);
		    	}
		    	else if(type.equals("3"))
		    	{
		    		bundleArgument.putSerializable("sbus", orderBean);
		    		Intent intent = new Intent(getApplicationContext(), SpecialCarActivity.class);
					intent.putExtras(bundleArgument);
					startActivity(intent);
		    	}
				// Returning true marks the click as handled by this listener.
				return true;
			}
		});
	}

	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// map view 销毁后不在处理新接收的位置
			if (location == null || mMapView == null)
				return;
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 方向信息，顺时针 0-360
					.direction(100).latitude(latitude).longitude(longitude).build();
			mBaiduMap.setMyLocationData(locData);
			againInit = MapStatusUpdateFactory.newLatLng(new LatLng(latitude, longitude));
			if (isFirstLoc) {
				isFirstLoc = false;
				LatLng ll = new LatLng(latitude, longitude);
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				if(mBaiduMap != null)
					mBaiduMap.animateMapStatus(u);
				// Refresh keeps the coordinates of this first fix, so every later poll asks about
				// this spot even after the user moves.
				refresh = new Refresh(latitude, longitude);
				handler.post(refresh);
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	class Refresh implements Runnable {
		double latitude;
		double longitude;

		public Refresh(double la, double lo) {
			this.latitude = la;
			this.longitude = lo;
		}

		public void run() {
			if (mBaiduMap != null)
				mBaiduMap.clear();
			NetTask task = new NetTask(getActivity());
			// The order of the arguments matters: doInBackground reads index 0 as the request URL,
			// 1 as latitude and 2 as longitude.
			task.execute(new String[] { getResources().getString(R.string.IfGetAllBusLocation),
					latitude + "", longitude + "" });
			// Reschedules itself, so the loop runs until onDestroy removes this callback.
			handler.postDelayed(this, 30000);
		}
	}

	class NetTask extends AsyncTask<String, Integer, String> {
		Activity context;

		public NetTask(Activity context) {
			super();
			this.context = context;
		}

		protected void onPreExecute() {

			super.onPreExecute();

		}

		protected void onPostExecute(String result) {
			// map view 销毁后不再添加车辆
			if (mMapView == null)
				return;
			ObjectMapper objectMapper = new ObjectMapper();
			try {
				Map<String, List<Map<String, String>>> map = objectMapper.readValue(result,
						Map.class);
				// Expects a JSON object whose "bus" key holds a list of string maps; a reply
				// without that key draws nothing.
				List<Map<String, String>> list = map.get("bus");
				// 回复中没有车辆列表时不画车辆
				if (list == null)
					return;
				// Z-index starts at 5 and rises only for drawn vehicles; for types 1, 4, 2 the
				// markers get 5 and 6, and the type-4 entry is skipped.
				int index = 5;
				for (Map<String, String> maptemp : list) {
					String type = maptemp.get("type");
					if (type.equals("1")) {// 大巴
						makeMarker(maptemp, type, R.drawable.big_bus, index);
						index++;
					} else if (type.equals("2")) {
						makeMarker(maptemp, type, R.drawable.small_bus, index);
						index++;
					} else if (type.equals("3")) {
						makeMarker(maptemp, type, R.drawable.car, index);
						index++;
					}
				}

				System.out.println(list);
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		private void makeMarker(Map<String, String> maptemp, String type, int layoutBgId, int index) {
			// lat and lng must be numeric strings; a missing or malformed one throws here and
			// stops the loop for the rest of the list.
			double lat = Double.valueOf(maptemp.get("lat"));
			double lng = Double.valueOf(maptemp.get("lng"));
			String busnumber = maptemp.get("busnumber");
			LatLng point = new LatLng(lat, lng);
			// The view returned for this bus number and the type's drawable is turned into a
			// bitmap and used as the marker icon.
			View viewCache = Utils.markCar(getActivity(), busnumber, layoutBgId);
			BitmapDescriptorFactory bdf = new BitmapDescriptorFactory();
			BitmapDescriptor bd = bdf.fromView(viewCache);
			MarkerOptions oo = new MarkerOptions().position(point).icon(bd).zIndex(index);
			Bundle bundle = new Bundle();
			bundle.putString("type", type);
			bundle.putString("lineid", maptemp.get("lineid"));
			bundle.putString("linename", maptemp.get("linename"));
			// The click handler in onCreate reads these three keys back to choose and fill the
			// next screen.
			oo.extraInfo(bundle);
			Marker marker = (Marker) mBaiduMap.addOverlay(oo);
		}

		@Override
		protected String doInBackground(String... params) {
			// Reads the stored appkey, or an empty string if none has been saved.
			SharedPreferences share = context.getSharedPreferences("ticket_info",
					Activity.MODE_PRIVATE);
			String key = share.getString("appkey", "");
			NetWork network = new NetWork();
			Map<String, String> hashmap = new HashMap<String, String>();
			hashmap.put("lat", params[1]);
			hashmap.put("lng", params[2]);
			hashmap.put("appkey", key);
			// Sends a GET request with lat, lng and appkey; its result is handed to onPostExecute
			// on the UI thread.
			String result = network.getDataFromNetwork(TransWay.GET, params[0], hashmap, null);
			return result;
		}

	}

	/**
	 * 重写此方法时，调用父类方法回收
	 */
	@Override
	public void onDestroy() {
		// 退出时销毁定位
		mLocClient.stop();
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		// 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
		mMapView.onDestroy();
		// The null value is the signal that the location listener and NetTask check before
		// drawing.
		mMapView = null;
		// Stops the 30-second polling so no new requests are made after the screen closes.
		handler.removeCallbacks(refresh);
		super.onDestroy();
	}

	/**
	 * 重写此方法时，调用父类方法实现暂停
	 */
	@Override
	public void onPause() {
		// 在activity执行onPause时执行mMapView.onPause()，实现地图生命周期管理
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		// Location updates are restarted here and the location layer is turned back on each time
		// the screen resumes.
		mLocClient.start();// 定位SDK
		// 在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
		mMapView.onResume();
		mBaiduMap.setMyLocationEnabled(true);
		super.onResume();
	}

}
