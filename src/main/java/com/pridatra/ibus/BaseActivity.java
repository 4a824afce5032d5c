/*
 * Supplies the shared frame for the app's screens: a title bar with back and setting buttons, a
 * content area and a three-tab bar. onCreate installs the frame through super.setContentView, and
 * the overridden setContentView then adds each subclass layout into the mycontent area, so
 * subclasses must call it after super.onCreate. The static flag records the selected tab across
 * all screens; switchLinearLayou updates it and the tab styling. A tab click opens its screen as a
 * new cleared task unless flag already names that tab. Helpers check login state from the
 * "ticket_info" preferences, validate text fields and show toasts for the server results "0" and
 * "-1".
 */
package com.pridatra.ibus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridatra.ibus.view.MyToast;

/**
 * 所有页面的基类，实现了各种效果及交互
 *
 */
public class BaseActivity extends Activity {

    /**
     * 记录用户查看的页面
     */
    public static int flag = 0;

    private TextView mTitle;
    // 返回按钮
    private ImageView mBack;

    // setting按钮
    private ImageView mSetting;
    private Context con;
    // 定义显示框
    RelativeLayout myTitleRelativeLayout;
    // 定义 线性布局
    private LinearLayout homePageLinearLayout, nearLinearLayout,
            myLinearLayout;
    // 定义文本视图
    TextView mHomePageTv, mNearTv, mMyTv;
    // 定义图片视图
    ImageView mHomePageIv, mNearIv, mMyIv;

    @Override
    public void onBackPressed() {
        // The hardware back key replays a click on the title-bar back button. It therefore follows
        // whichever listener was installed last by init_View, setBackBtn, setBackHomePage or
        // changeActivity.
        mBack.performClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /** 去掉系统标题栏 */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Calls the superclass version directly, because the override below looks up mycontent,
        // which exists only after this base layout is set. requestWindowFeature has to run before
        // this, since Android rejects window features once content is set.
        super.setContentView(R.layout.fragment_base);
        con = this;
        // init_View must run before setSettingBtnINVISIBLE, because init_View is where mSetting is
        // assigned.
        init_View();
        setSettingBtnINVISIBLE();

    }

    /**
     * 给控件赋值 设置点击事件
     */
    private void init_View() {
        mTitle = (TextView) findViewById(R.id.title);
        mBack = (ImageView) findViewById(R.id.back_btn);

        /**
         * 获取activity的类名，判断当前的activity是否为周边界面或者是我的界面
         * ，如果是则返回按钮的点击事件为返回到首页，否则提供返回一层的功能
         */
        String act_name = getClass().getName();
        // getClass() yields the runtime subclass, so this compares the concrete screen's full
        // name. Only these three exact classes send back to the home page; every other class,
        // including subclasses of these three, gets finish().
        if (act_name.equals("com.pridatra.ibus.FragmentNearby")
                || act_name.equals("com.pridatra.ibus.FragmentMyLand")
                || act_name.equals("com.pridatra.ibus.FragmentMyDesktop")) {
            setBackHomePage();
        } else {
            setBackBtn();
        }

        mSetting = (ImageView) findViewById(R.id.setting_btn);

        myTitleRelativeLayout = (RelativeLayout) findViewById(R.id.mytitle);

        homePageLinearLayout = (LinearLayout) findViewById(R.id.home_page_ll);
        nearLinearLayout = (LinearLayout) findViewById(R.id.near_ll);
        myLinearLayout = (LinearLayout) findViewById(R.id.my_ll);

        mHomePageTv = (TextView) findViewById(R.id.home_page_tv);
        mNearTv = (TextView) findViewById(R.id.near_tv);
        mMyTv = (TextView) findViewById(R.id.my_tv);

        mHomePageIv = (ImageView) findViewById(R.id.home_page_iv);
        mNearIv = (ImageView) findViewById(R.id.near_iv);
        mMyIv = (ImageView) findViewById(R.id.my_iv);

        //传入标志，首页或者周边功能，设置的图标和背景颜色
        switchLinearLayou(flag);

        // Tab values are 0 for home, 1 for nearby and 3 for my; no tab uses 2. Each listener
        // compares against the static flag, so tapping the selected tab does nothing. Otherwise
        // NEW_TASK combined with CLEAR_TASK makes the target the only activity in a fresh task.
        homePageLinearLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (flag != 0) {
                    Intent intent = new Intent(getApplicationContext(),
                            FragmentHomePage.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }

            }
        });
        nearLinearLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (flag != 1) {
                    Intent intent = new Intent(getApplicationContext(),
                            FragmentNearby.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }

            }
        });

        myLinearLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (flag != 3) {
                    Intent intent = new Intent(getApplicationContext(),
                            FragmentMyLand.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }

            }
        });
    }

    @Override
    public void setContentView(int Id) {
        // Because the layout is inflated with no parent, its root's layout_ attributes are not
        // applied. The view is appended to mycontent, so calling this twice stacks both layouts
        // instead of replacing the first.
        View v = getLayoutInflater().inflate(Id, null);
        LinearLayout mycontent = (LinearLayout) findViewById(R.id.mycontent);
        mycontent.addView(v);
    }

    public void setMyTitle(String message) {
        mTitle.setText(message);
    }

    public void setMyTitle(int resid) {
        mTitle.setText(resid);
    }

    protected void setMyTitleGone() {

        myTitleRelativeLayout.setVisibility(View.GONE);
    }

    public void setBackBtn() {
        mBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void setBackHomePage() {

        // getBackBtn() returns the same mBack view that setBackBtn uses. Replacing its listener
        // here also changes what onBackPressed does.
        getBackBtn().setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),
                        FragmentHomePage.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    public void setSettingBtn(final Activity to) {
        mSetting.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
    }

    public void setSettingBtnINVISIBLE() {
        mSetting.setVisibility(View.INVISIBLE);
    }

    public void changeActivity(final Intent backTo) {
        mBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MyToast.makeText(con, "返回按钮", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void changeRightIcon(Drawable src) {
        mSetting.setImageDrawable(src);
    }

    public Activity getActivity() {
        return this;
    }

    /**
     * 检测文本编辑框，是否为空？
     */
    public boolean analyseEditText(EditText edit) {
        // Returns true only when the text is non-blank after trimming. For blank input such as "
        // ", it focuses the field, clears it to "" and returns false.
        boolean re = false;
        if (edit.getText().toString().trim().equals("")) {
            edit.setFocusable(true);
            edit.setFocusableInTouchMode(true);
            edit.requestFocus();
            edit.requestFocusFromTouch();
            edit.setText("");
        } else {
            re = true;
        }
        return re;
    }

    /**
     * 结束当前界面
     */
    protected void backFragment() {
        finish();
    }

    /**
     * 获取右键 引用
     */
    protected ImageView getmSetting() {
        return mSetting;
    }

    protected ImageView getBackBtn() {
        return mBack;
    }

    /**
     * 改变图标激活样式
     */
    protected void switchLinearLayou(int position) {
        // flag is static, so the value stored here also decides the tab styling that init_View
        // applies on every screen created afterwards. Each tab is checked on its own, so a
        // position that matches no tab, such as 2, shows all three unselected.
        flag = position;
        // 首页获得焦点，icon颜色变化，字体颜色变化，其余两个还原
        if (position == 0) {
            mHomePageIv.setBackgroundResource(R.drawable.ic_home_focused);
            mHomePageTv.setTextColor(getResources().getColor(R.color.tab_selected));
        } else {
            mHomePageIv.setBackgroundResource(R.drawable.ic_home_normal);
            mHomePageTv.setTextColor(getResources().getColor(R.color.tab_unselected));
        }

        // 周边获得焦点，icon颜色变化，字体颜色变化，其余两个还原
        if (position == 1) {
            mNearTv.setTextColor(getResources().getColor(R.color.tab_selected));
            mNearIv.setBackgroundResource(R.drawable.ic_nearby_focused);
        } else {
            mNearTv.setTextColor(getResources().getColor(R.color.tab_unselected));
            mNearIv.setBackgroundResource(R.drawable.ic_nearby_normal);
        }

        // 我的获得焦点，icon颜色变化，字体颜色变化，其余两个还原
        if (position == 3) {
            mMyTv.setTextColor(getResources().getColor(R.color.tab_selected));
            mMyIv.setBackgroundResource(R.drawable.ic_my_focused);
        } else {
            mMyTv.setTextColor(getResources().getColor(R.color.tab_unselected));
            mMyIv.setBackgroundResource(R.drawable.ic_my_normal);
        }
    }

    /**
     * 提示没有登陆，需要到"我的"界面登陆
     */
    public void goMyLandActivity(Activity activity) {
        MyToast.makeText(activity, R.string.no_login, Toast.LENGTH_SHORT)
                .show();
        // The intent is built with this activity as context but started from the passed activity,
        // with no task flags. The login screen is therefore pushed onto that activity's stack and
        // receives isGoBack set to true.
        Intent intent = new Intent(getActivity(), FragmentMyLand.class);
        intent.putExtra("isGoBack", true);
        activity.startActivity(intent);
    }

    /**
     * 判断是否登陆 true 登陆 false 未登陆
     */
    public boolean isLogined() {
        SharedPreferences sp = getActivity().getSharedPreferences("ticket_info",
                MODE_PRIVATE);
        // A missing "uid" key falls back to "", so the user counts as logged in only after a
        // non-empty uid has been stored.
        String uid = sp.getString("uid", "");
        boolean isLogined = false;
        if (uid.equals(""))
            isLogined = false;
        else
            isLogined = true;

        return isLogined;
    }

    /**
     * 弹出提示
     */
    protected void popWarnToast(Context context, String result) {
        // Only "0" (request_fail) and "-1" (wrong_appkey) show a long toast; null or any other
        // result shows nothing.
        if (result != null) {
            if (result.equals("0")) {
                MyToast.makeText(context,
                        context.getResources().getString(R.string.request_fail),
                        Toast.LENGTH_LONG).show();
            } else if (result.equals("-1")) {
                MyToast.makeText(
                        context,
                        context.getResources().getString(
                                R.string.wrong_appkey), Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

}
