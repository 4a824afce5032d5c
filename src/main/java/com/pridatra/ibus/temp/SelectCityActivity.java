/*
 * Shows a searchable list of cities fetched from the server, and stores the tapped city in the
 * ticket_info preferences before closing. onCreate requests the city list. parseResponseData turns
 * each city into a row keyed by its server id, shows the rows, and only then starts location
 * updates, so the listener has cities to match against. Each edit of the search box starts a
 * background filter over contactList, and its result replaces the adapter on the main thread. A
 * matched location fix prepends a GPS row to contactList, which is the shared source for the full
 * view, the filter and the location match.
 */
package com.pridatra.ibus.temp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;
import com.pridatra.ibus.entity.CityArrayInfos;
import com.pridatra.ibus.entity.CityItem;
import com.pridatra.ibus.messages.MessageParameter;
import com.pridatra.ibus.network.TransWay;
import com.pridatra.ibus.pinyin.PinYin;
import com.pridatra.ibus.tools.NetWorkProcess;
import com.pridatra.ibus.tools.URLFactory;
import com.pridatra.ibus.view.ContactItemInterface;
import com.pridatra.ibus.view.ContactListViewImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class SelectCityActivity extends BaseActivity implements NetWorkProcess.ProcessNetWorkData, TextWatcher {

    private final static String TAG = "MainActivity2";

    private ContactListViewImpl listview;
    private EditText searchBox;
    /**
     * Captured at construction as this; the inner search task builds its adapters with it.
     */
    private Context context_ = this;
    private String searchString;
    private Object searchLock = new Object();
    /**
     * Written by the background filter and read in onPostExecute to choose between filterList and
     * the full list; it is true whenever the trimmed keyword is non-empty.
     */
    boolean inSearchMode = false;
    // 定位
    private MyLocationListenner myListener = new MyLocationListenner();
    private LocationClient mLocationClient;
    /**
     * Full city list, filled by the city response; after a matched location fix it is replaced by
     * a new list with the GPS row at index 0, so later searches also see that row.
     */
    List<ContactItemInterface> contactList = new ArrayList<ContactItemInterface>();
    // 根据选中来进行过滤的搜寻结果
    List<ContactItemInterface> filterList;
    private SearchListTask curSearchTask = null;

    /**
     * Set on the first location fix whether or not that fix matched a city, so at most one GPS row
     * is ever added.
     */
    boolean isGetShowCity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.city_list);
        setMyTitle(R.string.select_city);
        filterList = new ArrayList<ContactItemInterface>();
        listview = (ContactListViewImpl) findViewById(R.id.listview);
        listview.setFastScrollEnabled(true);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // The position indexes whichever list the adapter currently shows, so the row is
                // read from that adapter.
                SharedPreferences preferences = getActivity().getSharedPreferences("ticket_info", MODE_PRIVATE);
                ContactItemInterface cityItem = (ContactItemInterface) parent.getItemAtPosition(position);
                preferences.edit().putString("curr_city", cityItem.getDisplayInfo()).putString("curr_city_id", cityItem.getItemId()).commit();
                SelectCityActivity.this.finish();
            }
        });
        searchBox = (EditText) findViewById(R.id.input_search_query);
        searchBox.addTextChangedListener(this);

        NetWorkProcess netWorkProcess = new NetWorkProcess();
        MessageParameter msgParameter = new MessageParameter();
        msgParameter.msgType = URLFactory.GET_CITY_INFO_TYPE;
        msgParameter.cls = CityArrayInfos.class;
        msgParameter.processNetWorkData = this;
        msgParameter.transWay = TransWay.GET;
        netWorkProcess.processThread(getActivity(), msgParameter);
    }

    @Override
    public void parseResponseData(MessageParameter mp) throws JSONException {
        // Proceeds when a parsed object exists, or when the reply was not expected to be JSON.
        if (mp.messageInfo != null || !mp.isJsonType) {
            switch (mp.msgType) {
                case URLFactory.GET_CITY_INFO_TYPE:
                    List<CityItem> cItems = ((CityArrayInfos)mp.messageInfo).getCtylist();
                    for(CityItem cityItem : cItems){
                        String cityName = cityItem.getCity();
                        // Each row carries the city name, its PinYin conversion and the server id;
                        // the id is what a click stores as curr_city_id.
                        contactList.add(new CityItemInfo(cityName, PinYin.getPinYin(cityName), cityItem.getId()));
                    }
                    CityAdapter adapter = new CityAdapter(this, R.layout.city_item, contactList);
                    listview.setAdapter(adapter);
                    // Location starts only here, after contactList is filled, because the listener
                    // looks up each fix's city name in that list.
                    initCity();
                    break;
            }
        }
    }

    /**
     * Every request carries appkey and uid. They fall back to "pridatra" and an empty uid when
     * nothing is stored.
     */
    @Override
    public String prepareURL(MessageParameter mp, Map<String, String> params) throws JSONException {
        String url = "";
        SharedPreferences mySharedPreferences = getActivity().getSharedPreferences("ticket_info", MODE_PRIVATE);
        String appkey = mySharedPreferences.getString("appkey", "pridatra");
        String uid = mySharedPreferences.getString("uid", "");
        params.put("appkey", appkey);
        params.put("uid", uid);
        // Only the city request maps to a path, IfGetCity; any other message type returns an empty
        // string.
        switch (mp.msgType) {
            case URLFactory.GET_CITY_INFO_TYPE:
                url = "IfGetCity";
                break;
            default:
                break;
        }
        return url;
    }

    @Override
    public void afterTextChanged(final Editable arg0) {
        // Trimmed and upper-cased, so typing " ab " searches for "AB".
        searchString = searchBox.getText().toString().trim().toUpperCase();

        // A still-running filter is cancelled so that its older result cannot overwrite the newer
        // one; a cancelled AsyncTask skips onPostExecute.
        if ((curSearchTask != null)
                && (curSearchTask.getStatus() != AsyncTask.Status.FINISHED)) {
            try {
                curSearchTask.cancel(true);
            } catch (Exception e) {
                Log.i(TAG, "Fail to cancel running search task");
            }

        }
        curSearchTask = new SearchListTask();
        // Every change runs a task, including clearing the box; an empty keyword leaves
        // inSearchMode false, and the full list comes back.
        curSearchTask.execute(new String[]{searchString});
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    private class SearchListTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // A new list, as the shown adapter may still hold the old one.
            filterList = new ArrayList<ContactItemInterface>();
            String keyword = params[0];
            inSearchMode = (keyword.length() > 0);
            if (inSearchMode) {
                for (ContactItemInterface contact : contactList) {
                    CityItemInfo c = (CityItemInfo) contact;
                    // The full name is upper-cased to meet the upper-case keyword, while the
                    // nickname is compared as stored, so keyword "AB" hits a nickname only if it
                    // contains "AB" in that case.
                    boolean isPrimaryNameHit = (c.getFullName().toUpperCase()
                            .indexOf(keyword) > -1);
                    boolean isNickNameHit = (c.getNickName().indexOf(keyword) > -1);
                    if (isPrimaryNameHit || isNickNameHit) {
                        filterList.add(contact);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread; the adapter is rebuilt, not updated, from filterList when
            // searching or from contactList otherwise.
            synchronized (searchLock) {
                if (inSearchMode) {
                    CityAdapter adapter = new CityAdapter(context_, R.layout.city_item, filterList);
                    adapter.setInSearchMode(true);
                    listview.setInSearchMode(true);
                    listview.setAdapter(adapter);
                } else {
                    CityAdapter adapter = new CityAdapter(context_, R.layout.city_item, contactList);
                    adapter.setInSearchMode(false);
                    listview.setInSearchMode(false);
                    listview.setAdapter(adapter);
                }
            }
        }

    }

    /**
     * The client keeps delivering fixes to myListener at the scan span set below, until onDestroy
     * stops it. Only the first fix changes the list.
     */
    private void initCity() {
        mLocationClient = new LocationClient(this);
        mLocationClient.registerLocationListener(myListener);
        setLocationOption(mLocationClient);
        mLocationClient.start();
    }

    @Override
    protected void onDestroy() {
        // Null until the city response arrives, because initCity creates the client; stopping it
        // ends the repeating fixes.
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
        super.onDestroy();
    }

    private void setLocationOption(LocationClient locationClient) {
        LocationClientOption option = new LocationClientOption();
        // GPS on, coordinates in bd09ll, a fix every 1000 ms, and address data requested so that
        // BDLocation.getCity has a name to match.
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setScanSpan(1000);
        option.setAddrType("all");
        locationClient.setLocOption(option);
    }

    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            String cityName = location.getCity(), id = "-1";
            for(ContactItemInterface item : contactList){
                String city = item.getDisplayInfo();
                if(city.equals(cityName) || (city + "\u5e02").equals(cityName)){
                    id = item.getItemId();
                }
            }
            if (!isGetShowCity) {
                isGetShowCity = true;
                // A match implies cityName was non-null, since it equalled a list entry, so the
                // replace below has a string to work on.
                if(!id.equals("-1")){
                    List<ContactItemInterface> listData = new ArrayList<>();
                    listData.add(new CityItemInfo(cityName.replace("\u5e02", ""), "GPS", id));
                    listData.addAll(contactList);
                    contactList = listData;
                    CityAdapter adapter = new CityAdapter(SelectCityActivity.this, R.layout.city_item, contactList);
                    listview.setAdapter(adapter);
                }
            }
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }
}
