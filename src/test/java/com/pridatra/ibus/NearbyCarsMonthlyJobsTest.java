/*
 * Robolectric tests that drive the nearby-vehicle map, the user's car map and car settings, and
 * the monthly-pass purchase and listing screens against the backend reached through the request
 * helper. Each test logs a user in and seeds state, either with request calls or with a fix on the
 * shadow LocationManager. It then opens a screen directly with start or by clicking through from
 * another screen, and opens each started intent with follow. Results that arrive asynchronously
 * are awaited with idleUntil on something visible, such as a marker count, an adapter count or the
 * latest toast. Where a periodic refresh is under test, the main looper is advanced by a set time
 * instead. The private helpers read markers' extra info and list rows so that assertions can
 * compare types and text.
 */
package com.pridatra.ibus;

import static com.pridatra.ibus.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.pridatra.ibus.entity.OrderBean;
import com.pridatra.ibus.line.SelectStationSBus;
import com.pridatra.ibus.my.MyCarSettingActivity;
import com.pridatra.ibus.my.MyCarsActivity;
import com.pridatra.ibus.my.MyVipMonthlyActivity;
import com.pridatra.ibus.my.MyVipMonthlyItemActivity;
import com.pridatra.ibus.shop.PayFragment;
import com.pridatra.ibus.specialcar.SpecialCarActivity;
import com.pridatra.ibus.temp.SpecialLineDirectActivity;
import com.pridatra.ibus.tools.Utils;
import com.pridatra.ibus.vip.VIPMonthlyActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NearbyCarsMonthlyJobsTest {

    /**
     * Seeds the emulated location service with a fresh GPS fix (current time, 10 m accuracy) so a
     * screen asking for the last known GPS location finds one; the tests call it before starting
     * that screen.
     */
    private static void setFix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /**
     * FragmentNearby and MyCarsActivity are both read through this, so both layouts carry the
     * mymapView id.
     */
    private static BaiduMap map(Activity screen) {
        return ((MapView) screen.findViewById(R.id.mymapView)).getMap();
    }

    /**
     * Lists the "type" extra of every marker in map order; a marker without extra info would throw
     * here.
     */
    private static List<String> types(BaiduMap map) {
        List<String> types = new ArrayList<>();
        for (Marker m : map.getMarkers()) types.add(m.getExtraInfo().getString("type"));
        return types;
    }

    /**
     * Returns the first marker whose "type" extra matches; throwing AssertionError makes a missing
     * type fail with the type named instead of a null dereference later.
     */
    private static Marker markerOfType(BaiduMap map, String type) {
        for (Marker m : map.getMarkers()) if (type.equals(m.getExtraInfo().getString("type"))) return m;
        throw new AssertionError("no marker of type " + type);
    }

    private static String rowText(ListView list, int row, int id) {
        // populateItems lays the adapter's rows out as child views, which getChildAt needs; row is
        // therefore a child index, equal to the adapter position only while the list shows its
        // first item at the top.
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Only the latest toast is compared, so another toast replacing the expected one before a
     * check would keep this waiting.
     */
    private static void waitForToast(String text) {
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void nearbyShowsVehiclesAtTheFixAndOpensTheirScreens() {
        loggedInUser();
        setFix(31.23, 121.47);
        FragmentNearby nearby = start(FragmentNearby.class);
        BaiduMap map = map(nearby);
        // Six markers appear once the vehicle request for the fix answers; the camera target must
        // match the fix to within 1e-9 degrees, so the screen centres on the location unchanged.
        idleUntil(() -> map.getMarkers().size() == 6);
        assertEquals(31.23, map.getMapStatus().target.latitude, 1e-9);
        assertEquals(121.47, map.getMapStatus().target.longitude, 1e-9);
        // containsAll shows each of the three vehicle kinds is present without fixing how the six
        // markers are split among them.
        assertTrue(types(map).containsAll(List.of("1", "2", "3")));
        Marker first = map.getMarkers().get(0);

        // Advancing the main looper by 30 seconds fires the screen's periodic reload; holding the
        // first marker lets the next wait tell a redrawn set from the original, since the count
        // stays at six.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        idleUntil(() -> map.getMarkers().size() == 6 && map.getMarkers().get(0) != first);

        // Panning away first gives the recentre button something to undo: afterwards the target is
        // back on the fix latitude.
        map.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(30.0, 120.0)));
        click(nearby, R.id.initMapBtn);
        assertEquals(31.23, map.getMapStatus().target.latitude, 1e-9);

        // Returning true marks the click as handled; each marker kind opens its own screen,
        // checked through the activity follow returns.
        assertTrue(map.getOnMarkerClickListener().onMarkerClick(markerOfType(map, "1")));
        assertTrue(follow(nearby) instanceof SpecialLineDirectActivity);
        Marker small = markerOfType(map, "2");
        map.getOnMarkerClickListener().onMarkerClick(small);
        // peek leaves the intent queued so follow can still open it; the OrderBean under "sbus"
        // must carry the marker's lineid as its lid.
        Intent next = shadowOf(nearby).peekNextStartedActivity();
        assertEquals(small.getExtraInfo().getString("lineid"), ((OrderBean) next.getSerializableExtra("sbus")).getLid());
        assertTrue(follow(nearby) instanceof SelectStationSBus);
        map.getOnMarkerClickListener().onMarkerClick(markerOfType(map, "3"));
        assertTrue(follow(nearby) instanceof SpecialCarActivity);
        // Its reverse geocoding of the fix (no address here) answers from another thread: let it land in this test.
        idleUntil(() -> "抱歉，未能找到结果".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void nearbyWithoutFixAsksForNoVehicles() {
        loggedInUser();
        FragmentNearby nearby = start(FragmentNearby.class);
        // With no fix seeded, a fixed 1.5 s wait rather than a condition is what shows no vehicle
        // request lands; the map keeps its own default centre at latitude 31.816679.
        idleFor(1500);
        assertTrue(map(nearby).getMarkers().isEmpty());
        assertEquals(31.816679, map(nearby).getMapStatus().target.latitude, 1e-9);
    }

    @Test
    public void nearbyGivenAReplyWithoutTheBusListShowsNoVehicles() {
        loggedInUser();
        FragmentNearby nearby = start(FragmentNearby.class);
        // The ad's reply stands for one that has no "bus" list.
        AsyncTask<String, Integer, String> task = nearby.new NetTask(nearby).execute(BASE + "IfGetAD", "31.23", "121.47");
        // The task is run directly rather than by the screen; waiting for FINISHED ensures its
        // result step has run before markers are checked.
        idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(map(nearby).getMarkers().isEmpty());
    }

    @Test
    public void myCarsShowsTheUsersCarsAndOpensTheSettings() {
        loggedInUser();
        // The car is added on the server before the desktop opens, so the car map's first load
        // includes it.
        request("IfAddMyCar", "uid", prefs().getString("uid", ""), "carnumber", "沪C30002");
        FragmentMyDesktop desktop = start(FragmentMyDesktop.class);
        click(desktop, R.id.my_cars);
        Activity cars = follow(desktop);
        assertTrue(cars instanceof MyCarsActivity);
        BaiduMap map = map(cars);
        // One car gives one marker at latitude 31.22, and the map centres on that marker.
        idleUntil(() -> map.getMarkers().size() == 1);
        assertEquals(31.22, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(31.22, map.getMapStatus().target.latitude, 1e-9);
        Marker first = map.getMarkers().get(0);

        // As on the nearby map, 30 seconds of looper time triggers a reload that replaces the
        // single marker object.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        idleUntil(() -> map.getMarkers().size() == 1 && map.getMarkers().get(0) != first);

        ((BaseActivity) cars).getmSetting().performClick();
        assertTrue(follow(cars) instanceof MyCarSettingActivity);
    }

    @Test
    public void myCarsCentresOnTheFirstOfSeveralCars() {
        loggedInUser();
        request("IfAddMyCar", "uid", uid(), "carnumber", "沪C30002");
        request("IfAddMyCar", "uid", uid(), "carnumber", "沪C30001");
        BaiduMap map = map(start(MyCarsActivity.class));
        idleUntil(() -> map.getMarkers().size() == 2);
        // Cars are added as 沪C30002 then 沪C30001; the centre stays at 31.22, the position the
        // single-car test showed for 沪C30002.
        assertEquals(31.22, map.getMapStatus().target.latitude, 1e-9);
    }

    @Test
    public void carSettingsSearchAddRefuseDuplicateAndDelete() {
        loggedInUser();
        request("IfAddMyCar", "uid", prefs().getString("uid", ""), "carnumber", "沪C30002");
        MyCarSettingActivity setting = start(MyCarSettingActivity.class);
        ListView list = setting.findViewById(R.id.cars_id_lv);
        // The settings list loads the one car added above before any editing starts.
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("沪C30002", rowText(list, 0, R.id.car_id_tv));

        // An unknown plate ends in the missing-number toast and adds nothing.
        searchPlate(setting, "粤Z999");
        waitForToast(setting.getString(R.string.number_inexistence_desc));

        // Searching the prefix 沪C3 offers a pick list whose first entry is 沪C30001; choosing it
        // adds it as row 1, after the existing car, with the success toast.
        pickFirstPlate(setting, "沪C3");
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(setting.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        assertEquals("沪C30001", rowText(list, 1, R.id.car_id_tv));
        // Picking the same plate again is refused with the repeat toast, and the count stays at 2.
        pickFirstPlate(setting, "沪C3");
        waitForToast(setting.getString(R.string.car_number_repeat));
        assertEquals(2, list.getAdapter().getCount());

        // Long-pressing row 0 asks for confirmation; the positive button deletes 沪C30002, leaving
        // 沪C30001 as the only row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("沪C30001", rowText(list, 0, R.id.car_id_tv));
        assertEquals(setting.getString(R.string.success), ShadowToast.getTextOfLatestToast());
    }

    private static void searchPlate(MyCarSettingActivity setting, String plate) {
        // Clearing the shadow's dialog record first ensures getLatestAlertDialog returns the add
        // dialog this click opens, not one left from an earlier step.
        ShadowAlertDialog.reset();
        click(setting, R.id.add_btn);
        // The add dialog's content view is itself the EditText, so the plate is typed straight
        // into it.
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(add).getView()).setText(plate);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing again afterwards lets pickFirstPlate wait for a non-null latest dialog, which
        // can then only be the pick list the search opens.
        ShadowAlertDialog.reset();
    }

    private static void pickFirstPlate(MyCarSettingActivity setting, String plate) {
        searchPlate(setting, plate);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        // The pick list's adapter items are plain plate strings, so the first can be compared
        // directly.
        assertEquals("沪C30001", pick.getListView().getAdapter().getItem(0));
        shadowOf(pick).clickOnItem(0);
    }

    @Test
    public void vipMonthlyPassIsPaidAndEndsOnTheDateItsDialogShowed() {
        loggedInUser();
        // The recharge and its success status give the balance the pass is paid from; the rid is
        // built from the uid.
        request("IfRechargePost", "uid", uid(), "rid", "r" + uid(), "money", "100");
        request("IfRechargeStatusPost", "uid", uid(), "rid", "r" + uid(), "status", "成功");
        SpecialLineDirectActivity line = start(SpecialLineDirectActivity.class);
        click(line, R.id.vip_monthly_btn);
        Activity vip = follow(line);
        assertTrue(vip instanceof VIPMonthlyActivity);
        ListView list = vip.findViewById(R.id.list);
        // Two pass offers load; the next loop empties the started-activity queue so that later
        // null and non-null checks see only screens these clicks start.
        idleUntil(() -> list.getAdapter().getCount() == 2);
        while (shadowOf(vip).getNextStartedActivity() != null) ;
        assertEquals("180元", rowText(list, 0, R.id.price_tv));

        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("180元", ((TextView) dialog.findViewById(R.id.price_tv)).getText().toString());
        // Cancel dismisses the confirm dialog and starts nothing.
        dialog.findViewById(R.id.cancel_btn).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(vip).peekNextStartedActivity());

        list.performItemClick(list.getChildAt(0), 0, 0);
        // The validity text is read before confirming because it is compared with the server's end
        // date once payment is done.
        String validity = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.validity_tv)).getText().toString();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirm_btn).performClick();
        idleUntil(() -> shadowOf(vip).peekNextStartedActivity() != null);
        Intent pay = shadowOf(vip).peekNextStartedActivity();
        // The payment intent carries the VIP ticket payment type and a reserve id starting with m.
        assertEquals(Utils.VIP_TICKET_TYPE, pay.getIntExtra("payment_type", -1));
        assertTrue(pay.getStringExtra("reserve").startsWith("m"));
        Activity payment = follow(vip);
        assertTrue(payment instanceof PayFragment);
        assertTrue(((TextView) payment.findViewById(R.id.pay_total_tv)).getText().toString().startsWith("180"));
        // The balance label fills in asynchronously, so the pay click waits for it.
        idleUntil(() -> ((TextView) payment.findViewById(R.id.account_balance_payment_tv)).getText().toString().equals("200.0"));
        payment.findViewById(R.id.pay).performClick();
        idleUntil(() -> shadowOf(payment).peekNextStartedActivity() != null);
        // Once paying starts the next screen, the server's month ticket must end on the dialog's
        // date; substring(1) drops the one leading character the validity text carries before the
        // date.
        assertTrue(request("IfGetMyMonthTicket", "uid", uid()).contains("\"enddate\":\"" + validity.substring(1) + "\""));
    }

    @Test
    public void myVipMonthlyListsPaidPassesAndShowsOne() {
        loggedInUser();
        String uid = prefs().getString("uid", "");
        // nanoTime keeps this recharge id distinct from earlier ones.
        request("IfRechargePost", "uid", uid, "rid", "r" + uid + System.nanoTime(), "money", "100");
        request("IfRechargeStatusPost", "uid", uid, "rid", "", "status", "成功");
        // The greedy leading .* makes the pattern capture the last "reserve" value in the reply;
        // if there is none, replaceAll returns the reply unchanged.
        String rid = request("IfPostMonthTicket", "uid", uid, "cityid", "1", "type", "1").replaceAll(".*\"reserve\"\\s*:\\s*\"([^\"]+)\".*", "$1");
        // Paying 180 from the balance with no other amount must answer "1" before the screens are
        // checked.
        assertEquals("1", request("IfPayMonthTicket", "uid", uid, "rid", rid, "balance", "180", "amoney", "0"));
        // The end date is taken from the server the same way, so the row and the detail screen can
        // be compared with it.
        String end = request("IfGetMyMonthTicket", "uid", uid).replaceAll(".*\"enddate\"\\s*:\\s*\"([^\"]+)\".*", "$1");

        FragmentMyDesktop desktop = start(FragmentMyDesktop.class);
        click(desktop, R.id.my_vip_monthly_rl);
        Activity mine = follow(desktop);
        assertTrue(mine instanceof MyVipMonthlyActivity);
        ListView list = mine.findViewById(R.id.list);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        // The row shows the pass name, the 180 price and a date text containing the server's end
        // date.
        assertEquals("驾校班车包月", rowText(list, 0, R.id.tname_tv));
        assertEquals("180", rowText(list, 0, R.id.money_tv));
        assertTrue(rowText(list, 0, R.id.enddate_tv).contains(end));

        // Tapping the row opens the detail screen, whose validity must equal the end date exactly.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity item = follow(mine);
        assertTrue(item instanceof MyVipMonthlyItemActivity);
        assertEquals("驾校班车包月", ((TextView) item.findViewById(R.id.type_tv)).getText().toString());
        assertEquals("30天内驾校班车不限次数", ((TextView) item.findViewById(R.id.state_tv)).getText().toString());
        assertEquals("180", ((TextView) item.findViewById(R.id.price_tv)).getText().toString());
        assertEquals(end, ((TextView) item.findViewById(R.id.validity_tv)).getText().toString());
    }
}
