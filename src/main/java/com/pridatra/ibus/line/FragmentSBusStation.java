/*
 * Shows the small-bus lines that belong to the big-bus line chosen earlier and opens station
 * selection for the tapped one. onCreate starts a NetTask with the IfGetBidSBusList URL. The task
 * sends the appkey and the lid of the "bbus" OrderBean found in the launching intent, and it shows
 * the reply's "sbus" array in the ListView. Tapping a row wraps that row in an OrderBean, adds it
 * as "sbus" to the extras this screen received, and opens SelectStationSBus.
 */
package com.pridatra.ibus.line;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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

public class FragmentSBusStation extends BaseActivity {
	private static final int FRESH_LISTVIEW = 0;
	/**
	 * Rows of the last parsed "sbus" array, each read for "name" and "id"; null until such a reply
	 * arrives.
	 */
	List<Map<String, String>> list;

	ListView listView = null;

	/**
	 * Only the list is set up here; this screen has no direction tabs or header shortcut.
	 */
	private void initView() {
		listView = (ListView) findViewById(R.id.listview_cat_items);
		setListViewOnItemClickListener();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_sbus_station);
		setMyTitle(getResources().getString(R.string.lines));
		initView();
		NetTask netTask = new NetTask(getActivity());
		// The string resource is the request URL, received by the task as params[0].
		netTask.execute(getResources().getString(R.string.IfGetBidSBusList));

	}

	/**
	 * Shows each row's "name" in car_name_tv of car_item; "id" is kept in the row map for the
	 * click handler.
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
				// position indexes list directly because the adapter was built from this same
				// list.
				Map<String, String> carItem = list.get(position);
				String id_ = carItem.get("id");
				OrderBean sbus=new OrderBean();
				// Small-bus lines get type "2", while the big-bus list screen sets "1".
				sbus.setType("2");
				sbus.setLid(id_);
				sbus.setLineName(carItem.get("name"));
				// The launching extras are reused, so the earlier "bbus" bean and any other values
				// go on to SelectStationSBus together with the new "sbus" bean; this relies on the
				// screen having been started with extras.
				Bundle bundle=getIntent().getExtras();
				bundle.putSerializable("sbus", sbus);
				Intent intent=new Intent(getApplicationContext(), SelectStationSBus.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

	}

	/**
	 * Fetches the small-bus lines for one big-bus line and shows them once the reply is parsed.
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
			String appkey = context.getSharedPreferences("ticket_info",
					MODE_PRIVATE).getString("appkey", "");
			NetWork netWork = new NetWork();
			Map<String, String> map = new HashMap<String, String>();
			map.put("appkey", appkey);
			// The request needs the lid of the "bbus" OrderBean from the launching intent, sent as
			// "id", so this screen must be opened with that extra.
			OrderBean orderBean=(OrderBean) getIntent().getExtras().getSerializable("bbus");
			String lid=orderBean.getLid();
			map.put("id", lid);
			String result = NetWork.getDataFromNetwork(TransWay.GET, params[0],
					map, null);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// With no reply the task ends and the list stays as it was.
			if (result == null) {
				return;
			}
			ObjectMapper objectMapper = new ObjectMapper();
			Map<String, List<Map<String, String>>> maps = null;
			try {
				maps = objectMapper.readValue(result, Map.class);
				System.out.println(maps);
				System.out.println(maps.size());
				Set<String> key = maps.keySet();
				Iterator<String> iter = key.iterator();
				// Every top-level key is visited; keys other than "sbus" are only printed.
				while (iter.hasNext()) {
					String field = iter.next();
					String s = String.valueOf(maps.get(field));
					// Only the "sbus" array is kept in list and put on screen, so taps index the
					// rows shown.
					if (field.equals("sbus")) {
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
