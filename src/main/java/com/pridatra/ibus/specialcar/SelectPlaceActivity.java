/*
 * Lets the user pick a start or end place and returns it to the calling screen. onCreate reads the
 * "flag" and "city" extras, fills the list with saved history from TicketData, and sets up the map
 * and POI search. A search tap sends a city POI query, and poiListener refills the same data_list
 * with the results. An item tap reads either history keys or search keys, depending on isMapData.
 * It returns name, address and coordinates with result code 1 for "start" or 2 otherwise, then
 * finishes.
 */
package com.pridatra.ibus.specialcar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;
import com.pridatra.ibus.tools.TicketData;
import com.pridatra.ibus.view.MyToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectPlaceActivity extends BaseActivity implements View.OnClickListener{

	ListView listView = null;

	/**
	 * Backs both the history rows and the search rows. The click listener indexes this list, so it
	 * must hold whatever the current adapter shows.
	 */
	List<Map<String, String>> data_list;
	EditText my_position;
	private String cityName;
	private String startName,adress;
	private LatLng startLatlng;
	MapView mMapView;
	BaiduMap mBaidumap;
	RoutePlanSearch mSearch = null; // 搜索模块
	PoiSearch mPoiSearch;
	private String flag;
	private MyLocationConfiguration.LocationMode mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
	/**
	 * True while data_list holds search rows (keys pointName, pointAds, lat, lng). False while it
	 * holds history rows with start or end keys.
	 */
	private boolean isMapData=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extras may be absent. Then cityName is set to its default at search time, but flag stays
		// null and every flag.equals call depends on it.
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			flag = bundle.getString("flag");	
			cityName = bundle.getString("city");
		}
		setContentView(R.layout.fragment_select_startads);
		setMyTitle("市内专车");
		
		my_position = (EditText) findViewById(R.id.myinput_start_position);//输入框
		findViewById(R.id.input_start_position).setOnClickListener(this);//搜索
		
		listView = (ListView) findViewById(R.id.history_bus_list);// 历史 搜索ListView
		// Runs after my_position and listView are looked up, since it sets the hint and the
		// adapter on them.
		getHistoryLineData();//获取历史数据
		setListViewOnItemClickListener();
		
		//地图相关初始化
		mMapView=(MapView) findViewById(R.id.bmapView);
		mBaidumap=mMapView.getMap();
		mSearch = RoutePlanSearch.newInstance();//搜索功能
		
		MyLocationConfiguration configuration = new MyLocationConfiguration(
				mCurrentMode,true,null);//定位图标
		mBaidumap.setMyLocationConfigeration(configuration);//定位图标
		mBaidumap.setMyLocationEnabled(true);//定位图标
		
		mPoiSearch = PoiSearch.newInstance();//创建POI检索实例
		mPoiSearch.setOnGetPoiSearchResultListener(poiListener);//设置poi检索监听者
	}

	/**
	 * 显示历史 点过的地点
	 **/

	private void getHistoryLineData(){
		// Only "start" picks start history and the hint. Any other flag value falls to end
		// history, and the hint keeps its layout default.
		if (flag.equals("start")) {
			my_position.setHint("出发的地址");
			TicketData historyLineData = new TicketData();
			data_list = historyLineData.getStartHistoryList();

		} else{
			
			TicketData historyLineData = new TicketData();
			data_list = historyLineData.getEndHistoryList();
		}
		(findViewById(R.id.history_list)).setVisibility(View.VISIBLE);
		(findViewById(R.id.map_show)).setVisibility(View.GONE);
		listView.setAdapter(buildListAdapter(data_list));
	}

	private SimpleAdapter buildListAdapter(List<Map<String, String>> data) {
		SimpleAdapter adapter;
		// The flag picks which history column, "startshow" or "endshow", is bound into the
		// position_name text view of each row.
		if (flag.equals("start")) {
			 adapter = new SimpleAdapter(getActivity(), data,R.layout.show_position, new String[] { "startshow" },
					new int[] { R.id.position_name });
		} else {
			 adapter = new SimpleAdapter(getActivity(), data,R.layout.show_position, new String[] { "endshow" },
					new int[] { R.id.position_name });
		}
		return adapter;
	}
	
	//百度地图结果显示
	private SimpleAdapter MapListAdapter(List<Map<String, String>> data) {
		// Search rows show the combined name-and-address text that checkPosition puts under
		// "address".
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), data,R.layout.show_position, new String[] { "address" },
					new int[] { R.id.position_name });
		return adapter;
	}

	private void setListViewOnItemClickListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position maps straight into data_list, because every adapter here is built
				// on that same list.
				Map<String, String> carItem = data_list.get(position);
				if(isMapData){
					startName = carItem.get("pointName");
					// Coordinates were stored as strings in checkPosition and are parsed back
					// here, for example "31.5" becomes 31.5.
					startLatlng = new LatLng(Double.parseDouble(carItem.get("lat")),Double.parseDouble(carItem.get("lng")));
					adress = carItem.get("pointAds");
				}else{
					if (flag.equals("start")) {
						startName = carItem.get("startName");
						startLatlng = new LatLng(Double.parseDouble(carItem.get("startLat")),Double.parseDouble(carItem.get("startlng")));
						adress = carItem.get("startads");
					} else {
						startName = carItem.get("endName");
						startLatlng = new LatLng(Double.parseDouble(carItem.get("endLat")),Double.parseDouble(carItem.get("endlng")));
						adress = carItem.get("endads");
					}
				}
				//传递 地点 名字，经纬度
				Intent data = new Intent();
				data.putExtra("name", startName);
				data.putExtra("address", adress);
				// Coordinates go back as decimal strings built by concatenating the double with an
				// empty string.
				data.putExtra("la", startLatlng.latitude+"");
				data.putExtra("lg", startLatlng.longitude+"");

				// The caller tells start and end picks apart by the result code, 1 or 2.
				if (flag.equals("start")) {
					SelectPlaceActivity.this.setResult(1, data);
				} else {
					SelectPlaceActivity.this.setResult(2, data);
				}
				// Clears the mode before finishing, so no search state carries over.
				isMapData=false;
				SelectPlaceActivity.this.finish();
			}
		});
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.input_start_position:
			String keyword = my_position.getText().toString();
			// The default city is written into cityName, so later searches in this screen reuse
			// it.
			if(cityName==null){
				cityName = "常州";
			}
			// Empty input sends nothing. Otherwise it asks for page 0 with up to 20 POIs, and
			// results arrive later in poiListener.
			if(keyword != null && !keyword.isEmpty()){
				mPoiSearch.searchInCity((new PoiCitySearchOption())
						.city(cityName)
						.keyword(keyword)
						.pageCapacity(20)
						.pageNum(0));//提交检索请求
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * poi检索监听者
	 */
	OnGetPoiSearchResultListener poiListener = new OnGetPoiSearchResultListener() {  
        @Override  
        public void onGetPoiResult(PoiResult result) {  
            // A not-found result only shows a toast and leaves the current list as it is. Other
            // error codes still reach the POI list check below.
            if (result.error.equals( SearchResult.ERRORNO.RESULT_NOT_FOUND)) {
                MyToast.makeText(getActivity(), "抱歉，未找到输入的地址!",Toast.LENGTH_LONG).show();
                return;  
            }else{
            	if (result.getAllPoi()!=null) {
            		String str = "请选择地址:";
            		List<PoiInfo> list_start = result.getAllPoi();
            		checkPosition(list_start, str);
				}else{
					MyToast.makeText(getActivity(), "抱歉，未找到输入的地址!",
							Toast.LENGTH_LONG).show();
				}
            }
        }  
  
        @Override  
        public void onGetPoiDetailResult(PoiDetailResult result) {  
        }
    };
    
    /*
    *   搜索相关
    */
   
   private void checkPosition(List<PoiInfo> list, String str) {
   		// Clears the list in place and refills it, so the history rows disappear from this screen
   		// once a search returns.
   		data_list.clear();
	   	for (int i = 0; i < list.size(); i++) {
			Map<String, String> carMap = new HashMap<String, String>();
			//放数据源的内容
			String address = list.get(i).name+"\n"+"地址:"+list.get(i).address;
			double lat = Double.valueOf(list.get(i).location.latitude);
			double lng = Double.valueOf(list.get(i).location.longitude);
			String startName = list.get(i).name;
			String pointAds = list.get(i).address;
			//在map中插入信息
			carMap.put("address", address);
			carMap.put("pointName", startName);
			carMap.put("pointAds", pointAds);
			carMap.put("lat", lat+"");
			carMap.put("lng", lng+"");
			//添加到data_list
			data_list.add(carMap);
		}
	   	// Set before the adapter swap, so the next tap reads the point keys just written.
	   	isMapData = true;
	   	listView.setAdapter(MapListAdapter(data_list));
	}
    
	//百度地图 
	@Override
	protected void onDestroy() {
		// Releases both search instances and the map view before the base class teardown.
		mSearch.destroy();//销毁搜索
		mMapView.onDestroy();//销毁地图
		mPoiSearch.destroy();
		super.onDestroy();
	}
		
}
