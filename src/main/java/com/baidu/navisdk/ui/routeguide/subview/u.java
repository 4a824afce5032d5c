/*
 * Provides a map overlay for picking a point during route guidance. The constructor inflates the
 * overlay into the given container, adds the popup widget's view beside it and wires the back and
 * confirm buttons; d() registers mapObserver and shows the overlay, e() hides it, and c() removes
 * it. A tap handled by a(MotionEvent) turns screen coordinates into a GeoPoint and shows it in the
 * popup, with text chosen by RGCacheStatus.sPickPointType. The tap also sets mapTapped, which h()
 * checks before g() passes the popup's point on for type 1 or 2.
 */
package com.baidu.navisdk.ui.routeguide.subview;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.navisdk.R;
import com.baidu.navisdk.comapi.mapcontrol.BNMapController;
import com.baidu.navisdk.comapi.mapcontrol.BNMapObserver;
import com.baidu.navisdk.model.NaviDataEngine;
import com.baidu.navisdk.model.RoutePlanModel;
import com.baidu.navisdk.ui.routeguide.fsm.RouteGuideFSM;
import com.baidu.navisdk.ui.routeguide.model.RGCacheStatus;
import com.baidu.navisdk.util.common.LogUtil;
import com.baidu.navisdk.util.jar.JarUtils;
import com.baidu.nplatform.comapi.basestruct.GeoPoint;

/**
 * 途径点，指定起终点 选点界面
 */
public class u extends h implements
		View.OnClickListener {

	/**
	 * Set by a tap and never cleared in this class, so after the first tap every h() call goes
	 * through to g().
	 */
	private boolean mapTapped = false;

	private Activity activity;

	private ViewGroup container;

	private View rootView;

	private com.baidu.navisdk.ui.routeguide.subview.widget.b popup;
	
	private RelativeLayout titleLayout;

	private TextView titleTv;

	private ImageButton backBtn;

	private ImageButton confirmBtn;

	private BNMapObserver mapObserver = new x(this);

	// 供地图观察者转发单击事件
	static void access$700(u x0, MotionEvent x1) {
		// Static entry that lets code outside this class call the private tap handler
		// a(MotionEvent) on instance x0.
		x0.a(x1);
	}

	/**
	 * The layout is inflated with no parent and then added to container. The title and buttons are
	 * looked up through container, which only finds them because rootView was added first.
	 */
	public u(Activity activity, ViewGroup container,
                         b listener) {
		this.activity = activity;
		this.a = listener;
		this.container = container;
		
		this.rootView = JarUtils.inflate(activity,
				R.layout.nsdk_layout_rg_selectpt_view, null);
		this.container.addView(rootView);

		//创建popup气泡
		popup = new com.baidu.navisdk.ui.routeguide.subview.widget.b(activity);
		popup.a(false);
		popup.a(BNMapController.getInstance().getMapController());
		// The popup's view sits in the same container as rootView, but c() removes only rootView,
		// so this view stays in place.
		container.addView(popup.d());

		titleLayout = (RelativeLayout) container
				.findViewById(R.id.pickpoint_title_layout);
		titleTv = (TextView) container.findViewById(R.id.pickpoint_title_tv);
		backBtn = (ImageButton) container.findViewById(R.id.btn_pickpoint_back);
		backBtn.setOnClickListener(new v(this));

		confirmBtn = (ImageButton) container.findViewById(R.id.btn_confirm_pickpoint);
		confirmBtn.setOnClickListener(new w(this));

	}

	@Override
	protected void d() {
		super.d();
		BNMapController.getInstance().addObserver(mapObserver);
		if (rootView != null) {
			rootView.setVisibility(View.VISIBLE);
		}
		// 通知视图变更
		com.baidu.navisdk.ui.routeguide.a.a.b().b(4);
	}

	@Override
	protected void e() {
		super.e();
		if (rootView != null) {
			rootView.setVisibility(View.INVISIBLE);
		}
		// 通知视图变更
		com.baidu.navisdk.ui.routeguide.a.a.b().b(3);
	}

	/**
	 * Nulls rootView after removing it, so later d() and e() calls skip the visibility change. The
	 * observer is deleted even if the view was already gone.
	 */
	public void c() {
		if (container != null && rootView != null) {
			container.removeView(rootView);
			rootView = null;
		}
		BNMapController.getInstance().deleteObserver(mapObserver);
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Does nothing if any of the four views is null. Otherwise the title text becomes 0xFF333333
	 * by day or 0xFFB2BDC1 at night, and the back button, confirm button and title bar all get the
	 * card selector or its night variant.
	 */
	public void a(boolean isDayStyle) {
		if (backBtn == null || confirmBtn == null || titleLayout == null ||
				titleTv == null) {
			return;
		}
		titleTv.setTextColor(isDayStyle ? 0xFF333333 : 0xFFB2BDC1);
		Drawable backDrawable = JarUtils.getResources().getDrawable(
				isDayStyle ? R.drawable.nsdk_drawable_common_bg_prj_card_selector
						: R.drawable.nsdk_drawable_common_bg_prj_card_night);
		Drawable backImageDrawable = JarUtils.getResources().getDrawable(
				isDayStyle ? R.drawable.nsdk_drawable_common_ic_map_back
						: R.drawable.nsdk_drawable_common_ic_map_back_night);
		backBtn.setBackgroundDrawable(backDrawable);
		backBtn.setImageDrawable(backImageDrawable);
		confirmBtn.setBackgroundDrawable(JarUtils.getResources().getDrawable(
				isDayStyle ? R.drawable.nsdk_drawable_common_bg_prj_card_selector
						: R.drawable.nsdk_drawable_common_bg_prj_card_night));
		titleLayout.setBackgroundDrawable(JarUtils.getResources().getDrawable(
				isDayStyle ? R.drawable.nsdk_drawable_common_bg_prj_card_selector
						: R.drawable.nsdk_drawable_common_bg_prj_card_night));
	}

	private void a(MotionEvent event) {
		LogUtil
				.e("RouteGuide", "handleSingleClick START");
		// Touch coordinates are cast to int, truncating toward zero, so an x of 120.7 becomes
		// pixel 120 before the screen-to-geo conversion.
		int x = (int) event.getX();
		int y = (int) event.getY();

		// 地图上create临时marker
		GeoPoint geoPt = BNMapController.getInstance()
				.getGeoPosByScreenPos(x, y);

		// 地图上设置终点
		RoutePlanModel routePlanModel = (RoutePlanModel) NaviDataEngine
				.getInstance().getModel("RoutePlanModel");
		// Every tap marks the route plan's point-select node with source 4, whatever
		// sPickPointType holds.
		routePlanModel.getPointSelectNode().setFrom(4);
		// This default text is kept for any type other than 1 or 2; type 1 switches to the
		// via-point string and type 2 to the end-point string.
		String strPopupText = JarUtils.getResources().getString(
				R.string.nsdk_string_rg_pick_point);
		if (RGCacheStatus.sPickPointType == 1) {
			strPopupText = JarUtils.getResources().getString(
					R.string.nsdk_string_rg_pick_via_point);
		} else if (RGCacheStatus.sPickPointType == 2) {
			strPopupText = JarUtils.getResources().getString(
					R.string.nsdk_string_rg_pick_end_point);
		}
		if (popup != null) {
			popup.a(geoPt, strPopupText, null,
					0, true, null);
		}

		mapTapped=true;
	}

	final void g() {
		LogUtil.e("RouteGuide", "BNPoiSearcherObserver");
		// Acts only when popup.b() is true. Types other than 1 and 2 are ignored after popup.c().
		if (popup != null && popup.b()) {
			popup.c();
			GeoPoint pickedPoint = popup.a();
			// Type 1 sends the point to a() and type 2 to b() on
			// com.baidu.navisdk.ui.routeguide.a.b.a(). These match the via-point and end-point
			// texts that a(MotionEvent) chose for the same types.
			switch (RGCacheStatus.sPickPointType) {
			case 1:
				com.baidu.navisdk.ui.routeguide.a.b.a().a(pickedPoint);
				LogUtil.e("RouteGuide",
						"PICK_VIA_POINT");
				break;
			case 2:
				com.baidu.navisdk.ui.routeguide.a.b.a().b(pickedPoint);
				LogUtil.e("RouteGuide",
						"PICK_END_POINT ");
				break;
			default:
				break;
			}
		}
	}
	
	final void h(){
		if (mapTapped){
			g();
		}
	}
	
	public void f() {
		// Reports the back-button event to the route guide state machine before the two calls on
		// com.baidu.navisdk.ui.routeguide.a.c.a(). The popup is then closed under the same
		// popup.b() check that g() uses.
		RouteGuideFSM.getInstance().run(
				"[返回]按钮点击");
		com.baidu.navisdk.ui.routeguide.a.c.a()
				.l();
		com.baidu.navisdk.ui.routeguide.a.c.a()
				.m();
		// 隐藏气泡
		if (popup != null && popup.b()) {
			popup.c();
		}

	}
}
