/*
 * Lets the user view, add and remove the vehicles tied to their account through xUtils HTTP calls.
 * onCreate attaches MyAdapter to the ListView and calls initLvData, which fetches the car list;
 * dataSetChanged parses it with Jackson and hands the "carlist" rows to the adapter. Adding runs
 * onClick, then checkCarExist, which looks up matching numbers and offers them in a pick list,
 * then addMyCar, which posts the chosen one. A long press posts a delete. A "1" reply to an add or
 * delete calls initLvData again so the list matches the server, and each request returns early
 * when a preference value it needs is empty.
 */
package com.pridatra.ibus.my;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;
import com.pridatra.ibus.entity.CarListInfo;
import com.pridatra.ibus.view.MyToast;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/** 我的车辆设置
 */
public class MyCarSettingActivity extends BaseActivity implements AdapterView.OnItemLongClickListener,View.OnClickListener{

	ListView listView=null;
	/**
	 * Shows whatever list was last passed to setData; it starts empty.
	 */
	MyAdapter myAdapter=null;
	Button addButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_my_car_setting);
		setMyTitle(R.string.setting);
		listView=(ListView)findViewById(R.id.cars_id_lv);
		addButton=(Button)findViewById(R.id.add_btn);
		addButton.setOnClickListener(this);
		myAdapter=new MyAdapter();
		listView.setAdapter(myAdapter);
		listView.setOnItemLongClickListener(this);
		initLvData();
	}
	
	private void initLvData(){
		HttpUtils httpUtils=new HttpUtils();
		// Clears the xUtils response cache so this GET is not answered with a stored earlier
		// reply, which after an add or delete would still show the old list.
		httpUtils.sHttpCache.clear();
		RequestParams requestParams=new RequestParams();
		SharedPreferences mySharedPreferences= getActivity().getSharedPreferences("ticket_info",
				Activity.MODE_PRIVATE);
		String appkey=mySharedPreferences.getString("appkey", "");
		String uid=mySharedPreferences.getString("uid", "");
		// Without stored credentials no request is made and the list keeps its current rows.
		if (appkey.equals("")||uid.equals("")) {
			return;
		}
		requestParams.addQueryStringParameter("appkey", appkey);
		requestParams.addQueryStringParameter("uid", uid);
		httpUtils.send(HttpRequest.HttpMethod.GET, getResources().getString(R.string.IfGetMyCarList), requestParams, new RequestCallBack<String>() {
			
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				
				
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				// The server sends bare "0" or "-1" bodies for errors instead of JSON; these go to
				// popWarnToast, and any other body is treated as car-list JSON.
				if (arg0.result.equals("0")||arg0.result.equals("-1")) {
					popWarnToast(getActivity(), arg0.result);
					return;
				}
				dataSetChanged(arg0.result);
				
				
			}
		});
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Adapter items are maps of strings; the "carnumber" value is captured as final so the
		// dialog callback can send it.
		final String carNunber=((Map<String, String>)parent.getAdapter().getItem(position)).get("carnumber");
		new AlertDialog.Builder(this).setTitle("删除车辆").setMessage("是否要删除"+carNunber+"?")
		.setPositiveButton("删除", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				HttpUtils httpUtils=new HttpUtils();
				final RequestParams requestParams=new RequestParams();
				SharedPreferences mySharedPreferences= getActivity().getSharedPreferences("ticket_info",
						Activity.MODE_PRIVATE);
				String appkey=mySharedPreferences.getString("appkey", "");
				String uid=mySharedPreferences.getString("uid", "");
				// If a credential is missing, the dialog just closes and nothing is deleted.
				if (appkey.equals("")||uid.equals("")) {
					return;
				}
				requestParams.addBodyParameter("appkey", appkey);
				requestParams.addBodyParameter("uid", uid);
				requestParams.addBodyParameter("carnumber", carNunber);
				httpUtils.send(HttpRequest.HttpMethod.POST,  getResources().getString(R.string.IfDelMyCar), requestParams, new RequestCallBack<String>() {
					
					@Override
					public void onFailure(HttpException arg0, String arg1) {
						
						
					}
					
					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						// Reply codes are "0" request_fail, "-1" wrong_appkey, "1" success (the
						// list is reloaded) and "2" car_number_repeat; any other body shows
						// nothing.
						if (arg0.result.equals("0")) {
							MyToast.makeText(getActivity(), getActivity().getResources().getString(R.string.request_fail), Toast.LENGTH_LONG).show();
							
							
						}else if (arg0.result.equals("-1")) {
							MyToast.makeText(getActivity(), getActivity().getResources().getString(R.string.wrong_appkey), Toast.LENGTH_LONG).show();
							
						}else if (arg0.result.equals("1")) {
							initLvData();
							MyToast.makeText(getActivity(), getActivity().getResources().getString(R.string.success), Toast.LENGTH_LONG).show();
							
						}else if (arg0.result.equals("2")) {
							MyToast.makeText(getActivity(), getActivity().getResources().getString(R.string.car_number_repeat), Toast.LENGTH_LONG).show();
							
						}
						
					}
				});
			}
		}).setNegativeButton("取消", null)
		.show();
		// Returning false leaves the long press unconsumed, so the list's default long-press
		// handling still applies.
		return false;
	
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_btn:
			// Built in code as the dialog body and kept final so the confirm callback can read
			// what was typed.
			final EditText editText = new EditText(getActivity());// 动态创建一个文本框
			editText.setHint(R.string.plate_number_hint_desc);
			// setCanceledOnTouchOutside(false) is applied to the shown dialog, so tapping outside
			// does not throw away the typed text.
			new AlertDialog.Builder(this)
					.setTitle("增加车辆")
					.setView(editText)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String carNumber=editText.getText().toString();
							// Input with fewer than three non-space characters is rejected; for
							// example " A1 " trims to "A1", length 2. The untrimmed text is what
							// gets passed on.
							if (carNumber==null||carNumber.trim().length()<3) {
								MyToast.makeText(MyCarSettingActivity.this, R.string.plate_number_hint_desc, Toast.LENGTH_LONG).show();
								return;
							}
							checkCarExist(carNumber);
							
						}
					}).setNegativeButton("取消", null).show().setCanceledOnTouchOutside(false);
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Asks the server which known numbers match the typed text. Only appkey is required here, and
	 * uid is not sent.
	 */
	private void checkCarExist(final String carNumber){
		SharedPreferences mySharedPreferences= getActivity().getSharedPreferences("ticket_info",
				Activity.MODE_PRIVATE);
		String appkey=mySharedPreferences.getString("appkey", "");
		if (appkey.equals("")) {
			return;
		}
		HttpUtils httpUtils=new HttpUtils();
		RequestParams requestParams=new RequestParams();
		requestParams.addQueryStringParameter("appkey", appkey);
		requestParams.addQueryStringParameter("carnumber", carNumber);
		httpUtils.send(HttpRequest.HttpMethod.GET, getResources().getString(R.string.IfGetCarNumberLike), requestParams , new RequestCallBack<String>() {
			
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				
				
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				// "0" means no match and "-1" a bad appkey; any other body is parsed as a
				// CarListInfo.
				if ("0".equals(arg0.result)) {
					MyToast.makeText(MyCarSettingActivity.this, R.string.number_inexistence_desc, Toast.LENGTH_LONG).show();
					return;
				}else if ("-1".equals(arg0.result)) {
					MyToast.makeText(MyCarSettingActivity.this.getActivity(), MyCarSettingActivity.this.getActivity().getResources().getString(R.string.wrong_appkey), Toast.LENGTH_LONG).show();
					return;
				}
				
				CarListInfo data=null;
				// A parse failure is swallowed, data stays null, and the check below ends the flow
				// without a message.
				try {
					Gson gson=new Gson();
					data=gson.fromJson(arg0.result, CarListInfo.class);
				} catch (Exception e) {
					
				}
				if (data==null) {
					return;
				}
				AlertDialog.Builder alertDialog=new AlertDialog.Builder(MyCarSettingActivity.this);
				// The user picks from the server's numbers, so the number added is the chosen
				// entry, not the raw typed text; which indexes this array.
				final String[] datas=data.getCarListStr();
				alertDialog.setTitle(R.string.confirm_number_inexistence_desc);
				alertDialog.setItems(datas, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						addMyCar(datas[which]);
						
					}
				}).create().show();
				
				
			}
		});
	}
	
	/**
	 * Posts the chosen number for the stored user and reads the same reply codes as a delete.
	 */
	private void addMyCar(final String carNumber){
		HttpUtils httpUtils=new HttpUtils();
		final RequestParams requestParams=new RequestParams();
		SharedPreferences mySharedPreferences= getActivity().getSharedPreferences("ticket_info",
				Activity.MODE_PRIVATE);
		String appkey=mySharedPreferences.getString("appkey", "");
		String uid=mySharedPreferences.getString("uid", "");
		if (appkey.equals("")||uid.equals("")) {
			return;
		}
		requestParams.addBodyParameter("appkey", appkey);
		requestParams.addBodyParameter("uid", uid);
		requestParams.addBodyParameter("carnumber", carNumber);
		httpUtils.send(HttpRequest.HttpMethod.POST, getResources().getString(R.string.IfAddMyCar), requestParams, new RequestCallBack<String>() {
			
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				
				
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				if (arg0.result.equals("0")) {
					MyToast.makeText(getActivity(), getActivity().getResources().getString(R.string.request_fail), Toast.LENGTH_LONG).show();
					
					
				}else if (arg0.result.equals("-1")) {
					MyToast.makeText(getActivity(), getActivity().getResources().getString(R.string.wrong_appkey), Toast.LENGTH_LONG).show();
					
				}else if (arg0.result.equals("1")) {
					// Reloads from the server instead of inserting the row locally, so the list
					// shows what the server holds.
					initLvData();
					MyToast.makeText(getActivity(), getActivity().getResources().getString(R.string.success), Toast.LENGTH_LONG).show();
					
				}else if (arg0.result.equals("2")) {
					MyToast.makeText(getActivity(), getActivity().getResources().getString(R.string.car_number_repeat), Toast.LENGTH_LONG).show();
				}
				
				
			}
		});
	}

	
	/**
	 * Jackson reads the body into an untyped Map, and "carlist" is cast to rows of string maps. A
	 * missing key yields null, which the adapter shows as zero rows. Parse errors are only printed
	 * and leave the current list as it was.
	 */
	private void dataSetChanged(String re){
		ObjectMapper objectMapper=new ObjectMapper();
		try {
			Map map=objectMapper.readValue(re, Map.class);
			List<Map<String,String>> carList=(List<Map<String, String>>) map.get("carlist");
			myAdapter.setData(carList);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps the list reference it is given and redraws on each setData; it makes no copy.
	 */
	private class MyAdapter extends BaseAdapter{

		private List<Map<String, String>>  infos;
		
		void setData(List<Map<String, String>> infos){
			this.infos=infos;
			this.notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			// A null list counts as zero rows, so the adapter can be attached in onCreate before
			// any data arrives.
			return infos!=null?infos.size():0;
		}

		@Override
		public Map<String,String> getItem(int position) {
			// Null or empty gives null; otherwise the position indexes straight into the list.
			return infos!=null&&infos.size()!=0?infos.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			// Every id is 0, so nothing should rely on item ids.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			// Inflates a row only when there is no view to recycle, and caches its TextView in a
			// ViewHolder tag so reused rows skip findViewById.
			if (convertView==null) {
				convertView=LayoutInflater.from(MyCarSettingActivity.this.getActivity()).inflate(R.layout.cat_setting_item, null);
				holder=new ViewHolder();
				holder.carIdTv=(TextView)convertView.findViewById(R.id.car_id_tv);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			Map<String, String> carInfo=getItem(position);
			holder.carIdTv.setText(carInfo.get("carnumber"));
			return convertView;
		}
		
	}
	private class ViewHolder{
		TextView carIdTv;
		
	}

}
