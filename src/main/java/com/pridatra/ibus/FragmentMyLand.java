/*
 * Login screen backed by the "ticket_info" preferences it shares with the other screens. onCreate
 * first checks whether "login" is already "ok" and, if so, opens FragmentMyDesktop. An optional
 * "isGoBack" extra decides what happens after a later login: finish and return to the caller, or
 * open the desktop. NetTask shows a progress dialog, sends phone, the getPwd-derived password and
 * appkey, and on success stores the returned user profile, marks the login and sets the push alias
 * to the user id. exchangeFlag acts only after flag has been set by a successful login. The
 * register and forget-password links just start their own screens.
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
import com.pridatra.ibus.view.MyToast;
import com.pridatra.ibus.view.ProgressDialogOnKeyListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class FragmentMyLand extends BaseActivity implements View.OnClickListener {
	private Button my_land;
	private TextView my_regist;
	private TextView my_forget;
	EditText my_phonenum;
	EditText my_passw;
	private TextView tv;
	Boolean flag = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_mylanding);
		alreadyLogIn();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// isGoback is declared further down, but its field initializer has already run to
			// false at construction, so a missing extra means "not going back".
			isGoback = bundle.getBoolean("isGoBack");
		}
		// Without the go-back mode, switchLinearLayou(3) is called before the views are bound.
		if (!isGoback)
			switchLinearLayou(3);
		my_land = (Button) findViewById(R.id.my_land);
		my_regist = (TextView) findViewById(R.id.my_registe);
		my_forget = (TextView) findViewById(R.id.my_forget);
		my_phonenum = (EditText) findViewById(R.id.my_phonenum);
		my_passw = (EditText) findViewById(R.id.my_passw);
		my_land.setOnClickListener(this);
		my_regist.setOnClickListener(this);
		my_forget.setOnClickListener(this);
		tv = (TextView) findViewById(R.id.title);// 标题
		tv.setText("登录");
	}

	public void onPause() {
		super.onPause();
	}

	/**
	 * Key of the user object inside a successful login reply.
	 */
	private static final String FIELD = "user";
	boolean isGoback = false;

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.my_land:
			// A login request starts only when both fields pass analyseEditText.
			if (analyseEditText(my_phonenum) && analyseEditText(my_passw)) {
				NetTask netTask = new NetTask(getActivity());
				netTask.execute(getResources().getString(
						R.string.IfUserLogin));
			}
			break;
		case R.id.my_registe:
			intent = new Intent(getApplicationContext(), FragmentRegiste.class);
			startActivity(intent);
			break;
		case R.id.my_forget:
			Intent fragmentMyForgetIntent = new Intent(getApplicationContext(),
					FragmentMyForget.class);
			startActivity(fragmentMyForgetIntent);
			break;
		default:
			break;
		}

	}

	/**
	 * Checked once per onCreate; a stored "ok" marker skips straight to the desktop, though this
	 * screen itself still goes on to set up its views.
	 */
	private void alreadyLogIn() {
		SharedPreferences ticketInfo = getActivity().getSharedPreferences(
				"ticket_info", Context.MODE_PRIVATE);
		String mark = ticketInfo.getString("login", "");
		if (mark.equals("ok")) {
			Intent fragmentMyDeskIntent = new Intent(getApplicationContext(),
					FragmentMyDesktop.class);
			startActivity(fragmentMyDeskIntent);
			flag = false;
		}
	}

	/**
	 * Called after a successful login; with isGoback the activity finishes, otherwise the desktop
	 * opens, and flag is cleared so a repeat call does nothing.
	 */
	public void exchangeFlag() {
		if (flag) {
			if (isGoback) {
				this.finish();
			} else if (!isGoback) {
				Intent fragmentMyDeskIntent = new Intent(
						getApplicationContext(), FragmentMyDesktop.class);
				startActivity(fragmentMyDeskIntent);
			}
			flag = false;
		}
	}

	class NetTask extends AsyncTask<String, Integer, String> {
		ProgressDialog mPd = null;

		@Override
		protected void onPreExecute() {
			mPd = ProgressDialog.show(getActivity(), null, "请稍后...");
			// The key listener is given both the dialog and this task.
			mPd.setOnKeyListener(new ProgressDialogOnKeyListener(mPd, this));
			super.onPreExecute();
		}

		protected Context context;

		public NetTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {// 执行登陆请求
			SharedPreferences mySharedPreferences = context
					.getSharedPreferences("ticket_info",
							Context.MODE_PRIVATE);
			String appkey = mySharedPreferences.getString("appkey", "");
			NetWork netWork = new NetWork();
			Map<String, String> map = new HashMap<String, String>();
			String phone = my_phonenum.getText().toString().trim();
			MakePassword makePassword = new MakePassword();
			String pak = my_passw.getText().toString().trim();
			String pas = makePassword.getPwd(pak);
			map.put("phone", phone);
			map.put("password", pas);
			map.put("appkey", appkey);
			String result = netWork.getDataFromNetwork(TransWay.GET,
					getResources().getString(R.string.IfUserLogin), map, null);
			System.out.println("************************" + result);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {// 向用户传递登陆相关信息
			// The dialog is dismissed first, so it closes whatever the reply turns out to be.
			mPd.dismiss();
			super.onPostExecute(result);
			// Codes "-1", "0" and "2" are errors; any other reply is parsed as JSON holding a
			// "user" object.
			if (result.equals("-1")) {
				MyToast.makeText(getActivity(), R.string.wrong_appkey,
						Toast.LENGTH_LONG).show();
			} else if (result.equals("0")) {
				MyToast.makeText(getActivity(), R.string.login_fail,
						Toast.LENGTH_LONG).show();
			} else if (result.equals("2")) {
				MyToast.makeText(getActivity(), R.string.phone_pas_wrong,
						Toast.LENGTH_LONG).show();
			} else {
				// 登陆信息保存在文件中
				SharedPreferences mySharedPreferences = getActivity()
						.getSharedPreferences("ticket_info",
								MODE_PRIVATE);
				// 获取个人信息
				ObjectMapper objectMapper = new ObjectMapper();
				Map<String, Object> maps;
				try {
					maps = objectMapper.readValue(result,
							Map.class);
					LinkedHashMap<String, Object> dataMaps = (LinkedHashMap<String, Object>) maps
							.get(FIELD);
					String userId = (String) dataMaps.get("id");
					String phoneNum = (String) dataMaps.get("phone");
					String sex = (String) dataMaps.get("sex");
					String name = (String) dataMaps.get("name");
					String myinvite = (String) dataMaps.get("myinvite");
					mySharedPreferences.edit().putString("phonenum", phoneNum)
							.commit();
					// The stored password is derived again from the field in the same way, so it
					// matches what was sent.
					MakePassword makePassword = new MakePassword();
					String pak = my_passw.getText().toString().trim();
					String pas = makePassword.getPwd(pak);
					mySharedPreferences.edit().putString("password", pas)
							.commit();
					mySharedPreferences.edit().putString("uid", userId)
							.commit();
					mySharedPreferences.edit().putString("sex", sex).commit();
					mySharedPreferences.edit().putString("myinvite", myinvite)
							.commit();
					mySharedPreferences.edit().putString("name", name).commit();
					// "login" is written as "ok" only after every profile field, and alreadyLogIn
					// depends on this marker.
					mySharedPreferences.edit().putString("login", "ok")
							.commit();
					JPushInterface.setAlias(getActivity(), userId, null);
					flag = true;
					exchangeFlag();

				} catch (JsonParseException e) {
					e.printStackTrace();
					MyToast.makeText(getActivity(), R.string.login_fail,
							Toast.LENGTH_LONG).show();
				} catch (JsonMappingException e) {
					e.printStackTrace();
					MyToast.makeText(getActivity(), R.string.login_fail,
							Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					e.printStackTrace();
					MyToast.makeText(getActivity(), R.string.login_fail,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
