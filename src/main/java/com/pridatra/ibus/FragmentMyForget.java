/*
 * Password-reset screen in two steps: a verification code is requested for a phone number, then a
 * new password is submitted with that code. SendTask sends phone, type "2" and the stored appkey
 * to the IfGetIdentifying address, and on success getData stores the returned code and the phone
 * in the "ticket_info" preferences. The confirm button checks every field, the phone format and
 * that both passwords match, then compares the typed code with the stored "identifyCod". Only on a
 * match does NetTask post the new password. A server reply of "1" sets flag, and exchangeFrag then
 * opens the login screen.
 */
package com.pridatra.ibus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pridatra.ibus.network.NetWork;
import com.pridatra.ibus.network.TransWay;
import com.pridatra.ibus.tools.MakePassword;
import com.pridatra.ibus.tools.MyCount;
import com.pridatra.ibus.tools.Utils;
import com.pridatra.ibus.view.MyToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class FragmentMyForget extends BaseActivity implements View.OnClickListener {
	private EditText my_forget_ksy, my_forget_phone;
	/**
	 * Key in the send-code reply whose value is a list of objects carrying the code under
	 * "number".
	 */
	private static final String FIELD = "identifying";
	private EditText my_forget_password;
	private EditText my_forget_psw2;
	private Button my_ok;
	private Button my_send_msg;
	private TextView tv;
	private boolean flag = false;
	/**
	 * Shared countdown for the send-code button, which gets bound to the button just before each
	 * start.
	 */
	MyCount myCount = new MyCount(60 * 1000, 1000); // 时间用于设置倒计时

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_my_forget);
		my_ok = (Button) findViewById(R.id.my_forget_ok);
		my_send_msg = (Button) findViewById(R.id.send_forget_msg);
		my_forget_password = (EditText) findViewById(R.id.my_forget_password);
		my_forget_phone = (EditText) findViewById(R.id.my_forget_phone);
		my_forget_psw2 = (EditText) findViewById(R.id.my_forget_psw2);
		my_forget_ksy = (EditText) findViewById(R.id.my_forget_ksy);
		my_ok.setOnClickListener(this);
		my_send_msg.setOnClickListener(this);
		tv = (TextView) findViewById(R.id.title);// 标题
		tv.setText("忘记密码");
	}

	public void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		getFragmentManager().beginTransaction();
		switch (v.getId()) {
		case R.id.send_forget_msg:
			if(analyseEditText(my_forget_phone)&&
					isPhoneNum(my_forget_phone.getText().toString().trim())&&myCount.getTt().equals("00")){
				myCount.setBt(my_send_msg);
				SendTask sendTask = new SendTask(getActivity());
				sendTask.execute(getResources().getString(
						R.string.IfGetIdentifying));
				myCount.start();
			}
		
			break;
		case R.id.my_forget_ok:
			// 判断密码和确认密码是否相同，判断识别码是否正确
			if(analyseEditText(my_forget_phone)&&analyseEditText(my_forget_password)&&analyseEditText(my_forget_psw2)
					&&analyseEditText(my_forget_ksy)&&isPhoneNum(my_forget_phone.getText().toString().trim())){
				String psw=my_forget_password.getText().toString().trim();
				String psw2=my_forget_psw2.getText().toString().trim();
				if(psw.equals(psw2)){
					// The code typed by the user is checked here against the one getData saved,
					// before any request is sent.
					SharedPreferences ticketInfo = getActivity()
							.getSharedPreferences("ticket_info", Context.MODE_PRIVATE);
					// If no code has been fetched yet, the fallback "000000" is what gets
					// compared.
					String key = ticketInfo.getString("identifyCod", "000000");
					String msgKey=my_forget_ksy.getText().toString().trim();
					if (key.equals(msgKey)) {
						NetTask netTask = new NetTask(getActivity());
						netTask.execute(getResources().getString(
								R.string.IfEditPassword));
					} else {
						MyToast.makeText(getActivity(), R.string.identify_wrong,
								Toast.LENGTH_LONG).show();
						// The focus calls and clearing the field send the user back to retype the
						// code.
						my_forget_ksy.setFocusable(true);
						my_forget_ksy.setFocusableInTouchMode(true);
						my_forget_ksy.requestFocus();
						my_forget_ksy.requestFocusFromTouch();
						my_forget_ksy.setText("");
					}
				}else{
					MyToast.makeText(getActivity(), R.string.pas_unequal, Toast.LENGTH_LONG).show();
					// Both password fields are cleared so the pair has to be entered again from
					// scratch.
					my_forget_password.setFocusable(true);
					my_forget_password.setFocusableInTouchMode(true);
					my_forget_password.requestFocus();
					my_forget_password.requestFocusFromTouch();
					my_forget_psw2.setText("");
					my_forget_password.setText("");
				}
			}
			
			break;
		default:
			break;
		}
	}

	// 获取发送之后的识别码
	private void getData(String result) {

		// Runs from SendTask.onPostExecute on the UI thread, with the raw reply text.
		SharedPreferences mySharedPreferences = getActivity()
				.getSharedPreferences("ticket_info", MODE_PRIVATE);
		// 获取识别码
		ObjectMapper objectMapper = new ObjectMapper();
		Map<String, Object> maps = null;
		try {
			maps = objectMapper.readValue(result,
					Map.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A reply that fails to parse leaves the stored code and phone unchanged.
		if (maps == null) {
			return;
		}
		// Only the first list element is read; for example {"identifying":[{"number":"123456"}]}
		// stores "123456" as identifyCod.
		List<Map<String, Object>> map = (List<Map<String, Object>>) maps
				.get(FIELD);
		String number = (String) map.get(0).get("number");
		mySharedPreferences.edit().putString("identifyCod", number)
				.commit();
		// The phone number is saved together with the code, in a second commit.
		mySharedPreferences
				.edit()
				.putString("phonenum", my_forget_phone.getText().toString().trim())
				.commit();
	}

	/**
	 * The flag is reset before starting the login screen, so one success opens it at most once.
	 */
	private void exchangeFrag() {
		if (flag) {
			flag = false;
			Intent intent = new Intent(getApplicationContext(),
					FragmentMyLand.class);
			startActivity(intent);
		}
	}

	/**
	 * 检测手机号码的合理性
	 * 
	 * @param phone
	 * @return true 号码有效 false 号码有误
	 */
	private boolean isPhoneNum(String phone) {
		// Also shows a toast when the number fails Utils.isMobileNum, so callers only need the
		// boolean.
		boolean re;
		if (Utils.isMobileNum(phone)) {
			re = true;
		} else {
			MyToast.makeText(getActivity(), "您输入的手机号码有误,请重新输入!",
					Toast.LENGTH_LONG).show();
			re = false;
		}
		return re;
	}

	class NetTask extends AsyncTask<String, Integer, String> {
		protected Context context;

		public NetTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {// 提交新密码
			// The new password is taken from the confirm field, which onClick has already checked
			// to equal the first one.
			SharedPreferences mySharedPreferences = getActivity()
					.getSharedPreferences("ticket_info",
							Context.MODE_PRIVATE);
			MakePassword makePassword = new MakePassword();
			String pak = my_forget_psw2.getText().toString().trim();
			// The server receives the value MakePassword.getPwd derives, not the typed text.
			String password = makePassword.getPwd(pak);
			String identityCod = my_forget_ksy.getText().toString().trim();// 用户输入的验证码,由服务器核对
			String appkey = mySharedPreferences.getString("appkey", "");
			NetWork netWork = new NetWork();
			Map<String, String> map = new HashMap<String, String>();
			map.put("phone", my_forget_phone.getText().toString().trim());
			map.put("password", password);
			map.put("identifying", identityCod);
			map.put("appkey", appkey);

			String result = netWork.getDataFromNetwork(TransWay.POST,
					getResources().getString(R.string.IfEditPassword), map,
					null);
			System.out.println("************************" + result);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Reply codes: "-1" bad appkey, "1" changed, "2" wrong code; anything else counts as
			// failure.
			if (result.equals("-1")) {
				MyToast.makeText(getActivity(), R.string.wrong_appkey,
						Toast.LENGTH_LONG).show();
			} else if (result.equals("1")) {
				// flag must be set before exchangeFrag, which does nothing while it is false.
				flag = true;
				exchangeFrag();
				MyToast.makeText(getActivity(), R.string.change_pas_succsee,
						Toast.LENGTH_LONG).show();
			} else if (result.equals("2")) {
				MyToast.makeText(getActivity(), R.string.identify_wrong,
						Toast.LENGTH_LONG).show();
			} else {
				MyToast.makeText(getActivity(), R.string.faile_do,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	// 执行发送向手机发送验证码请求
	class SendTask extends AsyncTask<String, Integer, String> {
		protected Context context;

		public SendTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			SharedPreferences mySharedPreferences = context
					.getSharedPreferences("ticket_info",
							Context.MODE_PRIVATE);
			String appkey = mySharedPreferences.getString("appkey", "");
			NetWork netWork = new NetWork();
			Map<String, String> map = new HashMap<String, String>();
			// The request carries an empty uid and type "2", and takes the appkey from the shared
			// preferences.
			map.put("uid", "");
			map.put("type", "2");
			map.put("phone", my_forget_phone.getText().toString().trim());
			map.put("appkey", appkey);
			String result = netWork.getDataFromNetwork(TransWay.GET,
					getResources().getString(R.string.IfGetIdentifying), map,
					null);
			System.out.println("************************" + result);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Any reply other than "", "0" or "-1" is taken as success and passed to getData as
			// JSON.
			if (result.equals("") || result.equals("0")) {
				MyToast.makeText(getActivity(), R.string.request_fail,
						Toast.LENGTH_LONG).show();
			} else if (result.equals("-1")) {
				MyToast.makeText(getActivity(), R.string.wrong_appkey,
						Toast.LENGTH_LONG).show();
			} else {
				MyToast.makeText(getActivity(), R.string.send_identify_success,
						Toast.LENGTH_LONG).show();
				getData(result);
			}
		}
	}

}
