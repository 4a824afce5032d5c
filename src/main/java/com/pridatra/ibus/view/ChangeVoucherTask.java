/*
 * Runs a background POST that submits a points value for the logged-in user, then reacts on the UI
 * thread. doInBackground expects params[0] as the address handed to NetWork and params[1] as the
 * points, and adds uid and appkey from the "ticket_info" preferences. A "1" reply shows a success
 * toast and restarts the caller's own activity class. The login sentinel goes to goMyLandActivity,
 * which needs the context to be a BaseActivity.
 */
package com.pridatra.ibus.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.Config;
import com.pridatra.ibus.R;
import com.pridatra.ibus.line.BaseAnsyTask;
import com.pridatra.ibus.network.NetWork;
import com.pridatra.ibus.network.TransWay;
import com.pridatra.ibus.tools.Utils;

import java.util.HashMap;
import java.util.Map;

public class ChangeVoucherTask extends BaseAnsyTask {

	public ChangeVoucherTask(Context context) {
		super(context);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		super.doInBackground(params);
		String result = "";
		// An empty login skips the network call and returns Config.ASYNC_RESULT_LOGIN so
		// onPostExecute can redirect.
		if (Utils.getLogin(context).equals("")) {
			result = Config.ASYNC_RESULT_LOGIN;
		} else {
			SharedPreferences mySharedPreferences = context
					.getSharedPreferences("ticket_info", Activity.MODE_PRIVATE);
			// Missing preference entries are sent as empty strings.
			String appkey = mySharedPreferences.getString("appkey", "");
			String uid = mySharedPreferences.getString("uid", "");
			Map<String, String> map = new HashMap<String, String>();
			map.put("points", params[1]);
			map.put("uid", uid);
			map.put("appkey", appkey);

			result = NetWork.getDataFromNetwork(TransWay.POST, params[0], map,
					null);
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result.equals("1")) {
			MyToast.makeText(context, R.string.success, Toast.LENGTH_LONG)
					.show();
			// Opens a new instance of the caller's own class so it reloads after success; other
			// replies do nothing here.
			Intent intent = new Intent(context, context.getClass());
			context.startActivity(intent);
		} else if (result.equals(Config.ASYNC_RESULT_LOGIN)) {
			((BaseActivity) context).goMyLandActivity((Activity) context);
		}
	}

}
