/*
 * Shows two direction tabs labelled from intent extras and a list of bus entries fetched once with
 * message type 10019. The activity registers itself as the network handler: prepareURL supplies
 * the common parameters and the endpoint name, and parseResponseData hands the returned list to
 * the adapter. Tapping a tab only restyles it and records the direction in mTabStatusType. Tapping
 * a row marks it selected and opens DriveSchoolGoAndBack_B_Activity with that direction and the
 * row's details. mBusInfoDate and mCurSelectPostion are shared between the response handler and
 * the click handler.
 */
package com.pridatra.ibus.line;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;
import com.pridatra.ibus.entity.DirectLineInfo;
import com.pridatra.ibus.entity.IdAndNameInfo;
import com.pridatra.ibus.messages.MessageParameter;
import com.pridatra.ibus.network.TransWay;
import com.pridatra.ibus.tools.NetWorkProcess;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class DriveSchoolGoAndBack_A_Activity extends BaseActivity implements
		View.OnClickListener, NetWorkProcess.ProcessNetWorkData, AdapterView.OnItemClickListener
{

	private LinearLayout mCityToSchoolLl;
	private LinearLayout mSchoolToCityLl;
	private ImageView mCityToSchoolCheckedIv;
	private ImageView mSchoolToCityCheckedIv;
	private TextView mCityToSchoolTv;
	private TextView mSchoolToCityTv;
	private ListView mListView;
	private MyAdapter mMyAdapter;

	/**
	 * Index of the last tapped row, -1 until the first tap; used to clear the previous row's
	 * selected flag.
	 */
	private int mCurSelectPostion = -1;
	/**
	 * Direction last set by setSelectTab; forwarded to the next screen on item click.
	 */
	private int mTabStatusType = Destination.CityToDrivingSchool;
	/**
	 * Null until the response arrives; the same list object is given to the adapter, so selection
	 * flags set here show in the rows.
	 */
	private List<IdAndNameInfo> mBusInfoDate;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drive_school_go_and_back_a);
		init();
	}

	private void init()
	{
		setMyTitle(getIntent().getStringExtra("bname"));

		mCityToSchoolLl = (LinearLayout) findViewById(R.id.city_to_school_ll);
		mSchoolToCityLl = (LinearLayout) findViewById(R.id.school_to_city_ll);
		mCityToSchoolCheckedIv = (ImageView) findViewById(R.id.city_to_school_is_checked_iv);
		mSchoolToCityCheckedIv = (ImageView) findViewById(R.id.school_to_city_is_checked_iv);
		mCityToSchoolTv = (TextView) findViewById(R.id.city_to_school_tv);
		mSchoolToCityTv = (TextView) findViewById(R.id.school_to_city_tv);

		mCityToSchoolTv.setText(getIntent().getStringExtra("start"));
		mSchoolToCityTv.setText(getIntent().getStringExtra("end"));

		mListView = (ListView) findViewById(R.id.cat_items_lv);

		mCityToSchoolLl.setOnClickListener(this);
		mSchoolToCityLl.setOnClickListener(this);

		mMyAdapter = new MyAdapter();
		mListView.setAdapter(mMyAdapter);
		mListView.setOnItemClickListener(this);

		// Defaults to CityToDrivingSchool when the extra is absent; setSelectTab then writes the
		// value back after restyling.
		mTabStatusType = getIntent().getIntExtra("a_tab_status_type",
				Destination.CityToDrivingSchool);
		setSelectTab(mTabStatusType == Destination.CityToDrivingSchool ? R.id.city_to_school_ll
				: R.id.school_to_city_ll);

		// The list is requested once; switching tabs later does not refetch.
		fillCityToShoolData();
	}

	private void fillCityToShoolData()
	{
		NetWorkProcess netWorkProcess = new NetWorkProcess();
		MessageParameter msgParameter = new MessageParameter();
		msgParameter.msgType = 10019;
		msgParameter.cls = DirectLineInfo.class;
		// Registering this activity routes this request's URL building and response parsing to
		// prepareURL and parseResponseData below.
		msgParameter.processNetWorkData = this;
		msgParameter.transWay = TransWay.GET;
		netWorkProcess.processThread(getActivity(), msgParameter);
	}

	private void setSelectTab(int id)
	{
		// The selected tab gets the black background, a visible check icon and white text, and the
		// other tab the reverse; an id matching neither case changes nothing.
		switch (id)
		{
		case R.id.city_to_school_ll:
			mCityToSchoolLl.setBackgroundResource(R.drawable.black_bg);
			mCityToSchoolCheckedIv.setVisibility(View.VISIBLE);
			mSchoolToCityLl.setBackgroundResource(R.drawable.border_bg);
			mSchoolToCityCheckedIv.setVisibility(View.INVISIBLE);

			mCityToSchoolTv.setTextColor(Color.WHITE);
			mSchoolToCityTv.setTextColor(Color.BLACK);

			mTabStatusType = Destination.CityToDrivingSchool;
			break;
		case R.id.school_to_city_ll:
			mCityToSchoolLl.setBackgroundResource(R.drawable.border_bg);
			mCityToSchoolCheckedIv.setVisibility(View.INVISIBLE);
			mSchoolToCityLl.setBackgroundResource(R.drawable.black_bg);
			mSchoolToCityCheckedIv.setVisibility(View.VISIBLE);

			mCityToSchoolTv.setTextColor(Color.BLACK);
			mSchoolToCityTv.setTextColor(Color.WHITE);

			mTabStatusType = Destination.DrivingSchoolToCity;
			break;
		}
	}

	@Override
	public void onClick(View v)
	{
		// Only the two tab layouts use this listener, so the id always matches a case in
		// setSelectTab.
		setSelectTab(v.getId());
	}

	@Override
	public void parseResponseData(MessageParameter mp) throws JSONException
	{
		// Returns early only when no object was parsed from a JSON response.
		if (mp.messageInfo == null && mp.isJsonType)
			return;
		switch (mp.msgType)
		{
		case 10019:
			mBusInfoDate = ((DirectLineInfo) mp.messageInfo).getBbus();
			mMyAdapter.setData(mBusInfoDate);
			break;
		}
	}

	@Override
	public String prepareURL(MessageParameter mp, Map<String, String> params) throws JSONException
	{
		// Stays empty for any message type other than 10019.
		String url = "";
		SharedPreferences mySharedPreferences = getActivity()
				.getSharedPreferences("ticket_info", Activity.MODE_PRIVATE);

		// Falls back to "pridatra" and an empty uid when nothing is stored.
		String appkey = mySharedPreferences.getString("appkey", "pridatra");
		String uid = mySharedPreferences.getString("uid", "");

		// appkey, uid and btypeid are added for every request regardless of message type.
		params.put("appkey", appkey);
		params.put("uid", uid);

		params.put("btypeid", getIntent().getStringExtra("btypeid"));

		switch (mp.msgType)
		{
		case 10019:
			url = "IfGetBBusList";
			break;
		}
		return url;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// Clearing the previous flag keeps one row selected: tapping row 2 and then row 5 clears
		// row 2, sets row 5, and leaves mCurSelectPostion at 5.
		if (mCurSelectPostion != -1)
		{
			mBusInfoDate.get(mCurSelectPostion).setSelected(false);
		}
		mCurSelectPostion = position;

		mBusInfoDate.get(mCurSelectPostion).setSelected(true);
		// Redraws the rows so the check icons reflect the new selection.
		mMyAdapter.notifyDataSetChanged();

		Intent intent = new Intent();
		intent.setClass(this, DriveSchoolGoAndBack_B_Activity.class);
		intent.putExtra("a_tab_status_type", mTabStatusType);
		intent.putExtra("list_select_name",
				mBusInfoDate.get(mCurSelectPostion).getName());
		intent.putExtra("bbid", mBusInfoDate.get(mCurSelectPostion).getId());
		intent.putExtra("price", mBusInfoDate.get(mCurSelectPostion).getPrice());
		intent.putExtra("lineimg", mBusInfoDate.get(mCurSelectPostion).getLineimg());
		startActivity(intent);
	}

	private class MyAdapter extends BaseAdapter
	{
		private List<IdAndNameInfo> infos;

		void setData(List<IdAndNameInfo> infos)
		{
			this.infos = infos;
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			// Reports zero rows until setData supplies a list, so getView is not called before the
			// response.
			return infos != null ? infos.size() : 0;
		}

		@Override
		public IdAndNameInfo getItem(int position)
		{
			// Returns null for an empty or unset list.
			return infos != null && infos.size() != 0 ? infos.get(position)
					: null;
		}

		@Override
		public long getItemId(int position)
		{
			// Row ids are not used; every row reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// A new row inflates car_item and caches its views in a tag; a recycled row reuses
			// them.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.car_item, null);
				holder = new ViewHolder();
				holder.carNameTv = (TextView) convertView
						.findViewById(R.id.car_name_tv);
				holder.isCheckedIv = (ImageView) convertView
						.findViewById(R.id.is_checked_iv);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			IdAndNameInfo nameInfo = getItem(position);
			holder.carNameTv.setText(nameInfo.getName());
			// Black icon for the selected entry, grey for all others.
			holder.isCheckedIv
					.setBackgroundResource(nameInfo.isSelected() ? R.drawable.black_selected
							: R.drawable.grey_selected);
			return convertView;
		}
	}

	/**
	 * Caches one row's name text and check icon so recycled rows skip findViewById.
	 */
	private class ViewHolder
	{
		TextView carNameTv;
		ImageView isCheckedIv;
	}

}
