/*
 * Runs HTTP requests described by a MessageParameter on one background thread and hands each
 * result back through a Handler. processThread asks the caller's ProcessNetWorkData callback to
 * build the URL suffix and fill params, checks for a uid, disables the trigger view, shows one
 * shared progress dialog and queues the request. The worker fetches the response, optionally maps
 * JSON into messageInfo via getData, and posts it. The handler calls parseResponseData, counts the
 * request as finished, closes the dialog when none remain and re-enables the view. Pressing back
 * on the dialog shuts the pool down, so pending results are discarded.
 */
package com.pridatra.ibus.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pridatra.ibus.FragmentMyLand;
import com.pridatra.ibus.R;
import com.pridatra.ibus.interfaces.ISignRequestData;
import com.pridatra.ibus.messages.MessageParameter;
import com.pridatra.ibus.network.NetWork;
import com.pridatra.ibus.view.MyToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class NetWorkProcess {

	// 不是JSONOBJECT类型的数据
	private static final int MESSAGE_NOT_JSON_OBJECT = 0x00000001;

	private static final int MESSAGE_OK = 0x00000000;

	private static final int MESSAGE_FAIL = 0x00000002;

	/**
	 * Static, so every instance shares one dialog; it is dismissed only when this instance's mNum
	 * drops to zero or back is pressed.
	 */
	private static ProgressDialog mPd = null;

	// 尚未完成的请求数
	private int mNum = 0;

	/**
	 * One worker thread, so queued requests run one at a time in submission order.
	 */
	private ExecutorService mPool = Executors.newSingleThreadExecutor();

	/**
	 * prepareURL returns the path appended to R.string.pre_url and must put a non-empty "uid" into
	 * params or the request is refused; parseResponseData runs on the handler's thread after the
	 * fetch.
	 */
	public static interface ProcessNetWorkData {
		void parseResponseData(MessageParameter msgParameter)
				throws JSONException;

		String prepareURL(MessageParameter msgParameter,
				Map<String, String> params) throws JSONException;
	}

	/**
	 * Built with the no-argument constructor, so it delivers on the looper of the thread that
	 * created this object; parseResponseData and the view updates run there.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			MessageParameter mp = (MessageParameter) msg.obj;
			// Only MESSAGE_OK reaches parseResponseData; every message, whatever its code, still
			// counts one request as done below.
			switch (msg.what) {

			case MESSAGE_OK:
				try {
					mp.processNetWorkData.parseResponseData(mp);
				} catch (JSONException e) {
				}
				break;
			case MESSAGE_NOT_JSON_OBJECT:

				break;
			case MESSAGE_FAIL:
			default:
				break;
			}
			mNum--;
			if (mPd != null && mNum == 0) {
				mPd.dismiss();
				mPd = null;
			}
			if (mp.view != null) {
				mp.view.setEnabled(true);
			}
		}

	};

	public void processThread(final Context context,
			final MessageParameter msgParameter) {
		final Map<String, String> params = new HashMap<String, String>();

		final String tmpURL;
		try {
			tmpURL = context.getString(R.string.pre_url)
					+ msgParameter.processNetWorkData.prepareURL(msgParameter,
							params);
			if (tmpURL == "" || tmpURL == null) {
				return;
			}
		} catch (Exception e) {
			MyToast.makeText(context, "无效URL", Toast.LENGTH_LONG).show();
			return;
		}

		// A missing or empty uid means the user is not logged in: nothing is sent and the login
		// screen is opened instead.
		if (params.get("uid") == null || params.get("uid").length() == 0) {
			MyToast.makeText(context, "您没有登录,请登录", Toast.LENGTH_LONG).show();
			Intent intent = new Intent(context.getApplicationContext(),
					FragmentMyLand.class);
			context.startActivity(intent);
			return;
		}

		if (msgParameter.view != null) {
			msgParameter.view.setEnabled(false);
		}
		// After back stopped the pool, its unfinished requests are dropped; a new pool runs this one.
		if (mPool.isShutdown()) {
			mPool = Executors.newSingleThreadExecutor();
			mNum = 0;
		}
		// Captured so the worker checks the pool it was queued on; once back has shut that pool
		// down its result is not posted, even if mPool is later replaced.
		final ExecutorService pool = mPool;
		mNum++;
		// Only the first concurrent request opens the dialog; later ones just raise mNum, e.g. two
		// queued requests keep it open until the second reply is handled.
		if (mPd == null) {
			mPd = ProgressDialog.show(context, null, "请稍后...");
		}
		mPd.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (mPd != null) {
						mPd.dismiss();
						mPd = null;
					}
					if (mPool != null) {
						mPool.shutdownNow();
					}
					if (msgParameter.view != null)
						msgParameter.view.setEnabled(true);
				}
				// Returning false leaves the back key unconsumed, so the dialog's default handling
				// still runs.
				return false;
			}
		});

		Runnable runable = new Runnable() {

			@Override
			public void run() {

				Message message = new Message();
				message.what = MESSAGE_OK;

				String msg = NetWork.getDataFromNetwork(
						msgParameter.transWay, tmpURL, params,
						msgParameter.enc);
				msgParameter.rawMessage = msg;
				// Non-JSON requests keep MESSAGE_OK and only rawMessage is filled.
				if (msgParameter.isJsonType) {
					// 解析json格式的数据
					try {
						fillResolveObjectData(msgParameter);
						message.what = MESSAGE_OK;
					} catch (JSONException e) {
						message.what = MESSAGE_NOT_JSON_OBJECT;
					}
				}

				message.obj = msgParameter;
				if (pool != null && !pool.isTerminated() && !pool.isShutdown()) {
					mHandler.sendMessage(message);
				}
			}
		};
		mPool.execute(runable);
	}

	/**
	 * 解析json格式的数据，并填充到msgParameter.messageInfo中
	 * 
	 * @param msgParameter
	 * @throws JSONException
	 */
	private void fillResolveObjectData(MessageParameter msgParameter)
			throws JSONException {
		msgParameter.messageInfo = getData(msgParameter.rawMessage,
				msgParameter.cls);

	}

	/**
	 * 通过GSON解析json字符串，并封装成cls类型的对象，解析失败时返回null
	 * 
	 * @param jsonString
	 * @param cls
	 * @return
	 */

	public static <T extends ISignRequestData> ISignRequestData getData(
			String jsonString, Class<T> cls) {

		// Gson errors are caught here and yield null, so an unparsable body leaves messageInfo
		// null instead of throwing.
		ISignRequestData data = null;
		try {

			Gson gson = new Gson();
			data = gson.fromJson(jsonString, cls);

		} catch (Exception e) {

		}

		return data;
	}

}
