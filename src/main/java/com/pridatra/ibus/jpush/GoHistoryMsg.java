/*
 * Acts on one push message according to its type. It either opens a screen for the message,
 * marking the message read on the server first, or sends a signed-out user to the login screen.
 * jumpMsgItem reads uid, phonenum and appkey from the "ticket_info" preferences and branches on
 * extraMsgType. Types 0, 1 and 4, and type 3 with content "0", start an activity at once through
 * startNewActivity. Type 2 runs RequestOrderDetail, whose onPostExecute starts BookItemActivity.
 * startNewActivity always launches ChangeMsgStatus with the message's pid before it starts the
 * intent.
 */
package com.pridatra.ibus.jpush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.pridatra.ibus.FragmentMyLand;
import com.pridatra.ibus.R;
import com.pridatra.ibus.my.BookItemActivity;
import com.pridatra.ibus.my.MyBalanceRechargeableFragment;
import com.pridatra.ibus.my.MyVipMonthlyActivity;
import com.pridatra.ibus.network.NetWork;
import com.pridatra.ibus.network.TransWay;
import com.pridatra.ibus.view.MyToast;
import com.pridatra.ibus.view.webview.WebViewActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class GoHistoryMsg {
	/**
	 * Used for preferences, resources and starting activities, and passed on to both background
	 * tasks.
	 */
	Context context;
	String pid;
	String content;
	/**
	 * extraMsgType selects the branch in jumpMsgItem, and extraMsgContent is that branch's
	 * argument: a page address for type 1, a booking id for type 2, a flag for type 3.
	 */
	String extraMsgType;
	String extraMsgContent;
	public GoHistoryMsg(Context context, String pid, String content, String extraMsgType, String extraMsgContent) {
		this.context = context;
		this.pid = pid;
		this.content = content;
		this.extraMsgType = extraMsgType;
		this.extraMsgContent = extraMsgContent;
	}
	
	public void jumpMsgItem() {
		SharedPreferences mySharedPreferences = context.getSharedPreferences("ticket_info", Context.MODE_PRIVATE);
        String uid = mySharedPreferences.getString("uid", "");
        String phonenum = mySharedPreferences.getString("phonenum", "");
        // An empty uid, including one whose key is missing, is treated as signed out.
        if(!uid.equals("")){
       	 Intent intent = null;
//       	 0：消息类型 1：链接类型 2：约单详情类型 3:跳转到余额充值界面 4:跳转到包月界面
       	 Bundle myBundle = new Bundle();
       	 // The shared bundle is filled only by types 0 and 4, each putting the message text under
       	 // "content".
       	 if(extraMsgType.equals("0")){
       		 intent = new Intent(context, DisplayJpushMsg.class);
       		 myBundle.putString("content", content);
       		 intent.putExtras(myBundle);
       		 startNewActivity(context, intent);
       	 }else if(extraMsgType.equals("1")){
        	 String appkey = mySharedPreferences.getString("appkey", "");
    		 intent = new Intent(context, WebViewActivity.class);
    		 // Credentials are appended after a literal "?"; for example content "P" with uid 7,
    		 // phone 138 and appkey k gives "P?uid=7&uph=138&appkey=k".
    		 intent.putExtra("webViewPath", extraMsgContent + "?" + "uid=" + uid + "&" + "uph=" + phonenum + "&" + "appkey=" + appkey);
    		 startNewActivity(context, intent);
    	 }else if(extraMsgType.equals("2")){
     		 String rtype = null;
    		 // The booking id's first letter chooses the rtype, in either case: b gives 1, c gives
    		 // 3, d gives 4. Any other letter sends no request, and the message is not marked
    		 // read, because only startNewActivity does that.
    		 if(extraMsgContent.startsWith("b") || extraMsgContent.startsWith("B")){
    			 rtype = "1";
    		 }else if(extraMsgContent.startsWith("c") || extraMsgContent.startsWith("C")){
    			 rtype = "3";
    		 }else if(extraMsgContent.startsWith("d") || extraMsgContent.startsWith("D")){
    			 rtype = "4";
    		 }
    		 if(rtype != null){
 				String url = context.getResources().getString(R.string.IfGetReserve);
 				// Positional arguments: endpoint, booking id and rtype, read by index in
 				// RequestOrderDetail.doInBackground.
 				String[] params = {url, extraMsgContent, rtype};
 				RequestOrderDetail task  = new RequestOrderDetail(context);
 				task.execute(params);
    		 }
    	 }else if(extraMsgType.equals("3")){
    		 // Only content "0" opens the recharge screen; any other value does nothing.
    		 if(extraMsgContent.equals("0")){
    			 intent = new Intent(context, MyBalanceRechargeableFragment.class);
    			 startNewActivity(context, intent);
    		 }
    	 }else if(extraMsgType.equals("4")){
    		 intent = new Intent(context, MyVipMonthlyActivity.class);
    		 myBundle.putString("content", content);
       		 intent.putExtras(myBundle);
       		 startNewActivity(context, intent);
    	 }
        }else {
         MyToast.makeText(context, R.string.no_login, Toast.LENGTH_SHORT).show();
         Intent loginIntent = new Intent(context, FragmentMyLand.class);
         // NEW_TASK allows starting from a context that is not an activity; CLEAR_TOP reuses an
         // existing login instance by finishing the activities above it.
         loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 Bundle bundle = new Bundle();
		 bundle.putBoolean("isGoBack", true);
		 loginIntent.putExtras(bundle);
         context.startActivity(loginIntent);
        }
	}
	
	/**
	 * Marks the message read before launching. setFlags overwrites any flags the intent already
	 * carried, leaving only NEW_TASK.
	 */
	public void startNewActivity(Context context, Intent intent){
		changeMsgStatus();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 	    context.startActivity(intent);
	}
	
	private void changeMsgStatus(){
		String url = context.getResources().getString(R.string.IfPushReadSet);
		// params[0] is the endpoint and params[1] the pid, read by index in ChangeMsgStatus.
		String[] params = {url, pid};
		ChangeMsgStatus task = new ChangeMsgStatus(context);
		task.execute(params);
	}
	
	
	@SuppressWarnings({ "unchecked" })
	class ChangeMsgStatus extends AsyncTask<String, Integer, String>{
		protected Context context;
		
		public ChangeMsgStatus(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			NetWork network = new NetWork();
	        Map<String, String> map = new HashMap<String, String>();
	        SharedPreferences mySharedPreferences = context.getSharedPreferences("ticket_info", Context.MODE_PRIVATE);
			String appkey = mySharedPreferences.getString("appkey", "");
			String uid = mySharedPreferences.getString("uid", "");
			map.put("appkey", appkey);
			map.put("uid", uid);
			map.put("pid", params[1]);
			String result = network.getDataFromNetwork(TransWay.GET , params[0], map, null); 
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
	
	
	@SuppressWarnings("unchecked")
	class RequestOrderDetail extends AsyncTask<String, Integer, String>{
			protected Context context;
			
			public RequestOrderDetail(Context context) {
				this.context = context;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			
			@Override
			protected String doInBackground(String... params) {
				 NetWork network = new NetWork();
		         Map<String, String> map = new HashMap<String, String>();
		         SharedPreferences mySharedPreferences = context.getSharedPreferences("ticket_info", Context.MODE_PRIVATE);
				 String appkey = mySharedPreferences.getString("appkey", "");
				 map.put("appkey", appkey);
				 map.put("rid", params[1]);
				 map.put("type", params[2]);
				 String result = network.getDataFromNetwork(TransWay.GET , params[0], map, null); 
				return result;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);	
				// A body of "0" or "-1" is an error code: "0" shows request_fail and "-1" shows
				// wrong_appkey, and nothing is opened.
				if(result.equals("0")){
					MyToast.makeText(context, context.getResources().getString(R.string.request_fail), Toast.LENGTH_LONG).show();
					return;
				}else if(result.equals("-1")){
					MyToast.makeText(context, context.getResources().getString(R.string.wrong_appkey), Toast.LENGTH_LONG).show();
					return;
				}
				
				ObjectMapper objectMapper = new ObjectMapper();
		         try {
					Map<String, Object> maps = objectMapper.readValue(result, Map.class);
					// Only the first element of "reserve" is used; an empty or missing list throws
					// and lands in the generic Exception handler below.
					Map<String,String>  orderDeailMap = ((List<Map<String, String>>) maps.get("reserve")).get(0);
					Intent intent = new Intent(context, BookItemActivity.class);
					Bundle bundle = new Bundle();
					// Server field names map to different extra keys: lname goes to "lid", sorder
					// to "sid" and rid to "orderNumber".
					bundle.putString("lid", orderDeailMap.get("lname"));
					bundle.putString("sid", orderDeailMap.get("sorder"));
					bundle.putString("date", orderDeailMap.get("date"));
					bundle.putString("time", orderDeailMap.get("time"));
					bundle.putString("orderNumber", orderDeailMap.get("rid"));
					bundle.putString("status", orderDeailMap.get("status"));
					bundle.putString("rtype", orderDeailMap.get("rtype"));
					bundle.putString("busnumber", orderDeailMap.get("busnumber"));
					intent.putExtras(bundle);
    				// Calls the outer startNewActivity, so a booking message is marked read only
    				// after its details have loaded and parsed.
    				startNewActivity(context, intent);
		         } catch (JsonParseException e) {
						e.printStackTrace();
						MyToast.makeText(context, context.getResources().getString(R.string.request_fail), Toast.LENGTH_LONG).show();
					} catch (JsonMappingException e) {
						e.printStackTrace();
						MyToast.makeText(context, context.getResources().getString(R.string.request_fail), Toast.LENGTH_LONG).show();
					} catch (IOException e) {
						e.printStackTrace();
						MyToast.makeText(context, context.getResources().getString(R.string.request_fail), Toast.LENGTH_LONG).show();
					}catch (Exception e) {
						e.printStackTrace();
						MyToast.makeText(context, context.getResources().getString(R.string.request_fail), Toast.LENGTH_LONG).show();
					}
			}
		}
}
