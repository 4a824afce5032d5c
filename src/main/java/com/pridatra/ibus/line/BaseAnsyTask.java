/*
 * Runs as a base AsyncTask that shows a modal progress dialog while it works and turns two result
 * codes into toast messages. onPreExecute opens the dialog and attaches a back-key listener that
 * can dismiss it and cancel the task. onPostExecute or onCancelled then closes the dialog. The
 * String result decides which toast, if any, appears.
 */
package com.pridatra.ibus.line;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.Toast;

import com.pridatra.ibus.R;
import com.pridatra.ibus.view.MyToast;

public class BaseAnsyTask extends AsyncTask<String, Integer, String>
{
	protected Context context;
	/**
	 * Null until onPreExecute runs; onPostExecute and onCancelled both rely on it being set by
	 * then.
	 */
	ProgressDialog mPd = null;
	public BaseAnsyTask(Context context)
	{
		this.context = context;
	}
	
	@Override
	protected void onPreExecute()
	{	
		mPd = ProgressDialog.show(context, null,"请稍后...");
		// The listener keeps its own references to the dialog and this task, so it can cancel
		// without touching mPd here.
		mPd.setOnKeyListener(new ProgressDialogOnKeyListener(mPd, this));
		super.onPreExecute();
	};
	
	@Override
	protected void onPostExecute(String result)
	{
		mPd.dismiss();
		// "0" shows request_fail and "-1" shows wrong_appkey; null or any other string shows
		// nothing and leaves the task uncancelled.
		if(result != null)
		{
			if(result.equals("0"))
			{
				MyToast.makeText(context, context.getResources().getString(R.string.request_fail), Toast.LENGTH_LONG).show();
				cancel(true);
			}else if(result.equals("-1"))
			{
				MyToast.makeText(context, context.getResources().getString(R.string.wrong_appkey), Toast.LENGTH_LONG).show();
				cancel(true);
			}
		}
	};
	
	 class ProgressDialogOnKeyListener implements DialogInterface.OnKeyListener {
		    private ProgressDialog mPd;
		    private BaseAnsyTask baseAnsyTask;

		    public ProgressDialogOnKeyListener(ProgressDialog mPd,BaseAnsyTask baseAnsyTask) {
		        this.mPd = mPd;
		        this.baseAnsyTask = baseAnsyTask;
		    }
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_BACK) {
		            // onKey fires for both key down and key up, so nulling the listener's copy
		            // makes the second call a no-op and cancel runs once.
		            if (mPd!=null) {
		                mPd.dismiss();
		                mPd = null;
		                baseAnsyTask.cancel(true);
		            }
		        }
		        // Returning false leaves the back event unconsumed.
		        return false;
		    }
		}

	@Override
	protected String doInBackground(String... params) {
		// A null result makes onPostExecute show no toast.
		return null;
	}
	
	@Override
	protected void onCancelled() {
		// The back key may already have dismissed the dialog, so it is dismissed again only if
		// still showing.
		if(mPd != null && mPd.isShowing())
		{
			mPd.dismiss();
		}
		super.onCancelled();
	}

}
