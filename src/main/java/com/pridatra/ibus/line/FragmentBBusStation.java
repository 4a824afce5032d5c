/*
 * Shows the list of big-bus lines and lets the user choose a direction and then a line. onCreate
 * sets up the two direction tabs, the list and a map shortcut, then starts a NetTask with the
 * IfGetBBusList URL. The task sends the saved appkey as a GET parameter, and when the reply comes
 * back it stores the "bbus" array in list and shows it in the ListView. Tapping a row turns that
 * row into an OrderBean and passes it to LineBBusTimeFragment, together with the direction held in
 * initWay. The tabs only change initWay and the tab look; they do not reload the list.
 */
package com.pridatra.ibus.line;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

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
import java.util.Set;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

@SuppressLint("NewApi")
public class FragmentBBusStation extends BaseActivity implements View.OnClickListener {
	private static final int FRESH_LISTVIEW = 0;
	/**
	 * Header button obtained from getmSetting(); here it is made visible and opens
	 * SelectBBusMapFragment.
	 */
	ImageView btnImageView;
	/**
	 * Rows of the last parsed "bbus" array, each read for "name" (shown) and "id" (passed on); it
	 * stays null until a reply with that key has been parsed.
	 */
	List<Map<String, String>> list;
	/**
	 * Direction chosen with the tabs; it starts as city to driving school and is copied into the
	 * "Destination" extra when a line is tapped.
	 */
	int initWay = Destination.CityToDrivingSchool;

	Button city2SchoolBtn = null;
	Button school2CityBtn = null;
	ListView listView = null;

	/**
	 * Looks up the tabs and the list and registers their listeners; it has to run after
	 * setContentView, because findViewById searches the current layout.
	 */
	private void initView() {

		city2SchoolBtn = (Button) findViewById(R.id.city_to_school_btn);
		city2SchoolBtn.setOnClickListener(this);
		school2CityBtn = (Button) findViewById(R.id.school_to_city_btn);
		school2CityBtn.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listview_cat_items);

		setListViewOnItemClickListener();

		btnImageView=getmSetting();
		btnImageView.setVisibility(View.VISIBLE);
        changeRightIcon(getResources().getDrawable(R.drawable.line_imageview));
		btnImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getApplicationContext(), SelectBBusMapFragment.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * The layout and views are set up before the request starts, so the ListView exists when the
	 * reply assigns its adapter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_bbus_station);
		setMyTitle(getResources().getString(R.string.lines));
		initView();
		NetTask netTask = new NetTask(getActivity());
		// The string resource is the request URL, received by the task as params[0].
		netTask.execute(getResources().getString(R.string.IfGetBBusList));

	}

	/**
	 * Binds each row's "name" value to car_name_tv in car_item; other keys such as "id" stay in
	 * the map but are not displayed.
	 */
	public SimpleAdapter buildListAdapter(List<Map<String, String>> data) {

		SimpleAdapter adapter = new SimpleAdapter(getActivity(), data,
				R.layout.car_item, new String[] { "name" },
				new int[] { R.id.car_name_tv });

		return adapter;
	}

	private void setListViewOnItemClickListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes list directly, which matches the screen because the adapter was
				// built from this same list object.
				Map<String, String> carItem = list.get(position);
				String id_ = carItem.get("id");

				Bundle bundle;
				// Reuses the extras this screen was started with, so values already in them travel
				// on to the next screen; a new Bundle is used when there were none.
				bundle = getIntent().getExtras();
				if (bundle == null) {
					bundle = new Bundle();
				}
				OrderBean bbus=new OrderBean();
				// Lines from this screen get type "1", while FragmentSBusStation sets "2" for its
				// lines.
				bbus.setType("1");
				bbus.setLid(id_);
				bbus.setLineName(carItem.get("name"));
				bundle.putSerializable("bbus", bbus);
				// initWay is read at tap time, so whichever tab was selected last decides which
				// detail URL LineBBusTimeFragment requests.
				bundle.putInt("Destination", initWay);
				Intent intent = new Intent(getApplicationContext(),
						LineBBusTimeFragment.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

	}

	/**
	 * Handles only the two tab buttons: the tapped tab gets the selected background and white
	 * text, the other gets the unselected one and black text, and initWay follows the tap; any
	 * other id changes nothing.
	 */
	@SuppressLint("ResourceAsColor")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.city_to_school_btn:
			city2SchoolBtn
					.setBackgroundResource(R.drawable.left_tab_selected);
			school2CityBtn
					.setBackgroundResource(R.drawable.right_tab_unselected);
			city2SchoolBtn.setTextColor(Color.WHITE);
			school2CityBtn.setTextColor(Color.BLACK);
			initWay = Destination.CityToDrivingSchool;
			break;
		case R.id.school_to_city_btn:
			initWay = Destination.DrivingSchoolToCity;
			city2SchoolBtn
					.setBackgroundResource(R.drawable.left_tab_unselected);
			school2CityBtn
					.setBackgroundResource(R.drawable.right_tab_selected);
			city2SchoolBtn.setTextColor(Color.BLACK);
			school2CityBtn.setTextColor(Color.WHITE);
			break;
		}
		
	}

	/**
	 * Fetches the line list: doInBackground sends the GET request and returns the raw reply, and
	 * onPostExecute parses it and fills the list.
	 */
	class NetTask extends BaseAnsyTask {

		public NetTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			super.doInBackground(params);
			// appkey comes from the private "ticket_info" preferences; an empty string is sent
			// when none was saved.
			String appkey = context.getSharedPreferences("ticket_info",
					MODE_PRIVATE).getString("appkey", "");
			NetWork netWork = new NetWork();
			Map<String, String> map = new HashMap<String, String>();
			map.put("appkey", appkey);
			String result = NetWork.getDataFromNetwork(TransWay.GET, params[0],
					map, null);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// With no reply the task ends here, leaving the list and adapter as they were.
			if (result == null) {
				return;
			}
			ObjectMapper objectMapper = new ObjectMapper();
			Map<String, List<Map<String, String>>> maps = null;
			try {
				// The reply is parsed as an untyped map, and the "bbus" value is taken to be a list
				// of string maps.
				maps = objectMapper.readValue(result, Map.class);
				System.out.println(maps);
				System.out.println(maps.size());
				Set<String> key = maps.keySet();
				Iterator<String> iter = key.iterator();
				// Every top-level key is visited; keys other than "bbus" are only printed.
				while (iter.hasNext()) {
					String field = iter.next();
					String s = String.valueOf(maps.get(field));
					// Only the "bbus" array is kept in list and put on screen, so taps index the
					// rows shown.
					if (field.equals("bbus")) {
						list = maps.get(field);
						listView.setAdapter(buildListAdapter(list));
					}
					System.out.println(list);
					System.out.println(field + ":" + maps.get(field));
				}
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
