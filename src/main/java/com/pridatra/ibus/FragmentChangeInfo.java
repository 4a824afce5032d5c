/*
 * Lets the user view and edit a nickname and gender inside BaseActivity's frame. onCreate reads
 * appkey and uid from the "ticket_info" preferences and calls getUserData, which GETs the profile
 * and fills the name field and the slip button. Tapping my_ok with a non-blank name runs
 * changeUserInfo, which POSTs the values and, on success, saves them locally through saveInfo and
 * opens FragmentMyDesktop. Both requests share mPd, which is shown in onStart and dismissed in
 * onFailure or at the end of onSuccess. Both also treat the results "0" and "-1" as errors for
 * popWarnToast.
 */
package com.pridatra.ibus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pridatra.ibus.view.MyToast;
import com.pridatra.ibus.view.SlipButton;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class FragmentChangeInfo extends BaseActivity implements View.OnClickListener{


	/** 昵称 */
	EditText my_UserName;
    /** 控制开关 */
    SlipButton sButton;

	/** 用户标识,应用程序标识 */
	String uid, appkey;

	/** 栏目标题 */
	private TextView tv;

	/** 对话框 */
	private ProgressDialog mPd = null;

	/** 返回为JSON的对象名 */
	private static final String FIELD = "user";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// This goes through BaseActivity's override, so the layout is placed in the frame's
		// content area, where the findViewById calls below find its views.
		setContentView(R.layout.activity_change_myinfo);

        my_UserName = (EditText) findViewById(R.id.my_username);
        sButton= (SlipButton) findViewById(R.id.slipButton);
		findViewById(R.id.my_ok).setOnClickListener(this);

		// 栏目标题
		tv = (TextView) findViewById(R.id.title);
		tv.setText("我的信息");

		SharedPreferences mySharedPreferences = getActivity()
				.getSharedPreferences("ticket_info", MODE_PRIVATE);
		// Missing keys become "", and with either value empty getUserData returns without sending
		// a request.
		appkey = mySharedPreferences.getString("appkey", "");
		uid = mySharedPreferences.getString("uid", "");

        //获取用户的网络数据
        getUserData();

    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_ok:
			if (analyseEditText(my_UserName)) {

                changeUserInfo();

			}
			break;

		default:
			break;
		}
	}
    /**
     * 获取用户网络数据
     */
    private void getUserData(){
        RequestParams params = new RequestParams();
        HttpUtils http = new HttpUtils();
        // The shared HttpUtils cache is cleared first so the profile GET is not answered from an
        // earlier cached response. This happens even when the method then returns early.
        com.lidroid.xutils.HttpUtils.sHttpCache.clear();
        if (appkey.equals("") || uid.equals(""))
            return;
        params.addQueryStringParameter("appkey", appkey);
        params.addQueryStringParameter("uid", uid);
        http.send(HttpRequest.HttpMethod.GET, getResources().getString(R.string.IfGetUserInfo), params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        // 设置对话框，出现对话信息
                        mPd = ProgressDialog.show(getActivity(), null, "请稍后...");
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // 关闭对话框
                        mPd.dismiss();

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Any result other than "0" or "-1" is parsed as JSON whose "user" object
                        // holds name and sex. Jackson builds nested objects as LinkedHashMap, and
                        // the cast below relies on that.
                        if (!responseInfo.result.equals("0") && !responseInfo.result.equals("-1")) {
                            String name = null,sex=null;
                            ObjectMapper om = new ObjectMapper();
                            try {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> maps = om.readValue(responseInfo.result, Map.class);
                                LinkedHashMap<String, Object> dataMaps = (LinkedHashMap<String, Object>) maps.get(FIELD);

                                // 获取json数据
                                name = (String) dataMaps.get("name");
                                sex = (String) dataMaps.get("sex");

                                // 设置用户名
                                my_UserName.setText(name);

                                //换为选择器
                                if(sex.equals("女")){
                                    // Only the sex value "女" changes the switch: NowChoose becomes
                                    // true, NowX becomes 0, and the button is redrawn. Any other
                                    // value leaves sButton as laid out.
                                    sButton.NowChoose=true;
                                    sButton.NowX=0;
                                    sButton.invalidate();
                                }

                            } catch (Exception e) {
                                // If "user" or "sex" is missing, the exception lands here,
                                // possibly after the name was already set. The dialog below still
                                // closes, because that call sits outside the try.
                                e.printStackTrace();
                            }
                        } else {
                            popWarnToast(getActivity(), responseInfo.result);
                        }
                        // 关闭对话框
                        mPd.dismiss();

                    }
                });
    }

    /**
     * 修改用户信息
     */
    private void changeUserInfo() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("uid", uid);
        // Gender is read from SlipButton's static sex field, not from the sButton instance. The
        // name sent is the same trimmed text that analyseEditText just checked.
        params.addBodyParameter("sex", SlipButton.sex);
        params.addBodyParameter("name", my_UserName.getText()
                .toString().trim());
        params.addBodyParameter("appkey", appkey);

        // The cache expiry configured next on this HttpUtils instance is 10000 ms, that is 10
        // seconds.
        HttpUtils http = new HttpUtils();
        //设置缓存过期时间
        http.configCurrentHttpCacheExpiry(10000);
        //http发送数据
        http.send(HttpRequest.HttpMethod.POST, getResources().getString(R.string.IfUpdateUserInfo), params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        // 设置对话框，出现对话信息
                        mPd = ProgressDialog.show(getActivity(), null,
                                "请稍后...");
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // 关闭对话框
                        mPd.dismiss();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        if (!responseInfo.result.equals("0")
                                && !responseInfo.result.equals("-1")) {
                            MyToast.makeText(
                                    getApplicationContext(),
                                    getApplicationContext()
                                            .getResources().getString(
                                                    R.string.change_success),
                                    Toast.LENGTH_LONG).show();

                            //保存信息
                            saveInfo();

                            //跳转回个人主页
                            Intent intent = new Intent(
                                    getApplicationContext(),
                                    FragmentMyDesktop.class);
                            // The intent is started with no flags, so this edit screen stays below
                            // FragmentMyDesktop in the back stack.
                            startActivity(intent);

                        } else {
                            popWarnToast(getActivity(),
                                    responseInfo.result);
                        }
                        // 关闭对话框
                        mPd.dismiss();
                    }

                });
    }

    /**
     * 修改信息，保存到本地
     */
    private void saveInfo() {
        SharedPreferences mySharedPreferences = getActivity()
                .getSharedPreferences("ticket_info", MODE_PRIVATE);
        // Each value is written with its own edit and a synchronous commit. Both store the same
        // sex and trimmed name that were just sent to the server.
        mySharedPreferences.edit().putString("sex", SlipButton.sex)
                .commit();
        mySharedPreferences.edit()
                .putString("name", my_UserName.getText().toString().trim())
                .commit();
    }
}
