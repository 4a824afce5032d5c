/*
 * Robolectric tests for booking a special car. The car screen reads a GPS fix and its geocoded
 * address. Places are chosen on a separate search screen whose result the helpers hand back to the
 * car screen by hand. A route between the two places enables the next step, and the order screen
 * estimates a price and submits a booking that opens payment. Geocoder answers are set on the
 * shadow of the map SDK's geocoder before each lookup, and they also decide whether a route is
 * found.
 */
package com.pridatra.ibus;

import static com.pridatra.ibus.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.pridatra.ibus.database.DatabaseManager;
import com.pridatra.ibus.entity.OrderSpecialCarBean;
import com.pridatra.ibus.shop.PayFragment;
import com.pridatra.ibus.specialcar.OrderSpecialCarFragment;
import com.pridatra.ibus.specialcar.SelectPlaceActivity;
import com.pridatra.ibus.specialcar.SpecialCarActivity;
import com.pridatra.ibus.tools.Utils;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Special car: the fix and its address, places, the route, the estimate and the booking. */
@RunWith(RobolectricTestRunner.class)
public class SpecialCarJobsTest {

    /**
     * The address the geocoder gives for the fix; the car screen holds it in its init_Pos field,
     * and it later names the start among earlier places.
     */
    private static final String HERE = "上海市黄浦区人民大道200号";
    /**
     * A destination that the order screen reports as 8 km from the fix.
     */
    private static final Address TOWER = place("东方明珠", "陆家嘴环路1号", 31.30, 121.50);
    /**
     * Intent of the last place screen opened; tap hands the result back against it, so each tap
     * must follow its own open.
     */
    private Intent request;

    private static Address place(String name, String line, double lat, double lng) {
        Address a = new Address(Locale.CHINA);
        a.setFeatureName(name);
        a.setAddressLine(0, line);
        a.setLocality("上海市");
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    /**
     * Sets what every geocoder lookup returns until the next call; with no arguments, lookups find
     * nothing.
     */
    private static void answers(Address... found) {
        shadowOf(SDKInitializer.geocoder(RuntimeEnvironment.getApplication())).setFromLocation(Arrays.asList(found));
    }

    /** The home page's 城市出行 button, with a fix at 31.23,121.47 or none. */
    private static SpecialCarActivity carScreen(boolean withFix) {
        // The backend and appkey are set up first, and the fix and its address are seeded before
        // the home page starts, so the car screen finds them when it is created.
        backend();
        provisionAppkey();
        if (withFix) {
            Location fix = new Location("gps");
            fix.setLatitude(31.23);
            fix.setLongitude(121.47);
            fix.setTime(System.currentTimeMillis());
            Context app = RuntimeEnvironment.getApplication();
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", fix);
            answers(place("人民广场", HERE, 31.23, 121.47));
        }
        Activity home = start(FragmentHomePage.class);
        click(home, R.id.city_travel_btn);
        SpecialCarActivity car = (SpecialCarActivity) follow(home);
        if (withFix) {
            // The address lookup lands asynchronously, so the wait reads the private init_Pos
            // field until it holds HERE.
            idleUntil(() -> HERE.equals(ReflectionHelpers.getField(car, "init_Pos")));
        }
        return car;
    }

    private SelectPlaceActivity open(Activity car) {
        // The started intent is taken off the queue and kept, and the place screen is started with
        // it.
        request = shadowOf(car).getNextStartedActivity();
        assertEquals(SelectPlaceActivity.class.getName(), request.getComponent().getClassName());
        return (SelectPlaceActivity) start(SelectPlaceActivity.class, request);
    }

    /**
     * The same input and button ids are used whichever end is being chosen.
     */
    private static void search(SelectPlaceActivity select, String word) {
        type(select, R.id.myinput_start_position, word);
        click(select, R.id.input_start_position);
    }

    private static List<String> rows(Activity select) {
        ListView list = select.findViewById(R.id.history_bus_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Search results read as name, line break, 地址: and the address line; earlier places
            // show the name and address without that prefix.
            rows.add(text(list.getAdapter().getView(i, null, list), R.id.position_name));
        }
        return rows;
    }

    private void tap(Activity car, Activity select, int row) {
        ((ListView) select.findViewById(R.id.history_bus_list)).performItemClick(null, row, row);
        // A pick finishes the place screen at once; receiveResult then delivers its result code
        // and intent to the car screen as the answer to the stored request.
        assertTrue(select.isFinishing());
        shadowOf(car).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    private static boolean nextOn(Activity car) {
        // The next-step button is enabled only once a route is found, so tests wait on it as the
        // route signal.
        return car.findViewById(R.id.go_position).isEnabled();
    }

    /** Destination picked by POI search, route found, 下一步 pressed: the order screen with car types loaded. */
    private OrderSpecialCarFragment orderScreen(Address destination) {
        SpecialCarActivity car = carScreen(true);
        click(car, R.id.my_end_position);
        SelectPlaceActivity select = open(car);
        // The destination is made the geocoder's answer before searching, so the only row is that
        // place.
        answers(destination);
        search(select, destination.getFeatureName());
        idleUntil(() -> rows(select).equals(List.of(destination.getFeatureName() + "\n地址:" + destination.getAddressLine(0))));
        tap(car, select, 0);
        idleUntil(() -> nextOn(car));
        click(car, R.id.go_position);
        OrderSpecialCarFragment order = (OrderSpecialCarFragment) follow(car);
        // The order screen is ready once the car types have loaded, shown by the six-seat label.
        idleUntil(() -> "六座车".equals(text(order, R.id.six_seat_bus)));
        // Emptying the queue leaves later checks seeing only screens the order step starts.
        while (shadowOf(order).getNextStartedActivity() != null) {
            // screens the login started
        }
        return order;
    }

    /**
     * Night runs from 23:00 up to 5:00, the window in which the estimate applies the 1.3 factor.
     */
    private static boolean night() {
        int hour = LocalTime.now().getHour();
        return hour >= 23 || hour < 5;
    }

    @Test
    public void fixPlacesRouteAndEarlierPlaces() {
        SpecialCarActivity car = carScreen(true);
        BaiduMap map = ((MapView) car.findViewById(R.id.bmapView)).getMap();
        // The map centres on the fix and the start field shows the my-location label.
        assertEquals(31.23, map.getMapStatus().target.latitude, 1e-9);
        assertEquals(121.47, map.getMapStatus().target.longitude, 1e-9);
        assertEquals("我的位置", text(car, R.id.my_start_position));

        click(car, R.id.my_end_position);
        SelectPlaceActivity select = open(car);
        answers(TOWER);
        search(select, "东方明珠");
        idleUntil(() -> rows(select).equals(List.of("东方明珠\n地址:陆家嘴环路1号")));
        tap(car, select, 0);
        assertEquals("东方明珠", text(car, R.id.my_end_position));
        idleUntil(() -> nextOn(car));
        // Start and end markers: the second sits at the destination's 31.30 latitude.
        assertEquals(2, map.getMarkers().size());
        assertEquals(31.30, map.getMarkers().get(1).getPosition().latitude, 1e-9);

        // the route's ends are now earlier places; focusing the start field offers them
        car.findViewById(R.id.my_start_position).requestFocus();
        SelectPlaceActivity starts = open(car);
        // The start place appears among earlier places with HERE as both name and address line.
        int row = rows(starts).indexOf(HERE + "\n" + HERE);
        assertTrue(row >= 0);
        tap(car, starts, row);
        assertEquals(HERE, text(car, R.id.my_start_position));
        // Picking a new start disables the next step until the route is found again.
        assertFalse(nextOn(car));
        idleUntil(() -> nextOn(car));
        assertEquals(31.23, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        click(car, R.id.end_position);
        // The destination was saved too, so the end field's list offers it without the search
        // prefix.
        assertTrue(rows(open(car)).contains("东方明珠\n陆家嘴环路1号"));
    }

    @Test
    public void noPlaceOrNoRouteFound() {
        SpecialCarActivity car = carScreen(false);
        click(car, R.id.end_position);
        SelectPlaceActivity select = open(car);
        // With no geocoder answer, the search gives the not-found toast and no rows.
        answers();
        search(select, "东方明珠");
        idleUntil(() -> "抱歉，未找到输入的地址!".equals(ShadowToast.getTextOfLatestToast()));
        answers(TOWER);
        search(select, "东方明珠");
        idleUntil(() -> rows(select).equals(List.of("东方明珠\n地址:陆家嘴环路1号")));
        // Clearing the answers before the pick makes the route lookup find nothing, so the route
        // toast shows and the next step stays disabled.
        answers();
        tap(car, select, 0);
        idleUntil(() -> "抱歉，未找到路线!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(nextOn(car));
    }

    @Test
    public void estimateAndBookingOpensPayment() {
        loggedInUser();
        OrderSpecialCarFragment order = orderScreen(TOWER);
        // Place names and 8 km are fixed in the text; only the minutes vary, and they feed the
        // time part of the price.
        Matcher m = Pattern.compile("从" + HERE + "到东方明珠全程约8公里，预计0小时(\\d+)分钟")
                .matcher(text(order, R.id.distanceDetail));
        assertTrue(m.matches());
        int mins = Integer.parseInt(m.group(1));

        click(order, R.id.commercial_car);
        type(order, R.id.people_number, "2");
        click(order, R.id.reckon_money);
        // A commercial car for two gives a fixed estimate of 23.4.
        assertEquals("预计价格23.4元。仅做预付金额，实际金额以实际计价为准。", text(order, R.id.reckon_message));

        click(order, R.id.economy_car);
        click(order, R.id.select_carpooling);
        type(order, R.id.people_number, "1");
        // Night is sampled before and after the click, so a click straddling 23:00 or 5:00 still
        // matches one of the expected prices.
        boolean before = night();
        click(order, R.id.order_car);
        boolean after = night();
        // The estimate is kept as a Float in the message view's tag.
        float price = (Float) order.findViewById(R.id.reckon_message).getTag();
        // 5 km past the first 3 at 2.5, 80% when shared, 1.3 times from 23:00 to 5:00; start fee 14; 0.5 a minute
        float dayPrice = 24 + mins / 2f, nightPrice = 27 + mins / 2f;
        // For example, a 20-minute trip costs 24 + 10 = 34 by day (14 + 5 × 2.5 × 0.8) and 27 + 10
        // = 37 by night (14 + 10 × 1.3).
        assertTrue(Math.abs(price - (before ? nightPrice : dayPrice)) < 1e-3 || Math.abs(price - (after ? nightPrice : dayPrice)) < 1e-3);

        // Booking opens payment asynchronously with the same price, the special-car payment type
        // and a reserve id starting with c.
        idleUntil(() -> shadowOf(order).peekNextStartedActivity() != null);
        Intent pay = shadowOf(order).peekNextStartedActivity();
        assertEquals(PayFragment.class.getName(), pay.getComponent().getClassName());
        assertEquals(price, pay.getFloatExtra("total_price", 0), 0);
        assertEquals(Utils.SPECIAL_CAR_PAYMENT_TYPE, pay.getIntExtra("payment_type", -1));
        assertTrue(pay.getStringExtra("reserve").startsWith("c"));
        // The payment screen shows the total as String.valueOf of the float.
        assertEquals(String.valueOf(price), text(follow(order), R.id.pay_total_tv));
    }

    @Test
    public void bookingRefusedOrLoggedOut() {
        loggedInUser();
        // A destination a few metres from the fix gives a 0.0 estimate, and the server refuses the
        // order with an alert, so no screen starts.
        OrderSpecialCarFragment order = orderScreen(place("人民公园", "南京西路231号", 31.2304, 121.4704));
        click(order, R.id.commercial_car);
        click(order, R.id.order_car);
        assertEquals("预计价格0.0元。仅做预付金额，实际金额以实际计价为准。", text(order, R.id.reckon_message));
        idleUntil(() -> "提交失败".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertNull(shadowOf(order).getNextStartedActivity());

        // Blanking the stored login makes the next order open the login screen instead.
        prefs().edit().putString("login", "").commit();
        click(order, R.id.order_car);
        idleUntil(() -> shadowOf(order).peekNextStartedActivity() != null);
        assertEquals(FragmentMyLand.class.getName(),
                shadowOf(order).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps the earlier place whose row starts so; returns the latitude handed back. */
    private static String picked(SelectPlaceActivity select, String start) {
        List<String> rows = rows(select);
        // getAsInt fails the test if no row starts with the prefix; the result intent is read
        // after the click has finished the screen.
        int row = IntStream.range(0, rows.size()).filter(i -> rows.get(i).startsWith(start)).findFirst().getAsInt();
        ((ListView) select.findViewById(R.id.history_bus_list)).performItemClick(null, row, row);
        return shadowOf(select).getResultIntent().getStringExtra("la");
    }

    @Test
    public void earlierPlacesWithoutAddress() {
        SpecialCarActivity car = carScreen(false);
        // A saved route with names and latitudes only and no address columns, inserted straight
        // into the table.
        ContentValues route = new ContentValues();
        route.put("startName", "外滩");
        route.put("startLat", 31.24);
        route.put("targetName", "豫园");
        route.put("targetLat", 31.227);
        DatabaseManager.getInstance().openDatabase().insert("special_car_line", "id", route);
        click(car, R.id.start_position);
        // Start places come from the start columns and end places from the target ones, each
        // handing back its latitude as a string under la.
        assertEquals("31.24", picked(open(car), "外滩\n"));
        click(car, R.id.end_position);
        assertEquals("31.227", picked(open(car), "豫园\n"));
    }

    /** Orders with the count given; waits until the order step is over and returns whether a screen opened. */
    private static boolean ordered(Activity order, String people) {
        // Each call must show a progress dialog; the wait ends when it hides, and
        // getNextStartedActivity both reports and removes any screen opened.
        type(order, R.id.people_number, people);
        click(order, R.id.order_car);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        idleUntil(() -> !progress.isShowing());
        return shadowOf(order).getNextStartedActivity() != null;
    }

    @Test
    public void carTypesTappedEarlyAndFailedEstimatesOrderNothing() {
        loggedInUser();
        // The trip is passed straight to the order screen as an extra, bypassing the car screen.
        OrderSpecialCarBean trip = new OrderSpecialCarBean();
        trip.setStartName("人民广场");
        trip.setTargetName("东方明珠");
        trip.setDistance(8);
        trip.setTime("600");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderSpecialCarFragment.class).putExtra("orderBean", trip);
        // Only create runs at first, so the luxury and carpool taps land before the car types
        // load.
        ActivityController<OrderSpecialCarFragment> ordering = Robolectric.buildActivity(OrderSpecialCarFragment.class, intent).create();
        OrderSpecialCarFragment order = ordering.get();
        // before the car types load
        click(order, R.id.luxury_car);
        click(order, R.id.select_carpooling);
        ordering.start().resume().visible();
        idleUntil(() -> "六座车".equals(text(order, R.id.six_seat_bus)));

        click(order, R.id.commercial_car);
        type(order, R.id.people_number, "2");
        click(order, R.id.reckon_money);
        // The early taps leave the commercial estimate at the same 23.4 as the full flow, read
        // from the tag.
        assertEquals(23.4f, (Float) order.findViewById(R.id.reckon_message).getTag(), 1e-3);
        // tier prices stop at five people: the earlier estimate is not ordered
        assertFalse(ordered(order, "6"));
        // A count that is not a number shows an alert asking for digits and orders nothing.
        assertFalse(ordered(order, "abc"));
        assertEquals("请输入数字", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }
}
