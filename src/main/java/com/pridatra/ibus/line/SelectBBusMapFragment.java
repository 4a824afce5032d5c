/*
 * Shows a map centred on the device's position, with markers for buses fetched from the server
 * once. onCreate sets up the map, the two direction tabs and a location client that reports a fix
 * every second. The first fix recentres the map and starts NetTask with that latitude and
 * longitude. NetTask parses the reply and adds one marker per bus of type "1" or "2", storing the
 * line data in the marker. Tapping a marker opens the big-bus or small-bus flow, passing the
 * direction chosen on the tabs. onDestroy cancels a running fetch and stops location before the
 * map is destroyed.
 */
package com.pridatra.ibus.line;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;
import com.pridatra.ibus.entity.OrderBean;
import com.pridatra.ibus.network.NetWork;
import com.pridatra.ibus.network.TransWay;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class SelectBBusMapFragment extends BaseActivity implements View.OnClickListener {
    // 定位相关
    LocationClient mLocClient; // 定位监听
    public MyLocationListenner myListener; // 定位监听

    private BaiduMap mBaiduMap = null;
    private MapView mMapView = null;
    private MyLocationConfiguration.LocationMode mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL; // 定位的类型
    /**
     * Only the first fix recentres the map and starts the bus fetch; later fixes just move the
     * location dot.
     */
    boolean isFirstLoc = true; // 是否是第一次定位

    /**
     * Read when a marker is tapped, so the tab chosen before the tap decides the direction passed
     * on.
     */
    int initWay = Destination.CityToDrivingSchool;
    ImageView btnImageView;

    Button city2SchoolBtn = null; // 城区到校
    Button school2CityBtn = null;// 校到城区
    /**
     * Stays null until the first fix arrives, which is why onDestroy checks it.
     */
    NetTask netTask = null; // 车辆位置请求

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Baidu map SDK has to be initialised before the layout containing the MapView is
        // inflated.
        SDKInitializer.initialize(getActivity().getApplicationContext());
        setContentView(R.layout.select_bbus_map_fragment);
        setMyTitle(getResources().getString(R.string.lines));
        btnImageView = getmSetting();
        btnImageView.setVisibility(View.VISIBLE);
        changeRightIcon(getResources().getDrawable(R.drawable.map_imageview));
        // The right-hand title icon opens the bus station screen.
        btnImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), FragmentBBusStation.class);
                startActivity(intent);
            }
        });

        // 地图初始化
        mMapView = (MapView) findViewById(R.id.mymapView);
        mBaiduMap = mMapView.getMap();
        // Start at zoom 14; the first fix later changes only the centre, so this zoom is kept.
        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(14.0f);
        mBaiduMap.animateMapStatus(u);
        city2SchoolBtn = (Button) findViewById(R.id.city_to_school_btn);
        city2SchoolBtn.setOnClickListener(this);
        school2CityBtn = (Button) findViewById(R.id.school_to_city_btn);
        school2CityBtn.setOnClickListener(this);

        // 注册定位监听
        myListener = new MyLocationListenner();
        // 设置定位图标
        mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode, true, null));
        // The location layer must be enabled for setMyLocationData to draw the dot.
        mBaiduMap.setMyLocationEnabled(true);

        // 定位初始化
        mLocClient = new LocationClient(getActivity().getApplicationContext());
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); // 打开gps
        // bd09ll matches the map's coordinate system, so fixes can be placed without conversion.
        option.setCoorType("bd09ll"); // 设置坐标类型
        // A 1000 ms span makes the client deliver a new fix about every second until stop is
        // called.
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        mLocClient.start();

        // 绑定标签的点击事件
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                OrderBean or = new OrderBean();
                // This bundle is the one makeMarker attaches, so its keys match the ones written
                // there.
                Bundle bundle = marker.getExtraInfo();
                String type = bundle.getString("type");
                String lineid = bundle.getString("lineid");
                String linename = bundle.getString("linename");
                Bundle bundleArgument = new Bundle();
                or.setType(type);
                or.setLid(lineid);
                or.setLineName(linename);
                // Type "1" passes direction, line name, line id, price and image as separate
                // intent extras.
                if (type.equals("1")) {// 大巴
                    bundleArgument.putSerializable("bbus", or);
                    bundleArgument.putInt("Destination", initWay);
                    Intent intent = new Intent(getApplicationContext(), DriveSchoolGoAndBack_B_Activity.class);
                    intent.putExtra("a_tab_status_type", initWay);
                    intent.putExtra("list_select_name", linename);
                    intent.putExtra("bbid", lineid);
                    intent.putExtra("price", bundle.getString("price"));
                    intent.putExtra("lineimg", bundle.getString("lineimg"));
                    startActivity(intent);
                } else if (type.equals("2")) {// 小巴
                    bundleArgument.putSerializable("sbus", or);
                    Intent intent = new Intent(getApplicationContext(), SelectStationSBus.class);
                    intent.putExtras(bundleArgument);
                    startActivity(intent);
                }
                // Returning true consumes the tap.
                return true;
            }

        });
    }

    @Override
    /**
     *按钮的点击事件
     */
    public void onClick(View v) {
        // Each tab sets initWay and swaps the backgrounds and text colours so that only the chosen
        // tab looks selected.
        switch (v.getId()) {
            case R.id.city_to_school_btn:
                initWay = Destination.CityToDrivingSchool;
                city2SchoolBtn.setBackgroundResource(R.drawable.left_tab_selected);
                school2CityBtn.setBackgroundResource(R.drawable.right_tab_unselected);
                city2SchoolBtn.setTextColor(Color.WHITE);
                school2CityBtn.setTextColor(Color.BLACK);
                break;
            case R.id.school_to_city_btn:
                initWay = Destination.DrivingSchoolToCity;
                city2SchoolBtn.setBackgroundResource(R.drawable.left_tab_unselected);
                school2CityBtn.setBackgroundResource(R.drawable.right_tab_selected);
                city2SchoolBtn.setTextColor(Color.BLACK);
                school2CityBtn.setTextColor(Color.WHITE);
                break;
        }
    }

    /**
     * Location stops and a bus fetch still running is cancelled, its dialog closed, before the map
     * is torn down. Nulling mMapView makes the listener ignore any fix that still arrives.
     */
    @Override
    public void onDestroy() {
        if (netTask != null) {
            netTask.cancel(true);
            // The dialog is closed here because a cancelled task does not reach onPostExecute,
            // where it would otherwise be dismissed.
            netTask.mPd.dismiss();
        }
        // 退出时销毁定位
        mLocClient.stop();
        // 关闭定位图层
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        mMapView = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The Baidu MapView needs the activity's pause and resume forwarded to it.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    /**
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // map view 销毁后不在处理新接收的位置
            if (location == null || mMapView == null)
                return;
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius())
                    // 方向固定为100，顺时针0-360

                    .direction(100).latitude(latitude).longitude(longitude).build();
            // Every fix, about once a second, moves the location dot.
            mBaiduMap.setMyLocationData(locData);

            // For example, a first fix at 30.5, 114.3 centres the map there and fetches buses near
            // it; the fix a second later only updates the dot.
            if (isFirstLoc) {
                isFirstLoc = false;
                LatLng ll = new LatLng(latitude, longitude);
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                if (mBaiduMap != null) {
                    mBaiduMap.animateMapStatus(u);
                }

                netTask = new NetTask(getActivity());
                // Arguments are URL, latitude, longitude, in the order doInBackground reads
                // params[0], [1] and [2]; the numbers become strings such as "30.5".
                netTask.execute(getResources().getString(R.string.IfGetAllBusLocation), latitude + "", longitude + "");
            }
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    /**
     * Fetches bus positions near a point. It shows a modal progress dialog while running, and the
     * back key on that dialog cancels it.
     */
    class NetTask extends AsyncTask<String, Integer, String> {

        ProgressDialog mPd = null;
        Context context = null;

        public NetTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // 显示进度条
            mPd = ProgressDialog.show(context, null, "请稍后...");
            // Gives the back key on the dialog a way to cancel this task.
            mPd.setOnKeyListener(new ProgressDialogOnKeyListener(mPd, this));

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // 获得appkey
            SharedPreferences sp = context.getSharedPreferences("ticket_info", Context.MODE_PRIVATE);
            // With no stored appkey an empty string is still sent.
            String appkey = sp.getString("appkey", "");
            NetWork nw = new NetWork();
            Map<String, String> map = new HashMap<String, String>();
            map.put("lat", params[1]);
            map.put("lng", params[2]);
            map.put("appkey", appkey);

            // GET request with lat, lng and appkey parameters; the raw response text goes to
            // onPostExecute.
            String result = nw.getDataFromNetwork(TransWay.GET, params[0], map, null);
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(String result) {
            // The dialog is closed before parsing, so a parse error does not leave it on screen.
            mPd.dismiss();

            // 解析JSON
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                // Expected shape: {"bus":[{"type","lat","lng","lineid","linename"[,"price","lineimg"]}, ...]}.
                Map<String, List<Map<String, String>>> map = (Map<String, List<Map<String, String>>>) objectMapper
                        .readValue(result, Map.class);
                // A reply without a "bus" key adds no markers.
                List<Map<String, String>> list = map.get("bus");
                if (list == null) {
                    return;
                }
                Iterator<Map<String, String>> it = list.iterator();
                // zIndex starts at 5 and rises only for drawn markers, so types "1", "3", "2" get
                // 5, nothing, 6, and later buses sit above earlier ones.
                int zIndex = 5;
                while (it.hasNext()) {
                    Map<String, String> m = it.next();
                    String type = m.get("type");
                    // Types other than "1" and "2" are skipped without a marker.
                    if (type.equals("1")) {
                        makeMarker(m, type, R.drawable.big_bus, zIndex);
                        zIndex++;
                    } else if (type.equals("2")) {
                        makeMarker(m, type, R.drawable.small_bus, zIndex);
                        zIndex++;
                    }
                }
                System.out.println(list);
            } catch (JsonParseException e) {
                // Parse errors are only printed; any markers added before the failure stay on the
                // map.
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void makeMarker(Map<String, String> m, String type, int icon, int zIndex) {
            // Coordinates arrive as strings and are parsed into doubles.
            double lat = Double.valueOf(m.get("lat"));
            double lng = Double.valueOf(m.get("lng"));
            LatLng point = new LatLng(lat, lng);

            BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(icon);
            MarkerOptions oo = new MarkerOptions().position(point).icon(bd).zIndex(zIndex);
            // Extra info read back in onMarkerClick; price and lineimg are stored even when
            // absent, as null.
            Bundle bundle = new Bundle();
            bundle.putString("type", type);
            bundle.putString("lineid", m.get("lineid"));
            bundle.putString("linename", m.get("linename"));
            bundle.putString("price", m.get("price"));
            bundle.putString("lineimg", m.get("lineimg"));

            oo.extraInfo(bundle);

            Marker marker = (Marker) mBaiduMap.addOverlay(oo);
        }

        /**
         * Closes the dialog and cancels the task when back is pressed while the fetch runs.
         */
        class ProgressDialogOnKeyListener implements DialogInterface.OnKeyListener {
            private ProgressDialog mPd = null;
            private NetTask netTask = null;

            public ProgressDialogOnKeyListener(ProgressDialog mPd, NetTask netTask) {
                this.mPd = mPd;
                this.netTask = netTask;
            }

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mPd != null) {
                        mPd.dismiss();
                        // Clearing mPd makes the key-down and key-up events cancel only once.
                        mPd = null;
                        // With cancel(true), AsyncTask skips onPostExecute, so no markers are
                        // added.
                        netTask.cancel(true);
                    }
                }
                // Returning false leaves the key to the dialog's default handling.
                return false;
            }
        }
    }
}
