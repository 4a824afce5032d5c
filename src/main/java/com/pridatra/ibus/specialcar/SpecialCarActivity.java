/*
 * Lets the user pick a start and end place, plans a driving route between them on a Baidu map,
 * saves that route to a local SQLite table and opens an ordering screen with it. Location fixes
 * keep cityName and init_Latlng current and start reverse geocoding, which fills init_Pos.
 * Place-picker results arrive in onActivityResult, set the start or end fields and call
 * searchLine. A successful route result draws the overlay, fills orderSpecialCarBean, inserts a
 * row and enables the go button, which passes the bean on. The go button is enabled only after a
 * successful route and is disabled again on each new pick.
 */
package com.pridatra.ibus.specialcar;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;
import com.pridatra.ibus.database.DatabaseManager;
import com.pridatra.ibus.entity.OrderSpecialCarBean;
import com.pridatra.ibus.view.MyToast;

public class SpecialCarActivity extends BaseActivity implements
		BaiduMap.OnMapClickListener, OnGetRoutePlanResultListener, View.OnClickListener {

	MapView mMapView;
	BaiduMap mBaidumap;
	EditText endPlaceEt;
	EditText startPlaceEt;
	/**
	 * Route searches started in searchLine report back to this activity's onGetDrivingRouteResult.
	 */
	RoutePlanSearch mSearch = null; // 搜索模块，也可去掉地图模块独立使用
	/**
	 * Holds the first line of the last successful driving search; initAndsaveData reads distance,
	 * duration and endpoints from it.
	 */
	RouteLine route = null;
	Button go_position;
	/**
	 * Request codes passed to startActivityForResult and told apart in onActivityResult.
	 */
	public static final int BEGIN_STEP = 1;
	public static final int END_STEP = 2;

	private MyLocationConfiguration.LocationMode mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;

	/**
	 * 初始位置（就是定位的位置 ）
	 */
	private LatLng init_Latlng;
	/**
	 * Address text from reverse geocoding of the latest fix; it stays null until a result succeeds
	 * and stands in wherever a field reads "我的位置".
	 */
	private String init_Pos = null;
	private String cityName;// 城市名称
	/**
	 * A non-null name means that side has been chosen; onActivityResult and the go button both
	 * check it.
	 */
	private String startName = null;
	private String startAddress;
	private String endAddress;
	private String endName = null;
	/**
	 * Exact coordinates from the picker; while null, searchLine searches that side by city and
	 * typed name instead.
	 */
	private LatLng startLalg;
	private LatLng endLalg;

	public MyLocationListenner myListener;
	LocationClient mLocClient;
	private GeoCoder geoCoderSearch = null;
	/**
	 * Only the first fix recenters the map; later fixes just move the location marker, so the
	 * user's panning is not undone.
	 */
	boolean isFirstLoc = true;// 是否首次定位
	boolean isGetLine = false;
	OverlayManager routeOverlay = null;
	/**
	 * One bean reused for the whole screen; each successful route overwrites its fields before the
	 * go button sends it.
	 */
	OrderSpecialCarBean orderSpecialCarBean = new OrderSpecialCarBean();
	OnGetGeoCoderResultListener onGetGeoCoderResultListener = new OnGetGeoCoderResultListener() {
		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			// 获取反向地理编码结果
			if (result == null
					|| result.error != SearchResult.ERRORNO.NO_ERROR) {
				// On failure init_Pos keeps its previous value, which may still be null.
				MyToast.makeText(getActivity(), "抱歉，未能找到结果", Toast.LENGTH_LONG)
						.show();
			} else {
				String address = result.getAddress();
				init_Pos = address;
			}
		}

		@Override
		public void onGetGeoCodeResult(GeoCodeResult arg0) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView so the SDK is set up before the layout containing the MapView
		// is inflated.
		SDKInitializer.initialize(getActivity().getApplicationContext());

		setContentView(R.layout.special_car_item);
		setMyTitle("市内专车");

		findViewById(R.id.go_position).setOnClickListener(this);
		findViewById(R.id.start_position).setOnClickListener(this);
		findViewById(R.id.end_position).setOnClickListener(this);
		findViewById(R.id.my_start_position).setOnClickListener(this);
		findViewById(R.id.my_end_position).setOnClickListener(this);
		startPlaceEt = (EditText) findViewById(R.id.my_start_position);
		endPlaceEt = (EditText) findViewById(R.id.my_end_position);
		go_position = (Button) findViewById(R.id.go_position);
		// Stays disabled until onGetDrivingRouteResult gets a route.
		go_position.setEnabled(false);
		mMapView = (MapView) findViewById(R.id.bmapView);
		// Focus on either field opens the picker as a click does in onClick; cityName may still be
		// null if no fix has arrived yet.
		startPlaceEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Intent intent = new Intent(getActivity(),
							SelectPlaceActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("flag", "start");
					bundle.putString("city", cityName);
					intent.putExtras(bundle);
					startActivityForResult(intent, BEGIN_STEP);
				}
			}
		});
		endPlaceEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Intent intent = new Intent(getActivity(),
							SelectPlaceActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("flag", "end");
					bundle.putString("city", cityName);
					intent.putExtras(bundle);
					startActivityForResult(intent, END_STEP);
				}
			}
		});

		// The zoomTo animation is followed at once by setMapStatus, which sets both the fixed
		// center and zoom 14.
		mBaidumap = mMapView.getMap();
		// 缩放地图
		MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(14);
		mBaidumap.animateMapStatus(u);
		mBaidumap.setOnMapClickListener(this);

		// Both search objects exist before mLocClient.start(), so the first fix finds
		// geoCoderSearch non-null and its reverse geocode has a listener.
		mSearch = RoutePlanSearch.newInstance();
		mSearch.setOnGetRoutePlanResultListener(this);
		geoCoderSearch = GeoCoder.newInstance();
		geoCoderSearch.setOnGetGeoCodeResultListener(onGetGeoCoderResultListener);
		// 设置中心点坐标
		LatLng cenpt = new LatLng(31.816679, 119.980603);
		// 定义地图状态
		MapStatus mMapStatus = new MapStatus.Builder().target(cenpt).zoom(14)
				.build();
		// 定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);
		// 改变地图状态
		mBaidumap.setMapStatus(mMapStatusUpdate);
		// 定位所需代码
		// 定位初始化
		myListener = new MyLocationListenner();
		// Shows the location layer in NORMAL mode with direction enabled and the default marker
		// icon.
		mBaidumap.setMyLocationConfigeration(new MyLocationConfiguration(
				mCurrentMode, true, null));
		mBaidumap.setMyLocationEnabled(true);
		mLocClient = new LocationClient(getActivity().getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		// bd09ll matches the map's coordinate system, so fixes can be drawn and routed without
		// conversion.
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Asks for a fix about every 1000 ms; each fix sends another reverse geocode request.
		option.setScanSpan(1000);
		option.setAddrType("all");// 加上后可获取详细地址信息
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bundle budl = null;
		if (data != null)
			budl = data.getExtras();
		switch (requestCode) {
		case BEGIN_STEP:// 起点
			if (budl != null) {
				go_position.setEnabled(false);
				startName = budl.getString("name");
				startAddress = budl.getString("address");
				double la = Double.valueOf(budl.getString("la"));
				double lg = Double.valueOf(budl.getString("lg"));
				startLalg = new LatLng(la, lg);
				startPlaceEt.setText(startName);
				// Searching waits until the other side is chosen or the start reads "我的位置":
				// picking the start first does nothing, and picking the end afterwards finds
				// startName set and searches.
				if (endName != null
						|| startPlaceEt.getText().toString().equals("我的位置")) {
					searchLine();// 搜索
				}
			}
			break;
		case END_STEP:
			if (budl != null) {
				go_position.setEnabled(false);
				endName = budl.getString("name");
				endAddress = budl.getString("address");
				double la = Double.valueOf(budl.getString("la"));
				double lg = Double.valueOf(budl.getString("lg"));
				endLalg = new LatLng(la, lg);
				endPlaceEt.setText(endName);
				if (startName != null
						|| startPlaceEt.getText().toString().equals("我的位置")) {
					searchLine();// 搜索
				}
			}
			break;
		}

	}

	@Override
	public void onClick(View v) {
		// A fresh intent and bundle are built for every click, so extras never carry over between
		// picks.
		Intent intent = new Intent(getActivity(), SelectPlaceActivity.class);
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.start_position:
		case R.id.my_start_position:
			bundle.putString("flag", "start");
			bundle.putString("city", cityName);
			intent.putExtras(bundle);
			startActivityForResult(intent, BEGIN_STEP);
			break;
		case R.id.end_position:
		case R.id.my_end_position:
			bundle.putString("flag", "end");
			bundle.putString("city", cityName);
			intent.putExtras(bundle);
			startActivityForResult(intent, END_STEP);
			break;
		case R.id.go_position:
			// Both names must be set; combined with the disabled button this sends only a bean
			// filled by a successful route.
			if (startName != null && endName != null)
				orderSpecialCar(orderSpecialCarBean);
			break;
		default:
			break;
		}
	}

	@Override
	public void onGetDrivingRouteResult(DrivingRouteResult result) {

		if (result != null) {
			result.getSuggestAddrInfo();
		}
		// Any result other than NO_ERROR shows the toast; searchLine has already cleared the old
		// overlay and the go button stays disabled.
		if (result == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR
				|| result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
			MyToast.makeText(getActivity(), "抱歉，未找到路线!", Toast.LENGTH_LONG)
					.show();
		}

		if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
			// Only the first of the returned route lines is used, both here and for the overlay.
			route = result.getRouteLines().get(0);
			DrivingRouteOverlay overlay = new MyDrivingRouteOverlay(mBaidumap);
			routeOverlay = overlay;
			// Marker clicks on the map are handled by this overlay.
			mBaidumap.setOnMarkerClickListener(overlay);
			overlay.setData(result.getRouteLines().get(0));
			overlay.addToMap();
			overlay.zoomToSpan();
			// Must follow the assignment of route above, since initAndsaveData reads it.
			initAndsaveData();
			go_position.setEnabled(true);
		}
	}

	@Override
	public void onGetTransitRouteResult(TransitRouteResult arg0) {
	}

	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult arg0) {
	}

	@Override
	public void onMapClick(LatLng arg0) {
	}

	@Override
	public boolean onMapPoiClick(MapPoi arg0) {
		return false;
	}

	private class MyDrivingRouteOverlay extends DrivingRouteOverlay {
		public MyDrivingRouteOverlay(BaiduMap baiduMap) {
			super(baiduMap);
		}
	}

	/**
	 * 定位SDK监听函数
	 */

	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// map view 销毁后不在处理新接收的位置
			if (location == null || mMapView == null) {
				return;
			}
			double latitude = location.getLatitude();// 定位到的纬度
			double longitude = location.getLongitude();// 定位到的经度
			// Refreshed on every fix and read by the picker intents and searchLine.
			cityName = location.getCity();
			/**
			 * 地图上添加一个当前的位置点
			 */
			init_Latlng = new LatLng(latitude, longitude);
			ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption()
					.location(init_Latlng);
			if (geoCoderSearch != null)
				// 获取反向地理编码结果
				geoCoderSearch.reverseGeoCode(reverseGeoCodeOption);
			// Direction is fixed at 100 rather than taken from the fix; accuracy uses the fix
			// radius.
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					.direction(100)
					.latitude(latitude).longitude(longitude).build();

			mBaidumap.setMyLocationData(locData);
			if (isFirstLoc) {
				isFirstLoc = false;
				LatLng ll = new LatLng(latitude, longitude);

				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaidumap.animateMapStatus(u);
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * 开始规划路线
	 */

	private void searchLine() {
		// Removes the previous route overlay and markers before the new search draws its own.
		mBaidumap.clear();
		PlanNode stNode;
		PlanNode enNode;
		if (cityName == null) {
			// Used when no fix has supplied a city yet.
			cityName = "常州";
		}
		/* 设置起点，终点，城市名称，其中用户真实位置是最新的数据！ */
		// 当起点为用户真实位置时
		if (startPlaceEt.getText().toString().equals("我的位置")) {
			// When both fields read "我的位置" no search runs, so the go button stays disabled.
			if (endPlaceEt.getText().toString().equals("我的位置"))
				return;
			// The current-location side always takes the latest fix and geocoded address,
			// replacing older picker values.
			startName = "我的位置";
			startAddress = init_Pos;
			startLalg = init_Latlng;
			// The other side uses coordinates when the picker gave them, otherwise a city-and-name
			// search on the field text.
			stNode = PlanNode.withLocation(init_Latlng);
			// 当终点不是精确位置时
			if (endLalg == null)
				enNode = PlanNode.withCityNameAndPlaceName(cityName,
						endPlaceEt.getText().toString());
			else
				enNode = PlanNode.withLocation(endLalg);
		}// 当终点为用户真实位置时
		else if (endPlaceEt.getText().toString().equals("我的位置")) {
			enNode = PlanNode.withLocation(init_Latlng);
			endName = "我的位置";
			endAddress = init_Pos;
			endLalg = init_Latlng;
			if (startLalg == null)
				stNode = PlanNode.withCityNameAndPlaceName(cityName, startPlaceEt
						.getText().toString());
			else
				stNode = PlanNode.withLocation(startLalg);
		}// 当起点与终点都不为真实位置
		else if (startLalg == null && endLalg == null) {
			stNode = PlanNode.withCityNameAndPlaceName(cityName, startPlaceEt
					.getText().toString());
			enNode = PlanNode.withCityNameAndPlaceName(cityName, endPlaceEt
					.getText().toString());
		} else {// 不在以上的三种情况，均使用精确位置
			// Otherwise both ends are searched by coordinates.
			stNode = PlanNode.withLocation(startLalg);
			enNode = PlanNode.withLocation(endLalg);
		}

		mSearch.drivingSearch(new DrivingRoutePlanOption().from(stNode).to(
				enNode));

	}

	/**
	 * 初始化数据
	 */
	private void initAndsaveData() {
		// Integer division gives whole kilometres: 12,345 m becomes 12 and anything under 1000 m
		// becomes 0. Duration is kept in seconds.
		int distance = route.getDistance() / 1000;
		int seconds = route.getDuration();
		// Endpoints come from the planned route, not from the picker, so name-based searches still
		// store coordinates.
		LatLng beginLatLng = route.getStarting().getLocation();// 取得起点坐标
		String beginTitle = startPlaceEt.getText().toString();
		// "我的位置" is replaced by init_Pos, which may be null if geocoding has not succeeded yet.
		if (beginTitle.equals("我的位置"))
			beginTitle = init_Pos;
		LatLng targetLatLng = route.getTerminal().getLocation();// 取得终点坐标
		String targetTitle = endPlaceEt.getText().toString();// 取得终点名称
		if (targetTitle.equals("我的位置"))
			targetTitle = init_Pos;
		// The bean receives the titles before the null-to-empty replacement below, so it may hold
		// null names while the row holds "".
		orderSpecialCarBean.setDistance(distance);
		orderSpecialCarBean.setStartLat(beginLatLng.latitude);
		orderSpecialCarBean.setStartLng(beginLatLng.longitude);
		orderSpecialCarBean.setStartName(beginTitle);
		orderSpecialCarBean.setTargetLat(targetLatLng.latitude);
		orderSpecialCarBean.setTargetLng(targetLatLng.longitude);
		orderSpecialCarBean.setTargetName(targetTitle);
		orderSpecialCarBean.setTime(seconds + "");
		// Every successful route inserts a new row into special_car_line; "id" is the column used
		// if the values were empty.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ContentValues contentValues = new ContentValues();
		if (beginTitle == null)
			beginTitle = "";
		contentValues.put("startName", beginTitle);
		contentValues.put("startLng", beginLatLng.longitude);
		contentValues.put("startLat", beginLatLng.latitude);
		if (targetTitle == null)
			targetTitle = "";
		contentValues.put("targetName", targetTitle);
		contentValues.put("targetLng", targetLatLng.longitude);
		contentValues.put("targetLat", targetLatLng.latitude);
		contentValues.put("distance", distance);
		contentValues.put("time", seconds);
		// The fallback to titles writes the fields themselves, so later saves keep these values
		// until the picker replaces them.
		if (startAddress == null)
			startAddress = beginTitle;
		if (endAddress == null)
			endAddress = targetTitle;
		contentValues.put("saddress", startAddress);
		contentValues.put("eaddress", endAddress);
		db.insert("special_car_line", "id", contentValues);

	}

	@Override
	protected void onDestroy() {
		// 退出时销毁定位
		mLocClient.stop();
		mSearch.destroy();
		mMapView.onDestroy();
		geoCoderSearch.destroy();
		geoCoderSearch = null;
		super.onDestroy();
	}

	/**
	 * 开始订专车
	 */
	private void orderSpecialCar(OrderSpecialCarBean orderSpecialCarBean) {
		Bundle bundle = new Bundle();
		// The bean travels serialized under "orderBean" to OrderSpecialCarFragment, started here
		// through an Intent like an activity.
		bundle.putSerializable("orderBean", orderSpecialCarBean);
		Intent intent = new Intent(getApplicationContext(),
				OrderSpecialCarFragment.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
