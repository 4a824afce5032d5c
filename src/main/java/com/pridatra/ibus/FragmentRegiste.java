/*
 * Runs the sign-up screen: a verification code is requested for the typed phone number, saved in
 * the "ticket_info" preferences, and later compared with the code the user enters before
 * registration is posted. Three AsyncTasks chain the work. SendTask fetches the code and hands the
 * reply to getData. NetTask posts the registration, and on reply "1" it sets flag and calls
 * changeFrang, which starts NetTask2 to log in with the same phone and password. A successful
 * login reply is parsed as JSON, its user fields are saved to the same preferences, a push alias
 * is set and the desktop screen opens.
 */
package com.pridatra.ibus;

import android.app.ProgressDialog;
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

import cn.jpush.android.api.JPushInterface;

import com.pridatra.ibus.network.NetWork;
import com.pridatra.ibus.network.TransWay;
import com.pridatra.ibus.tools.MakePassword;
import com.pridatra.ibus.tools.MyCount;
import com.pridatra.ibus.tools.Utils;
import com.pridatra.ibus.view.MyToast;
import com.pridatra.ibus.view.ProgressDialogOnKeyListener;
import com.pridatra.ibus.view.SlipButton;
import com.pridatra.ibus.view.webview.WebViewActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class FragmentRegiste extends BaseActivity implements View.OnClickListener {

	EditText my_username;

	EditText my_newpassword;

	EditText my_password_again;

	EditText my_phone;

	EditText my_msgKey;
	EditText my_invite;

	TextView serviceTv;

	SlipButton slipButton;

	private Button btSend, btok;

	private TextView tv;

	private String diagText = null;

	/**
	 * Set true by a "1" registration reply and cleared by changeFrang before it starts the login
	 * task, so that call starts one login; NetTask2 sets it true again after a successful login.
	 */
	private boolean flag = false;
	// 返回数据类
	private static final String FIELD = "identifying";
	/**
	 * Key of the user object inside a successful login reply, read by NetTask2.onPostExecute.
	 */
	private static final String LOGIN = "user";
	/**
	 * Countdown shared by the send-code button, built with 60000 and 1000; onClick hands it the
	 * button and starts it right after each code request goes out.
	 */
	MyCount myCount = new MyCount(60000, 1000);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_my_registe);

		my_username = (EditText) findViewById(R.id.my_username);
		my_newpassword = (EditText) findViewById(R.id.my_newpassword);
		my_password_again = (EditText) findViewById(R.id.my_password_again);
		my_phone = (EditText) findViewById(R.id.my_phoneNum);
		my_msgKey = (EditText) findViewById(R.id.msg_key);
		my_invite = (EditText) findViewById(R.id.my_invitKey);
		serviceTv=(TextView)findViewById(R.id.declare_service);
		serviceTv.setOnClickListener(this);
		slipButton = (SlipButton) findViewById(R.id.slipButton);
		btSend = (Button) findViewById(R.id.send_msgKey);
		findViewById(R.id.my_ok).setOnClickListener(this);
		findViewById(R.id.send_msgKey).setOnClickListener(this);
		tv = (TextView) findViewById(R.id.title);
		tv.setText("注册用户");
		// Empties any stored code at screen start, so compareMsgKey cannot match a code kept from
		// an earlier visit.
		init();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.my_ok:
			// The checks short-circuit left to right, so the first failing field stops the rest;
			// isPhoneNum shows its own toast when the number is rejected.
			if (analyseEditText(my_phone) && analyseEditText(my_msgKey)
					&& analyseEditText(my_newpassword)
					&& analyseEditText(my_password_again)
					&& analyseEditText(my_username)
					&& isPhoneNum(my_phone.getText().toString().trim())) {
				// The typed code must equal the one getData saved before the two password fields
				// are even compared.
				if (compareMsgKey()) {
					String password = my_newpassword.getText().toString()
							.trim();
					String password_again = my_password_again.getText()
							.toString()
							.trim();
					if (password.equals(password_again)) {
						NetTask netTask = new NetTask(getActivity());
						netTask.execute(getResources().getString(
								R.string.IfUserRegister));
					} else {
						// On mismatch both password fields are emptied and focus returns to the
						// first, so the pair is typed again.
						MyToast.makeText(getActivity(), R.string.pas_unequal, Toast.LENGTH_LONG)
								.show();
						my_newpassword.setFocusable(true);
						my_newpassword.setFocusableInTouchMode(true);
						my_newpassword.requestFocus();
						my_newpassword.requestFocusFromTouch();
						my_newpassword.setText("");
						my_password_again.setText("");
					}
				} else {
					// A wrong code clears only the code field; phone, name and passwords stay as
					// typed.
					MyToast.makeText(getActivity(), R.string.identify_wrong, Toast.LENGTH_LONG)
							.show();
					my_msgKey.setFocusable(true);
					my_msgKey.setFocusableInTouchMode(true);
					my_msgKey.requestFocus();
					my_msgKey.requestFocusFromTouch();
					my_msgKey.setText("");
				}
			}
			break;
		case R.id.send_msgKey:
			if (analyseEditText(my_phone)
					&& isPhoneNum(my_phone.getText().toString().trim())) {
				// A tap only sends a request when getTt() returns "00"; any other value makes the
				// tap do nothing.
				if (myCount.getTt().equals("00")) {
					myCount.setBt(btSend);
					SendTask sendTask = new SendTask(getActivity());
					sendTask.execute(getResources().getString(R.string.IfGetIdentifying));
					myCount.start();
				}
			}
			break;
			case R.id.declare_service:
				// Opens the service agreement page in WebViewActivity, passing its URL and title
				// as intent extras.
				Intent intent=new Intent(getApplicationContext(), WebViewActivity.class);
				intent.putExtra("webViewPath",getString(R.string.Service_agreement_url));
				intent.putExtra("title","香蕉巴士服务协议");
				startActivity(intent);
				break;
		}
	}

	private void changeFrang() {

		// Only acts after a "1" registration reply has set flag; resetting it first means this
		// call starts one login task.
		if (flag) {
			flag = false;
			NetTask2 netTask = new NetTask2(getActivity());
			netTask.execute(getResources().getString(R.string.IfUserLogin));
		}
	}

	private boolean compareMsgKey() {
		// The fallback "*****" is used when no code is stored at all; the typed code is trimmed
		// and compared exactly, case included.
		String msgKey = getActivity().getSharedPreferences("ticket_info",
				getActivity().MODE_PRIVATE).getString("identifyCod",
				"*****");
		return msgKey.equals(my_msgKey.getText().toString().trim());
	}

	private void getData(String result) {

		SharedPreferences mySharedPreferences = getActivity()
				.getSharedPreferences("ticket_info",
						getActivity().MODE_PRIVATE); // 创建一个私有的共享参数
		ObjectMapper objectMapper = new ObjectMapper();
		Map<String, Object> maps = null;
		try {
			// A parse failure leaves maps null and the method returns without writing, so the code
			// stored earlier stays the one compareMsgKey checks.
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
		// 获取返回数据
		List<Map<String, Object>> map = (List<Map<String, Object>>) maps
				.get(FIELD);
		// The reply carries a list under FIELD and only the first entry's "number" is kept; for
		// example {"identifying":[{"number":"123456"}]} stores "123456" as identifyCod, with the
		// typed phone saved next to it.
		String number = (String) map.get(0).get(
				"number");

		mySharedPreferences.edit().putString("identifyCod", number).commit();
		mySharedPreferences.edit()
				.putString("phonenum", my_phone.getText().toString().trim())
				.commit();
	}
	
	private void init() {
		SharedPreferences mySharedPreferences = getActivity()
				.getSharedPreferences("ticket_info",
						getActivity().MODE_PRIVATE); // 创建一个私有的共享参数
		// Called from onCreate, so each visit to the screen starts with no stored code.
		mySharedPreferences.edit().putString("identifyCod", "").commit();
	}

	private boolean isPhoneNum(String phone) {
		Utils utils=new Utils();
		boolean re;
		// The number rule lives in Utils.isMobileNum; this method only adds the error toast on
		// rejection.
		if (utils.isMobileNum(phone)) {
			re = true;
		} else {
			MyToast.makeText(getActivity(), "您输入的手机号码有误,请重新输入!", Toast.LENGTH_LONG).show();
			re = false;
		}
		return re;
	}

	private void changePage() {
		Intent intent = new Intent(getApplicationContext(),
				FragmentMyDesktop.class);
		startActivity(intent);
	}

	class NetTask extends AsyncTask<String, Integer, String> {

		protected Context context;

		public NetTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {

			// Gathers every form value and sends them as one POST in "UTF8"; the password goes
			// through MakePassword.getPwd, the same transform NetTask2 applies for login, so both
			// requests carry the same value.
			String phonenum = my_phone.getText().toString().trim();
			MakePassword makePassword = new MakePassword();
			String password = makePassword.getPwd(my_newpassword.getText()
					.toString().trim());
			String identityCod = my_msgKey.getText().toString().trim();
			String userName = my_username.getText().toString().trim();
			// The sex value is read from a SlipButton created here, not from the slipButton field
			// bound in onCreate.
			SlipButton slipButton = new SlipButton(getActivity());
			String sex = slipButton.sex;
			String invite = my_invite.getText().toString().trim();
			String result = null;
			SharedPreferences sharedPreferences = context
					.getSharedPreferences("ticket_info",
							getActivity().MODE_PRIVATE); // 创建一个私有的共享参数
			String appkey = sharedPreferences.getString("appkey", "");

			NetWork netWork = new NetWork();

			Map<String, String> map = new HashMap<String, String>();
			map.put("phone", phonenum);
			map.put("password", password);
			map.put("identifying", identityCod);
			try {
				// The catch only covers an unknown charset name; if it fires, result stays null
				// and onPostExecute shows the failure toast.
				map.put("name", new String(userName.getBytes(), "UTF8"));
				map.put("sex", new String(sex.getBytes(), "UTF8"));
				map.put("invite", invite);
				map.put("appkey", appkey);
				result = netWork.getDataFromNetwork(TransWay.POST,
						getResources().getString(R.string.IfUserRegister), map,
						"UTF8");
				System.out.println("************************" + result);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Reply codes: "1" success, "2" already registered, "3" wrong code; null, empty and
			// any other text count as failure.
			if (result == null || result.equals("")) {

				MyToast.makeText(getActivity(), R.string.faile_do, Toast.LENGTH_LONG).show();
			} else {
				if (result.equals("1")) {

					// flag has to be set before changeFrang, which does nothing while it is false.
					flag = true;
					MyToast.makeText(getActivity(), R.string.regeist_success, Toast.LENGTH_LONG)
							.show();
					changeFrang();

				} else if (result.equals("2")) {
					MyToast.makeText(getActivity(), R.string.have_regeist, Toast.LENGTH_LONG)
							.show();
				} else if (result.equals("3")) {
					MyToast.makeText(getActivity(), R.string.identify_wrong, Toast.LENGTH_LONG)
							.show();
				} else {
					MyToast.makeText(getActivity(), R.string.faile_do, Toast.LENGTH_LONG).show();
				}

			}
		}

	}

	class NetTask2 extends AsyncTask<String, Integer, String> {

		ProgressDialog mPd = null;

		protected Context context;

		public NetTask2(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			// The dialog made here is dismissed first thing in onPostExecute; its key listener
			// also receives this task.
			mPd = ProgressDialog.show(getActivity(), null, "请稍后...");
			mPd.setOnKeyListener(new ProgressDialogOnKeyListener(mPd, this));
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			SharedPreferences sharedPreferences = context
					.getSharedPreferences("ticket_info",
							getActivity().MODE_PRIVATE); // 创建一个私有的共享参数
			String appkey = sharedPreferences.getString("appkey", "");

			NetWork netWork = new NetWork();

			Map<String, String> map = new HashMap<String, String>();
			String phone = my_phone.getText().toString().trim();
			MakePassword makePassword = new MakePassword();
			String pas = makePassword.getPwd(my_newpassword.getText()
					.toString()
					.trim());
			map.put("phone", phone);
			map.put("password", pas);
			map.put("appkey", appkey);

			// Login is a GET with the same trimmed phone and transformed password that
			// registration just posted, plus the stored appkey.
			String result = netWork.getDataFromNetwork(TransWay.GET,
					getResources().getString(R.string.IfUserLogin), map, null);
			System.out.println("************************" + result);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			mPd.dismiss();
			super.onPostExecute(result);
			// Replies "-1", "0" and "2" are errors; any other text is parsed as the JSON login
			// result, and a parse failure falls back to the login-failed toast.
			if (result.equals("-1")) {
				MyToast.makeText(getActivity(), R.string.wrong_appkey, Toast.LENGTH_LONG).show();
			} else if (result.equals("0")) {
				MyToast.makeText(getActivity(), R.string.login_fail, Toast.LENGTH_LONG).show();
			} else if (result.equals("2")) {
				MyToast.makeText(getActivity(), R.string.phone_pas_wrong, Toast.LENGTH_LONG)
						.show();
			} else {

				SharedPreferences mySharedPreferences = getActivity()
						.getSharedPreferences("ticket_info",
								getActivity().MODE_PRIVATE); // 创建一个私有的共享参数
				ObjectMapper objectMapper = new ObjectMapper();
				try {
					Map<String, Object> maps = objectMapper.readValue(result,
							Map.class);
					// 获取返回数据
					LinkedHashMap<String, Object> dataMaps = (LinkedHashMap<String, Object>) maps
							.get(LOGIN);
					// Fields come from the "user" object; the stored password is recomputed with
					// the same getPwd call used for the request, so preferences hold the
					// transformed value, not the typed one.
					String userId = (String) dataMaps.get("id");
					String phoneNum = (String) dataMaps.get("phone");
					String sex = (String) dataMaps.get("sex");
					String name = (String) dataMaps.get("name");
					String myinvite = (String) dataMaps.get("myinvite");
					// 在本地保存用户数据以来登陆
					mySharedPreferences
							.edit()
							.putString("phonenum",
									phoneNum)
							.commit();
					mySharedPreferences
							.edit()
							.putString(
									"password",
									new MakePassword()
											.getPwd(my_newpassword.getText()
													.toString().trim()))
							.commit();
					mySharedPreferences
							.edit()
							.putString("uid", userId)
							.commit();
					mySharedPreferences.edit()
							.putString("sex", sex).commit();
					mySharedPreferences.edit()
							.putString("myinvite", myinvite).commit();
					mySharedPreferences.edit()
							.putString("name", name).commit();
					// The "login" marker is written after all user fields, then the user id
					// becomes the push alias before the desktop opens.
					mySharedPreferences.edit()
							.putString("login", "ok").commit();

					// 设置极光推送的alias
					JPushInterface.setAlias(getActivity(), userId, null);
					flag = true;
					changePage();

				} catch (JsonParseException e) {
					e.printStackTrace();
					MyToast.makeText(getActivity(), R.string.login_fail, Toast.LENGTH_LONG).show();
				} catch (JsonMappingException e) {
					e.printStackTrace();
					MyToast.makeText(getActivity(), R.string.login_fail, Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					e.printStackTrace();
					MyToast.makeText(getActivity(), R.string.login_fail, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	class SendTask extends AsyncTask<String, Integer, String> {

		protected Context context;

		public SendTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			SharedPreferences sharedPreferences = context
					.getSharedPreferences("ticket_info",
							getActivity().MODE_PRIVATE); // 创建一个私有的共享参数
			String appkey = sharedPreferences.getString("appkey", "");

			NetWork netWork = new NetWork();

			Map<String, String> map = new HashMap<String, String>();
			// Asks for a code for the typed phone with an empty uid and type "1", since no account
			// exists yet.
			map.put("uid", "");
			map.put("type", "1");
			map.put("phone", my_phone.getText().toString().trim());
			map.put("appkey", appkey);

			String result = netWork.getDataFromNetwork(TransWay.GET,
					getResources().getString(R.string.IfGetIdentifying), map, null);
			System.out.println("************************" + result);
			return result;
		}


		@Override
		protected void onPostExecute(String result) {
			// Empty or "0" is a failed request and "-1" a bad appkey; any other reply is taken as
			// the JSON code reply and passed to getData.
			if (result.equals("") || result.equals("0")) {
				MyToast.makeText(getActivity(), R.string.request_fail, Toast.LENGTH_LONG).show();
			} else {
				if (result.equals("-1")) {
					MyToast.makeText(getActivity(), R.string.wrong_appkey, Toast.LENGTH_LONG)
							.show();
				} else {
					MyToast.makeText(getActivity(), R.string.send_identify_success, Toast.LENGTH_LONG)
							.show();
					getData(result);
				}
			}
		}
	}
}
