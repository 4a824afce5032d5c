/*
 * Fetches the signed-in user's push message history from a server, shows it as a list, and opens a
 * message when its row is tapped. onCreate attaches the inner adapter to the ListView and calls
 * refreshHistorymsg. That method sends a GET with appkey and uid from the "ticket_info"
 * preferences, and on success stores the JSON "push" array in historyMsgs and passes it to the
 * adapter. onItemClick indexes that same list by row position and hands the row's fields to
 * GoHistoryMsg. The fetch runs again from onStop.
 */
package com.pridatra.ibus.jpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;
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

public class DisplayHistoryJpushMsg extends BaseActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Attached before any data exists; it reports zero rows until setData is called.
	 */
	private MyAdapter adapter = new MyAdapter();
	ListView listView;
	/**
	 * The same list object given to the adapter, so a tapped position matches the row that was
	 * drawn; null until the first successful response.
	 */
	List<Map<String, String>> historyMsgs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_jpush_history_msg);
		setMyTitle("\u5386\u53f2\u6d88\u606f");
        listView = (ListView) findViewById(R.id.list);
        listView.setDividerHeight(40);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        refreshHistorymsg();
	}
	
	private void refreshHistorymsg(){
    	HttpUtils httpUtils = new HttpUtils();
    	// Clears xUtils' shared response cache so a repeated GET with the same parameters is not
    	// answered from an earlier cached body.
    	HttpUtils.sHttpCache.clear();
        RequestParams requestParams = new RequestParams();
        // Missing keys default to the empty string, so the request is still sent with empty appkey
        // and uid values.
        SharedPreferences mySharedPreferences = getActivity().getSharedPreferences("ticket_info", Context.MODE_PRIVATE);
        String appkey = mySharedPreferences.getString("appkey", "");
    	String uid = mySharedPreferences.getString("uid", "");
    	requestParams.addQueryStringParameter("appkey", appkey);
    	requestParams.addQueryStringParameter("uid", uid);
    	 httpUtils.send(HttpRequest.HttpMethod.GET, getResources().getString(R.string.IfGetPushList), requestParams,new RequestCallBack<String>() {

             @Override
             public void onSuccess(ResponseInfo<String> responseInfo) {
             	// A body of exactly "0" or "-1" is an error code, not JSON; the code itself goes
             	// to popWarnToast and the current list stays as it is.
             	if(responseInfo.result.equals("0") || responseInfo.result.equals("-1")){
             		popWarnToast(getActivity(), responseInfo.result);
             		return;
             	}
             	ObjectMapper objectMapper = new ObjectMapper();
    	         Map<String, Object> maps;
    	         try {
    	         	// Parsed as a generic map; the "push" entry is cast unchecked, and a missing
    	         	// key gives null, which the adapter shows as zero rows.
    	         	maps = objectMapper.readValue(responseInfo.result, Map.class);
    		        historyMsgs = (List<Map<String, String>>) maps.get("push");
    		        adapter.setData(historyMsgs);
    	         } catch (JsonParseException e) {
    					e.printStackTrace();
    					MyToast.makeText(getActivity(), R.string.request_fail, Toast.LENGTH_LONG).show();
    				} catch (JsonMappingException e) {
    					e.printStackTrace();
    					MyToast.makeText(getActivity(), R.string.request_fail, Toast.LENGTH_LONG).show();
    				} catch (IOException e) {
    					e.printStackTrace();
    					MyToast.makeText(getActivity(), R.string.request_fail, Toast.LENGTH_LONG).show();
    				}
    		        
             	}
             

             @Override
             public void onFailure(HttpException error, String msg) {
            
             }
         });
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,long id) {
		Map<String, String> item = historyMsgs.get(position);
		GoHistoryMsg goHistoryMsg = new GoHistoryMsg(getActivity(), item.get("pid"), item.get("content"), item.get("type"), item.get("msg"));
		goHistoryMsg.jumpMsgItem();
	}
	
	@Override
	protected void onStop() {
		// Starts another fetch each time the activity stops; its result replaces historyMsgs and
		// the adapter data when the response arrives.
		refreshHistorymsg();
		super.onStop();
	}
	
	/**
	 * Keeps the three text views of one row, so a recycled convertView skips findViewById.
	 */
	class ViewHolder{
		TextView timeTv;
		TextView contentTv;
		TextView msgStatusTv;
	}
    
	class MyAdapter extends BaseAdapter {

		List<Map<String, String>> msgs;
		
		void setData(List<Map<String, String>> msgs){
			this.msgs = msgs;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// A null list, before the first response or when "push" is absent, counts as zero
			// rows.
			return msgs == null? 0 : msgs.size();
		}

		@Override
		public Map<String, String> getItem(int position) {
			return msgs == null? null :msgs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			 // A row is inflated only when there is none to recycle; the holder is stored as the
			 // view's tag and read back on reuse.
			 if(convertView == null){
				 convertView = LayoutInflater.from(getActivity()).inflate(R.layout.my_msg_item, null);
				 holder = new ViewHolder();
				 holder.timeTv = (TextView) convertView.findViewById(R.id.time_tv);
				 holder.contentTv = (TextView) convertView.findViewById(R.id.content_tv);
				 holder.msgStatusTv = (TextView) convertView.findViewById(R.id.msg_status_tv);
				 convertView.setTag(holder);
			 }else{
				holder = (ViewHolder) convertView.getTag();
			 }
			Map<String, String> item = msgs.get(position);
			holder.timeTv.setText(item.get("cdate"));
			holder.contentTv.setText(item.get("content"));
			String status = null;
			// Status "0" and "1" each pick one of two fixed labels; any other value sets no text,
			// so a recycled row keeps the label it showed before.
			if(item.get("status").equals("0")){
				status = "\u672a\u8bfb";
			}else if(item.get("status").equals("1")){
				status = "\u5df2\u8bfb";
			}
			if(status != null){
				holder.msgStatusTv.setText(status);
			}
			return convertView;
		}
	}
	
}
