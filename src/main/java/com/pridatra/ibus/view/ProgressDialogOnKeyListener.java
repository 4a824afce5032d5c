/*
 * Key listener that ties a ProgressDialog to an AsyncTask, so pressing Back dismisses the dialog
 * and cancels the task with interruption. Returning false lets the dialog still handle the key
 * itself.
 */
package com.pridatra.ibus.view;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;

/**
 * ProgressDialog取消监听器
 */
public class ProgressDialogOnKeyListener implements DialogInterface.OnKeyListener
{
    private ProgressDialog mPd;

    private AsyncTask<String, Integer, String> netTask;

    /**
     * 构造函数
     * @param pd 
     * @param netTask
     */
    public ProgressDialogOnKeyListener(
        ProgressDialog pd,
        AsyncTask<String, Integer, String> netTask)
    {
        this.mPd = pd;
        this.netTask = netTask;
    }

    /**
     * 判断按键
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (mPd != null)
            {
                mPd.dismiss();
                // Clearing mPd makes the dismiss and cancel run once; later Back events, including
                // the key-up of the same press, skip the block.
                mPd = null;
                netTask.cancel(true);
            }
        }
        return false;
    }
}
