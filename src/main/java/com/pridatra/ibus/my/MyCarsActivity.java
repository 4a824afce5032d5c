/*
 * Shows the user's cars as markers on a Baidu map and refreshes their positions every 30 seconds.
 * onCreate initialises the Baidu SDK before the layout with the MapView is inflated, sets the zoom
 * and a default centre, then posts RefreshRunnable. Each run clears the overlays, starts a NetTask
 * that fetches locations in the background, and reschedules itself. The task then parses
 * "carlocation" and adds one marker per car, centring on the first. onPause cancels pending runs
 * and onResume queues exactly one.
 */
package com.pridatra.ibus.my;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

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
import com.baidu.mapapi.model.LatLng;
import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;
import com.pridatra.ibus.network.NetWork;
import com.pridatra.ibus.network.TransWay;
import com.pridatra.ibus.tools.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**我的车辆
 */
public class MyCarsActivity extends BaseActivity {

	ImageView btnImageView;
	private BaiduMap mBaiduMap = null;
	private MapView mMapView = null;
	/**
	 * Created while the activity is built on the main thread, so posted runnables and their map
	 * changes run there.
	 */
	private Handler handler=new Handler();
	RefreshRunnable refreshRunnable=new RefreshRunnable();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SDKInitializer.initialize(getActivity().getApplicationContext());
				
		setContentView(R.layout.activity_my_cars);
		setMyTitle(R.string.my_cars);
		
		mMapView = (MapView) findViewById(R.id.mymapView);
		mBaiduMap = mMapView.getMap();
		
		changeRightIcon(getResources().getDrawable(R.drawable.my_cars_setting));
		btnImageView=getmSetting();
		btnImageView.setVisibility(View.VISIBLE);
		btnImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getApplicationContext(), MyCarSettingActivity.class);
				startActivity(intent);
				
			}
		});

		//将百度地图缩放等级设为14
		MapStatusUpdate zoomUpdate = MapStatusUpdateFactory.zoomTo(14);
		mBaiduMap.animateMapStatus(zoomUpdate);
		
		// 默认的地图中心坐标
		double lat = 31.816679;
		double lng = 119.980603;
		setCenpt(lat, lng);
		
		// onResume removes this pending post and queues its own, so only one refresh cycle runs.
		handler.post(refreshRunnable);
		
	}

	/**
	 * Builds a status with the given target at zoom 14 and applies it at once, without animation.
	 */
	private void setCenpt(double lat, double lng) {
		LatLng cenpt = new LatLng(lat, lng);
		MapStatus mMapStatus = new MapStatus.Builder().target(cenpt)
				.zoom(14).build();
		
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);
		mBaiduMap.setMapStatus(mMapStatusUpdate);// 改变地图状态
	}
	
	@Override
	public void onDestroy() {
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		mMapView.onPause();
		// Stops the 30 s cycle while hidden; a NetTask already running can still finish and add
		// markers.
		handler.removeCallbacks(refreshRunnable);
		super.onPause();
	}

	@Override
	public void onResume() {
		mMapView.onResume();
		mBaiduMap.setMyLocationEnabled(true);
		// 避免刷新任务被重复排队
		handler.removeCallbacks(refreshRunnable);
		handler.post(refreshRunnable);
		super.onResume();
	}
	
	class NetTask extends AsyncTask<String, Integer, String> {
		
	    /**
	     * Kept only to reach the "ticket_info" preferences in doInBackground.
	     */
	    Activity context = null;
	    public NetTask(Activity context){
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			ObjectMapper objectMapper=new ObjectMapper();
			// Z index starts at 5 and rises per car, so later cars draw above earlier ones; three
			// cars get 5, 6 and 7.
			int zIndex = 5;
			try {
				Map map=objectMapper.readValue(result, Map.class);
				List<Map<String,String>> buses=(List<Map<String, String>>) map.get("carlocation");
				// True only for the first entry, so each refresh recentres on the first car in the
				// reply.
				boolean isFirst=true;
				for(Map<String, String> map2:buses){
					makeMarker(map2, R.drawable.car,zIndex,isFirst);
					isFirst=false;
					zIndex++;
				}
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}
		
		/**
		 * 添加一条标注
		 * @param map2 标注的数据
		 * @param icon 标注的图标资源
		 * @param zIndex 标注的Z轴
		 * @param isFirst  是否是第一次显示
		 */
		private void makeMarker(Map<String, String> map2, int icon,
				int zIndex,boolean isFirst) {
			// Coordinates arrive as strings; a missing or non-numeric value throws
			// NumberFormatException.
			double latitude=Double.valueOf(map2.get("lat"));
			double longitude=Double.valueOf(map2.get("lng"));
			String carnumber=map2.get("carnumber");
			    if (isFirst) {
                    	setCenpt(latitude, longitude);
				}
				
				
                // Utils.markCar builds a View from the number and icon, which fromView below turns
                // into the marker bitmap.
                View view=Utils.markCar(getActivity(),carnumber,icon);
			    // 定义Marker坐标点
			    LatLng latLng = new LatLng(latitude, longitude);
			    new BitmapDescriptorFactory();
			    // 构建Marker图标
				BitmapDescriptor bd = BitmapDescriptorFactory
						.fromView(view);
				// 构建MarkerOption，用于在地图上添加Marker

				MarkerOptions markerOptions=new MarkerOptions().position(latLng).icon(bd).zIndex(zIndex);
				
				// 在地图上添加Marker，并显示
				Marker marker = (Marker) mBaiduMap.addOverlay(markerOptions);
			}
		
		/**
		 * Runs off the main thread; params[0] is the request URL. Unlike the settings screen,
		 * empty credentials are still sent, and the raw body goes to onPostExecute.
		 */
		@Override
		protected String doInBackground(String... params) {
			// 获取网络数据
			SharedPreferences mySharedPreferences= context.getSharedPreferences("ticket_info",
					Activity.MODE_PRIVATE);
			String appkey=mySharedPreferences.getString("appkey", "");
			String uid=mySharedPreferences.getString("uid", "");
			NetWork netWork = new NetWork();
			Map<String,String> map=new HashMap<String, String>();
			map.put("appkey", appkey);
			map.put("uid", uid);
			String result = NetWork.getDataFromNetwork(TransWay.GET,
					params[0], map, null);
			return result;
		}
	}
	
	/** 定时刷新车辆定位信息
	 */
	class RefreshRunnable implements Runnable{

		@Override
		public void run() {
			// Removes the previous markers so each refresh does not stack duplicates over old
			// positions.
			if (mBaiduMap!=null) {
				mBaiduMap.clear();
				
			}
			NetTask requestLocationTask = new NetTask(MyCarsActivity.this
					.getActivity());
			requestLocationTask.execute(getResources().getString(R.string.IfGetMyCarLocation));
			
			// The next run is due 30000 ms after this one starts, whether or not its response has
			// arrived.
			handler.postDelayed(this, 30000);
		}
		
	}

}
