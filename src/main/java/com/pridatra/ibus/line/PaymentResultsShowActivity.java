/*
 * Shows the outcome of a payment and then sends the user on to a follow-up screen. The launching
 * intent supplies "result_type", which picks the status text and image, and "msg_type", which
 * picks the next screen. The on-screen back button and the system back key both call performClick
 * on the result button, so every way out passes through the same routing in onClick.
 */
package com.pridatra.ibus.line;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;
import com.pridatra.ibus.my.FragmentMyBook;
import com.pridatra.ibus.my.MyVipMonthlyActivity;

public class PaymentResultsShowActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Single exit control: the back paths trigger it, so its click decides where the user goes
     * next.
     */
    private View mShowPaymentResultBn;
    /**
     * Stays -1 when the intent has no "msg_type" extra, which falls to the default route.
     */
    private int mMsgType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_result_show);
        setMyTitle(getResources().getString(R.string.payment_result));
        Intent intent = getIntent();
        intent.getBooleanExtra("is_pay_treasure", false);
        mMsgType = intent.getIntExtra("msg_type", -1);
        mShowPaymentResultBn = findViewById(R.id.show_payment_result_bn);
        mShowPaymentResultBn.setOnClickListener(this);
        int resultType = intent.getIntExtra("result_type", -1);
        setShowResult(resultType);

        findViewById(R.id.back_btn).setOnClickListener(this);
    }

    /**
     * 根据不同的类型显示不同的图片和文字
     *
     * @param type
     */
    private void setShowResult(int type) {
        // -1 marks "no matching type", because it is not a valid resource id.
        int fontId = -1;
        int pictureId = -1;
        switch (type) {
            case 0:// 成功
                fontId = R.string.payment_success;
                pictureId = R.drawable.succeed_mark;
                break;
            case 1:// 待确认
                fontId = R.string.payment_in_confirm;
                pictureId = R.drawable.question_mark;
                break;
            case 2:// 失败
                fontId = R.string.payment_failed;
                pictureId = R.drawable.failure_mark;
                break;
            default:
                break;
        }
        // Any other type leaves the text and the picture empty.
        if (fontId != -1) {
            TextView showPaymentResultTv = (TextView) findViewById(R.id.show_payment_result_tv);
            showPaymentResultTv.setText(fontId);
            ImageView showPaymentResultIv = (ImageView) findViewById(R.id.show_payment_result_iv);
            showPaymentResultIv.setBackgroundResource(pictureId);
        }
        // The description text is cleared for every type, including unknown ones.
        TextView showPaymentResultDescTv = (TextView) findViewById(R.id.show_payment_result_desc_tv);
        showPaymentResultDescTv.setText("");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            // The result button's id is not back_btn, so this nested onClick goes straight to the
            // routing below and does not loop.
            mShowPaymentResultBn.performClick();
            return;
        }

        Class<?> toClass = null;
        // For example, 10034 opens MyVipMonthlyActivity, while 10021 or any unknown value such as
        // -1 opens FragmentMyBook.
        switch (mMsgType)
        {
            case 10021:
            case 10024:
            case 10026:
                toClass = FragmentMyBook.class;
                break;
            case 10034:
                toClass = MyVipMonthlyActivity.class;
                break;

            default:
                toClass = FragmentMyBook.class;
                break;
        }
        Intent intent = new Intent();
        intent.setClass(this, toClass);
        intent.putExtra("isGoMyDesktop", true);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so back from the next screen does not
        // return here.
        finish();
    }

    @Override
    public void onBackPressed() {
        // System back routes onward like the result button instead of just closing the screen.
        mShowPaymentResultBn.performClick();
    }
}
