/*
 * Shows one big-bus line's station and departure times and lets the user book a date and time.
 * onCreate reads the "bbus" OrderBean from the extras, shows its line name and today's date, and
 * starts a NetTask whose URL depends on the "Destination" extra. The reply's "station" object
 * fills the station labels, saves the station id as numberTv's tag, and feeds its "timelist" to
 * the grid through MyAdapter. Tapping a time sets mSelectPosition and redraws the grid. The book
 * button writes station, date and time into the bean and opens OrderBBusTicketFragment only if
 * that moment is later than now.
 */
package com.pridatra.ibus.line;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;
import com.pridatra.ibus.entity.OrderBean;
import com.pridatra.ibus.network.NetWork;
import com.pridatra.ibus.network.TransWay;
import com.pridatra.ibus.tools.Utils;
import com.pridatra.ibus.view.DatePickerFragment;
import com.pridatra.ibus.view.MyToast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class LineBBusTimeFragment extends BaseActivity {
	/**
	 * Value of the "Destination" extra; it picks the request URL in onCreate and the target label
	 * in onPostExecute.
	 */
	int destination;
	/**
	 * Key of the station object in the detail reply.
	 */
	private static final String FIELD = "station";
	Map<String, List<Map<String, String>>> maps = null;
	private TextView lineIdTv;
	private TextView beginStationTv;
	private TextView targetStationTv;
	private TextView lastTimeTv;
	private TextView firstTimeTv;
	private TextView numberTv;
	private TextView stationNameTv;
	private TextView dateTv;
	private GridView timeGridView;
	private MyAdapter mMyAdapter;
	/**
	 * Grid index of the chosen time, -1 until one is tapped; AdapterView.getItemAtPosition returns
	 * null for a negative position, so the book button treats -1 as no choice.
	 */
	private int mSelectPosition = -1;
	private Button bookBtn;

	private void initView() {
		lineIdTv = (TextView) findViewById(R.id.line_id_tv);
		beginStationTv = (TextView) findViewById(R.id.beginStation);
		targetStationTv = (TextView) findViewById(R.id.targetStation);
		lastTimeTv = (TextView) findViewById(R.id.last_time_tv);
		firstTimeTv = (TextView) findViewById(R.id.first_time_tv);
		numberTv = (TextView) findViewById(R.id.station_number);
		dateTv = (TextView) findViewById(R.id.dateTv);
		timeGridView = (GridView) findViewById(R.id.time_gridView);
		bookBtn = (Button) findViewById(R.id.book_btn);
		stationNameTv = (TextView) findViewById(R.id.station_name);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_bbus_line_detail);
		setMyTitle(getResources().getString(R.string.lines));
		Bundle bundle = getIntent().getExtras();
		OrderBean bbusOrderBean = (OrderBean) bundle.getSerializable("bbus");
		setSettingBtnINVISIBLE();
		initView();
		// The booking step reads this text back and appends the time to it, so it is expected in
		// yyyy-MM-dd form.
		dateTv.setText(getDate());
		lineIdTv.setText(bbusOrderBean.getLineName());

		bookBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Also null before the reply has set an adapter, so booking cannot proceed until
				// times are loaded and one is picked.
				Object object = timeGridView.getItemAtPosition(mSelectPosition);
				if (object != null) {
					String startTime = object.toString();
					Bundle bundle = getIntent().getExtras();
					OrderBean bbus = (OrderBean) bundle
							.getSerializable("bbus");
					// The station id was stored as numberTv's tag when the reply was parsed.
					bbus.setSid((String) numberTv.getTag());
					bbus.setSiName(stationNameTv.getText().toString());
					bbus.setDate(dateTv.getText().toString());
					bbus.setTime(startTime);
					// With a time like "08:30", this gives the label date, a space and "08:30:00",
					// matching the yyyy-MM-dd HH:mm:ss pattern of getDateAndTime.
					String selectDateAndTime = dateTv.getText().toString()
							+ " " + startTime + ":00";
					// Booking continues only when Utils.compareTime(now, chosen) returns a
					// negative number; otherwise a short toast is shown and nothing opens.
					if (Utils.compareTime(getDateAndTime(), selectDateAndTime) < 0) {
						Intent intent = new Intent(getApplicationContext(),
								OrderBBusTicketFragment.class);
						intent.putExtras(bundle);
						startActivity(intent);
					} else {
						MyToast.makeText(getActivity(), "所选时间已过",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("未选择时间")
							.setPositiveButton("确定", null).show();
				}
			}
		});
		dateTv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DatePickerFragment newFragment = new DatePickerFragment(dateTv);
				newFragment.show(getFragmentManager(), "datePicker");

			}
		});

		NetTask netTask = new NetTask(getActivity());
		// Only the two known directions start the request; any other value leaves the task
		// unexecuted and the screen unfilled.
		destination = getIntent().getExtras().getInt("Destination");
		if (destination == Destination.CityToDrivingSchool) {
			netTask.execute(getResources().getString(R.string.IfGetBBusDetail));
		} else if (destination == Destination.DrivingSchoolToCity) {
			netTask.execute(getResources().getString(
					R.string.IfGetBBusDetailBack));
		}

	}

	/**
	 * Today's date in the device's default time zone, formatted the same way the booking step
	 * expects the date label.
	 */
	private String getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String date = sdf.format(new java.util.Date());
		return date;
	}

	/**
	 * Current moment in the yyyy-MM-dd HH:mm:ss pattern, compared against the chosen date and
	 * time.
	 */
	private String getDateAndTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = sdf.format(new java.util.Date());
		return date;
	}

	/**
	 * Both branches set both text color and background, so a recycled cell never keeps the look of
	 * the cell it showed before.
	 */
	private void setTextColorAndBg(View convertView, TextView textView,
			boolean isSelected) {
		if (isSelected) {
			textView.setTextColor(android.graphics.Color.WHITE);
			textView.setBackgroundResource(R.drawable.time_select);
		} else {
			textView.setTextColor(android.graphics.Color.BLACK);
			textView.setBackgroundResource(R.drawable.time_unselect);
		}
	}

	/**
	 * Loads the station and timetable for the selected line from the URL passed to execute.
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
			OrderBean orderBean = (OrderBean) getIntent().getExtras()
					.getSerializable("bbus");
			// The line's lid from the "bbus" bean is sent as "id".
			map.put("id", orderBean.getLid());
			String result = NetWork.getDataFromNetwork(TransWay.GET, params[0],
					map, null);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			ObjectMapper objectMapper = new ObjectMapper();
			try {
				Map<String, Map<String, Object>> mapFinal = objectMapper
						.readValue(result, Map.class);
				Map<String, Object> stationMaps = mapFinal.get(FIELD);
				String beginStation = (String) stationMaps.get("name");
				// Both directions show the station name as the start; only the target label
				// differs.
				if (destination == Destination.CityToDrivingSchool) {
					beginStationTv.setText(beginStation);
					targetStationTv
							.setText(getResources().getString(R.string.driving_school));
				} else if (destination == Destination.DrivingSchoolToCity) {
					beginStationTv.setText(beginStation);
					targetStationTv.setText(getResources().getString(
							R.string.city));
				}
				stationNameTv.setText(beginStation);
				String order = (String) stationMaps.get("order");
				numberTv.setText(order);
				String stationId = (String) stationMaps.get("id");
				// Keeping the station id as numberTv's tag lets the book button read it later
				// without another field.
				numberTv.setTag(stationId);
				List<String> timeList = new ArrayList<String>();
				List<Map<String, String>> timeMapList = (List<Map<String, String>>) stationMaps
						.get("timelist");
				for (Map<String, String> map : timeMapList) {
					timeList.add(map.get("time"));
					System.out.println(map);
				}
				System.out.println(timeList);
				// The first and last entries fill the first and last time labels; an empty timelist
				// leaves them blank.
				if (!timeList.isEmpty()) {
					firstTimeTv.setText(timeList.get(0));
					lastTimeTv.setText(timeList.get(timeList.size() - 1));
				}
				// The adapter holds timeMapList itself, so grid positions follow timelist order
				// and getItem gives that entry's "time".
				mMyAdapter = new MyAdapter(timeMapList,
						R.layout.time_gridview_child,
						new int[] { R.id.time_gridtext });
				timeGridView.setAdapter(mMyAdapter);
				timeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// notifyDataSetChanged makes getView run again, so only the new position
						// gets the selected look.
						mSelectPosition = position;
						mMyAdapter.notifyDataSetChanged();
					}
				});
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Caches the time TextView of an inflated cell so recycled cells skip findViewById.
	 */
	class ViewHolder {
		TextView timeTv;
	}

	/**
	 * Shows each map's "time" value in the view whose id is ids[0] inside resource, and highlights
	 * the row at mSelectPosition.
	 */
	class MyAdapter extends BaseAdapter {
		private List<? extends Map<String, ?>> data;
		private int resource;
		private int[] ids;

		public MyAdapter(List<? extends Map<String, ?>> data, int resource,
				int[] ids) {
			this.data = data;
			this.resource = resource;
			this.ids = ids;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		/**
		 * 返回该位置的发车时间
		 */
		@Override
		public String getItem(int position) {
			// getItemAtPosition in the book listener goes through here, so startTime is this
			// string.
			return data.get(position).get("time").toString();
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the listeners rely on position, not id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflates and tags a new cell only when no recycled view is offered; otherwise the
			// stored ViewHolder is reused.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						resource, null);
				viewHolder = new ViewHolder();
				viewHolder.timeTv = (TextView) convertView
						.findViewById(ids[0]);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			boolean isSelected = false;
			// 当前选中项
			if (position == mSelectPosition) {
				isSelected = true;
			}
			viewHolder.timeTv.setText(getItem(position));
			// The look is reapplied on every bind, so selection changes show after
			// notifyDataSetChanged.
			setTextColorAndBg(convertView, viewHolder.timeTv, isSelected);

			return convertView;
		}
	}

}
