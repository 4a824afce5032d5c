/*
 * Handles the first registration step: the user enters a phone number and requests a verification
 * code. A background thread asks the server for the code, and getData stores it under
 * "identifyCod" with the phone number in the "ticket_info" preferences. Pressing confirm compares
 * the typed code with the stored one and opens FragmentRegiste only if they match.
 */
package com.pridatra.ibus;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pridatra.ibus.network.NetWork;
import com.pridatra.ibus.network.TransWay;
import com.pridatra.ibus.view.MyToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class FragmentMyFirstRegiste extends BaseActivity implements View.OnClickListener {


	private TextView tv;
	private Button sendmsg;
	private Button btok;
	/**
	 * Sent as the "appkey" parameter of the verification code request.
	 */
	private String appKey="YOUR_APP_KEY";
	/**
	 * Key of the JSON list whose first element carries the code under "number".
	 */
	private static final String FIELD="identifying";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_myfirst_registe);
		sendmsg=(Button)findViewById(R.id.send_msg);//获取验证码
		btok=(Button)findViewById(R.id.my_ok);//确定下一步
		my_phonenum=(EditText)findViewById(R.id.my_phonenum);//输入手机号
		my_msg_ksy=(EditText)findViewById(R.id.my_msg_ksy);//输入验证码
		sendmsg.setOnClickListener(this);
		btok.setOnClickListener(this);
		tv=(TextView)findViewById(R.id.title);
		tv.setText("注册用户");
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onClick(View v) {
		getFragmentManager().beginTransaction();
		switch (v.getId()) {
		case R.id.my_ok:
			if(analyseEditText(my_phonenum) && analyseEditText(my_msg_ksy)){
				// Both fields must pass analyseEditText first. The stored code is compared with
				// the trimmed input, so surrounding spaces do not cause a mismatch.
				String key=getActivity().getSharedPreferences("ticket_info", Activity.MODE_PRIVATE).getString("identifyCod", "000000");//获取本地存储的验证码
				String msgKey=my_msg_ksy.getText().toString().trim();
				if(key.equals(msgKey)){//验证码正确跳转到注册界面
					Intent intent = new Intent(getApplicationContext(), FragmentRegiste.class);
					startActivity(intent);
				}else{//验证码输入错误
					showDialog("验证码输入错误,请重新输入!");
					// On a mismatch the code field takes focus and is cleared so the user can type
					// again.
					my_msg_ksy.setFocusable(true);//获取焦点
					my_msg_ksy.setFocusableInTouchMode(true);
					my_msg_ksy.requestFocus();
					my_msg_ksy.requestFocusFromTouch();
					my_msg_ksy.setText("");//重新输入验证码时,先将文本框清空	
				}
			}
			break;
		case R.id.send_msg:
			if(analyseEditText(my_phonenum)){//判断是否输入手机号
				sendIdentify();
			}
			break;
		default:
			break;
		}
	}



	//解析验证码
	private void getData(String result){
		// Runs on the worker thread. It returns without storing anything if the JSON fails to
		// parse. Otherwise it keeps the first list entry's number and the trimmed phone, each in a
		// separate commit.
		SharedPreferences mySharedPreferences=getActivity().getSharedPreferences("ticket_info", Activity.MODE_PRIVATE);
		ObjectMapper objectMapper = new ObjectMapper();
		Map<String, Object> maps = null;
		try {
			maps = objectMapper.readValue(result, Map.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  
		if (maps == null) {
			return;
		}
		List<Map<String, Object>> map=(List<Map<String, Object>>) maps.get(FIELD);
		String number=(String) map.get(0).get("number");
		mySharedPreferences.edit().putString("identifyCod", number).commit();
		mySharedPreferences.edit().putString("phonenum", my_phonenum.getText().toString().trim()).commit();//保存手机号到本地
	}


	EditText my_phonenum,my_msg_ksy;
	//请求验证码
	private void sendIdentify(){
		// The blocking network call runs on a new thread. An empty or "0" result posts the failure
		// message back to the UI thread; any other result goes to getData.
		new Thread(new Runnable() {
			String result="";
			@Override
			public void run() {
				NetWork netWork=new NetWork();
				Map<String, String> map=new HashMap<String, String>();
				map.put("uid", "");
				map.put("type", "1");
				map.put("phone", my_phonenum.getText().toString().trim());
				map.put("appkey", appKey);
				result = netWork.getDataFromNetwork(TransWay.GET, getResources().getString(R.string.IfGetIdentifying), map, null);
				System.out.println("************************"+result);
				if(result.equals("")||result.equals("0")){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showDialog(getString(R.string.request_fail));
						}
					});
				}else{
					getData(result);
				}
			}
		}).start();
	}

	/**
	 * Despite its name, this shows a toast for 5000 ms rather than a dialog.
	 */
	private void showDialog(String message){
		MyToast.makeText(getActivity(), message,5000).show();
	}
}
