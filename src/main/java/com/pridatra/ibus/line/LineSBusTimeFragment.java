/*
 * Shows the departure times of one SBus line at a station on a chosen date, and passes the picked
 * date and time on to the SBus ticket screen. onCreate shows either the date of a BBus order
 * passed in under "bbus" or today's date, then starts NetTask. NetTask fetches the station and its
 * time list and fills a GridView through MyAdapter. mSelectPosition is shared by the grid click
 * handler, MyAdapter.getView and the book button. When a BBus order is present, getView tries to
 * preselect the time 30 minutes before the BBus time, and it makes that attempt only until one row
 * matches.
 */
package com.pridatra.ibus.line;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TextView;

import com.pridatra.ibus.R;
import com.pridatra.ibus.SBusBaseFragment;
import com.pridatra.ibus.entity.OrderBean;
import com.pridatra.ibus.network.NetWork;
import com.pridatra.ibus.network.TransWay;
import com.pridatra.ibus.tools.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class LineSBusTimeFragment extends SBusBaseFragment {
	/**
	 * JSON的返回field
	 */
	private static final String FIELD = "station";
	private TextView lineIdTv, beginStationTv, lastTimeTv, firstTimeTv,
			numberTv, dateTv, stationNameTv, targetStationTv;;
	private GridView timeGridView;
	private Button bookBtn;
	private MyAdapter mMyAdapter;
	/**
	 * Grid position of the chosen time, or -1 for none. AdapterView.getItemAtPosition returns null
	 * for a negative position, so booking with nothing chosen does nothing.
	 */
	private int mSelectPosition=-1;
	/**
	 * Becomes true once selectDefaultTime has matched a row, so later redraws stop trying to
	 * preselect.
	 */
	private boolean isHasSetDefaultTime=false;
	Map<String, List<Map<String, String>>> maps = null;
	//接收BBus传进来的订单对象
	OrderBean bBusOrderBean;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The extras are read here for "bbus" and "targetStation", and the book button sends them
		// on again.
		Bundle bundle = getIntent().getExtras();
		bBusOrderBean = (OrderBean) bundle.getSerializable("bbus");
		setContentView(R.layout.fragment_sbus_line_detail);
		setMyTitle(getResources().getString(R.string.lines));
		setSettingBtnINVISIBLE();
		// Must run after setContentView and before any view field is used below.
		initView();
		
		//若有BBus订单对象，则获取它的date
		String bbusDate = null;
		// The BBus order's date takes priority; otherwise today's date is shown in "yyyy-MM-dd",
		// the format the picker below splits.
		if (bBusOrderBean != null) {
			bbusDate = bBusOrderBean.getDate();
		}else if(bBusOrderBean == null) {
			//获取当前系统时间
			bbusDate = getDate();
		}
		dateTv.setText(bbusDate);
		//选择时间
		dateTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens on the date shown, in "yyyy-MM-dd". DatePickerDialog counts months from 0,
				// so the month part is reduced by 1.
				String[] dateS = dateTv.getText().toString().split("-");
				DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker arg0, int year, int monthOfYear,
							int dayOfMonth) {
						// Zero-pads the month and day so the text can be split and parsed on the
						// next click; a zero-based month 8 becomes "09" and a day of 7 becomes
						// "07".
						String date = year + "-" +
								((monthOfYear+1)<10?("0"+(monthOfYear+1)):(monthOfYear+1)) 
								+"-"+ (dayOfMonth<10?("0"+dayOfMonth):dayOfMonth);
						dateTv.setText(date);
					}
				}, Integer.valueOf(dateS[0]), Integer.valueOf(dateS[1])-1, Integer.valueOf(dateS[2]));
				datePickerDialog.show();
			}
		});
		//设置线路编号
		OrderBean sbusOrderBean = getSbusOrder();
		lineIdTv.setText(sbusOrderBean.getLineName());
		//设置目的站
		String targetStation = bundle.getString("targetStation");
		targetStationTv.setText(targetStation);
		
		bookBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Items come from MyAdapter.getItem, so this is the row's "time" text; with
				// mSelectPosition still -1 the result is null and nothing happens.
				Object itemAtPosition = timeGridView.getItemAtPosition(mSelectPosition);
				if(itemAtPosition != null) {
					String startTime = itemAtPosition.toString();
					OrderBean orderBean = getSbusOrder();
					// The chosen time and the date currently shown are written into the SBus
					// order, which is stored under "sbus" for the next screen.
					orderBean.setTime(startTime);
					orderBean.setDate(dateTv.getText().toString());
					//设置订单信息,并传到下一个页面
					Bundle bundle = getIntent().getExtras();
					bundle.putSerializable("sbus", orderBean);
					Intent  intent = new Intent(getApplicationContext(), OrderSBusTicketFragment.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				
			}
		});
		// 网络请求start
		NetTask netTask = new NetTask(getActivity());
		// The request URL comes from resources; doInBackground sends it and onPostExecute fills
		// the views.
		netTask.execute(getResources().getString(R.string.IfGetSBusStation));
	}
	
	
	private void initView() {
		lineIdTv = (TextView) findViewById(R.id.line_id_tv);
		beginStationTv = (TextView) findViewById(R.id.beginStation);
		lastTimeTv = (TextView) findViewById(R.id.last_time_tv);
		firstTimeTv = (TextView) findViewById(R.id.first_time_tv);
		numberTv = (TextView) findViewById(R.id.station_number);
		dateTv = (TextView) findViewById(R.id.dateTv);
		timeGridView = (GridView) findViewById(R.id.time_gridView);
		bookBtn = (Button) findViewById(R.id.book_btn);
		stationNameTv = (TextView) findViewById(R.id.station_name);
		targetStationTv = (TextView) findViewById(R.id.targetStation);
	}

	/**
	 * 数据网络请求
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

			// The app key comes from the "ticket_info" preferences and is empty if it was never
			// stored.
			SharedPreferences mySharedPreferences = context
					.getSharedPreferences("ticket_info",
							Activity.MODE_PRIVATE);
			String appkey = mySharedPreferences.getString("appkey", "");

			Map<String, String> map = new HashMap<String, String>();
			Bundle bundle = getIntent().getExtras();
			OrderBean sbusOrderBean = (OrderBean) bundle.getSerializable("sbus");
			map.put("appkey", appkey);
			// The server is asked for the station by the SBus order's lid, read from the "sbus"
			// extra.
			map.put("id", sbusOrderBean.getLid());
			
			String result = NetWork.getDataFromNetwork(TransWay.GET, params[0],
					map, null);
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			ObjectMapper objectMapper = new ObjectMapper();
			try {
				// Expects a top-level object whose "station" object has "name", "order" and a
				// "timelist" of objects each carrying "time". A parse failure is only printed, and
				// the views keep their old text.
				Map<String, Object> stationMaps = (Map<String, Object>) objectMapper
						.readValue(result, Map.class).get(FIELD);
				String beginStation = (String) stationMaps.get("name");
				beginStationTv.setText(beginStation);
				stationNameTv.setText(beginStation);
				// The station's "order" value is shown as the station number.
				String order = (String) stationMaps.get("order");
				numberTv.setText(order);
				List<String> timeList = new ArrayList<String>();
				List<Map<String, String>> timeMapList = (List<Map<String, String>>)stationMaps.get("timelist");
				for (Map<String, String> map : timeMapList) {
					timeList.add(map.get("time"));
System.out.println(map);					
				}
				System.out.println(timeList);
				// The first and last entries are shown as the first and last departures, so the
				// server's list order is kept as is. An empty list leaves both blank.
				if (!timeList.isEmpty()) {
					firstTimeTv.setText(timeList.get(0));
					lastTimeTv.setText(timeList.get(timeList.size()-1));
				}
				// The adapter gets the raw maps, not timeList; ids[0] is the text view that each
				// row fills.
				mMyAdapter = new MyAdapter(timeMapList, R.layout.time_gridview_child, new int[]{R.id.time_gridtext});
				timeGridView.setAdapter(mMyAdapter);
				timeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// Storing the position and redrawing makes getView highlight only the
						// newly clicked row.
						mSelectPosition = position;
						//notify changes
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
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 设置文字颜色和背景
	 * @param convertView
	 * @param textView
	 * @param isSelected
	 */
	private void setTextColorAndBg(View convertView, final TextView textView, boolean isSelected) {
		if(isSelected){
			textView.setTextColor(Color.WHITE);
			textView.setBackgroundResource(R.drawable.time_select);
		}else {
			textView.setTextColor(Color.BLACK);
			textView.setBackgroundResource(R.drawable.time_unselect);
		}
	}
	
	/**
	 * 获取当前系统时间
	 * @return String date
	 */
	private String getDate() {
		SimpleDateFormat  sdf = new SimpleDateFormat("yyyy-MM-dd");
        String date =sdf.format(new Date());
        return date;
	}

	
	/**
	 * Caches a row's time TextView in the row's tag so that recycled rows skip findViewById.
	 */
	class ViewHolder{
		TextView timeTv;

	}
	/**
	 * Lists time maps, each read through its "time" key, and draws the row at mSelectPosition as
	 * selected.
	 */
	class MyAdapter extends BaseAdapter{
		private List<? extends Map<String, ?>> data;
		private int resource;
		private int[] ids;
		
		public MyAdapter(List<? extends Map<String, ?>> data, int resource, int[] ids) {
			super();
			this.data = data;
			this.resource = resource;
			this.ids = ids;
		}

		public  int getCount() {
			return data.size();
		}

		@Override
		public String getItem(int position) {
			// The "time" value as text; the book button reads this string through
			// getItemAtPosition.
			return data.get(position).get("time").toString();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row already carries its ViewHolder in its tag; only new rows are
			// inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(resource, null);
				holder = new ViewHolder();
				holder.timeTv = (TextView) convertView
						.findViewById(ids[0]);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}

			//根据选中的位置选择不同的背景颜色
			boolean isSelected = false;
			if(position == mSelectPosition){
				isSelected = true;
			}
			holder.timeTv.setText(getItem(position));
			setTextColorAndBg(convertView, holder.timeTv, isSelected);
			// Runs during drawing, so only rows that are actually drawn are checked, and it stops
			// after the first match.
			if (!isHasSetDefaultTime && bBusOrderBean != null) {
				selectDefaultTime(convertView, holder, isSelected, data);
			}
			return convertView;
		}
		/**
		 * 根据BBus上传过来的订单，设置默认选择的SBus出发时间
		 * @param convertView
		 * @param holder
		 * @param isSelected
		 * @param maps
		 */
		private void selectDefaultTime(View convertView, ViewHolder holder,
				boolean isSelected, List<? extends Map<String, ?>> maps) {
			// Compares the row's time with the BBus time minus 30 minutes, both converted by
			// Utils.time2Minutes. For example, a BBus time converting to 600 matches a row
			// converting to 570. On a match the row is highlighted directly, and every map is
			// scanned for the same time text; the last equal entry sets mSelectPosition.
			String bbusTime = bBusOrderBean.getTime();
			int bbusMinutes = Utils.time2Minutes(bbusTime);
			//考虑有半个小时的时间往SBus乘车的路程
			bbusMinutes -=30;
			int sbusMinutes = Utils.time2Minutes(holder.timeTv.getText().toString());
			// A row that is already the selected one is skipped, and the flag stays unset.
			if (!isSelected && bbusMinutes==sbusMinutes) {
				setTextColorAndBg(convertView, holder.timeTv,true);
				isHasSetDefaultTime = true;
				for(int i=0;i<maps.size();i++){
					String	time = maps.get(i).get("time").toString();
					if(time.equals(holder.timeTv.getText().toString())){
						mSelectPosition = i;
					}
				}
			}
		}
	}
	
}
