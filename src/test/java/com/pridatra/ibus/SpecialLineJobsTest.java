/*
 * Drives the special-line screens end to end under Robolectric, against the local backend that
 * TestSupport starts. Each test first makes a new logged-in user, then walks from the line-type
 * list through the A screen (direction and line) and the B screen (date and time) to the pay and
 * result screens. Along the way it checks the intents passed between screens and, afterwards, the
 * balance the server reports. Setup that the screens do not cover, such as recharges, passes,
 * vouchers and other users' bookings, goes straight to the server through request. The helpers at
 * the end wrap the repeated walk and the waits, since lists, dialogs and next screens appear only
 * once work on other threads has come back.
 */
package com.pridatra.ibus;

import static com.pridatra.ibus.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.pridatra.ibus.entity.ReservationItem;
import com.pridatra.ibus.entity.TempTicketItem;
import com.pridatra.ibus.line.DriveSchoolGoAndBack_A_Activity;
import com.pridatra.ibus.line.DriveSchoolGoAndBack_B_Activity;
import com.pridatra.ibus.line.PaymentResultsShowActivity;
import com.pridatra.ibus.my.FragmentMyBook;
import com.pridatra.ibus.shop.PayFragment;
import com.pridatra.ibus.temp.SpecialLineDirectActivity;
import com.pridatra.ibus.tools.MakePassword;
import com.pridatra.ibus.tools.Utils;

import java.time.LocalDate;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpecialLineJobsTest {

    /**
     * Tomorrow as yyyy-MM-dd, the form the route description and the reservation requests use; it
     * is taken once, when the class loads.
     */
    private static final String TOMORROW = LocalDate.now().plusDays(1).toString();

    @Test
    public void homeListsLineTypesThenLinesOfTheTypeThenTheTimetable() {
        user();
        // Give Robolectric's location manager a last known GPS fix, so the nearby screen has a
        // position to work from before its markers are awaited.
        Location fix = new Location("gps");
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", fix);
        Activity nearby = start(FragmentNearby.class);
        BaiduMap map = ((MapView) nearby.findViewById(R.id.mymapView)).getMap();
        // Markers come from work on other threads, so the looper runs until at least one exists.
        idleUntil(() -> !map.getMarkers().isEmpty());
        // Each marker whose extra info has type "1" is clicked through the map's own click
        // listener, as a tap on it would be.
        for (Marker m : map.getMarkers())
            if ("1".equals(m.getExtraInfo().getString("type"))) map.getOnMarkerClickListener().onMarkerClick(m);
        assertEquals(SpecialLineDirectActivity.class.getName(), shadowOf(nearby).getNextStartedActivity().getComponent().getClassName());
        Activity home = start(FragmentHomePage.class);
        // The home page's button reaches the same line-type list.
        click(home, R.id.driving_round_btn);
        Activity types = follow(home);
        assertEquals(SpecialLineDirectActivity.class, types.getClass());
        AdapterView<?> list = loaded(types, R.id.list);
        // The backend serves two line types.
        assertEquals(2, list.getCount());
        // The first type's id and name travel to the A screen as extras.
        tap(list, 0);
        Intent toA = shadowOf(types).peekNextStartedActivity();
        assertEquals("1", toA.getStringExtra("btypeid"));
        assertEquals("驾校班车", toA.getStringExtra("bname"));
        Activity a = follow(types);
        assertEquals("去驾校", text(a, R.id.city_to_school_tv));
        assertEquals("回市区", text(a, R.id.school_to_city_tv));
        // The A screen opens with the city_to_school tab checked.
        assertEquals(View.VISIBLE, a.findViewById(R.id.city_to_school_is_checked_iv).getVisibility());
        AdapterView<?> lines = loaded(a, R.id.cat_items_lv);
        assertEquals(1, lines.getCount());
        // Switching to the school_to_city tab moves the check mark; it must happen before the line
        // is tapped, since B receives the tab in force at that tap.
        click(a, R.id.school_to_city_ll);
        assertEquals(View.VISIBLE, a.findViewById(R.id.school_to_city_is_checked_iv).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.city_to_school_is_checked_iv).getVisibility());
        tap(lines, 0);
        Intent toB = shadowOf(a).peekNextStartedActivity();
        // Because of that switch, the intent carries tab status 1 and B's header shows the
        // matching label.
        assertEquals(1, toB.getIntExtra("a_tab_status_type", -1));
        assertEquals("1", toB.getStringExtra("bbid"));
        // The price travels as a string, here "8", and the image extra is a URL ending in
        // img/line1.png.
        assertEquals("8", toB.getStringExtra("price"));
        assertTrue(toB.getStringExtra("lineimg").endsWith("img/line1.png"));
        Activity b = follow(a);
        assertEquals("回城区", text(b, R.id.tab_status_name_tv));
        assertEquals("人民广场—浦东驾校", text(b, R.id.line_name_tv));
        // B shows the date row; picking today fills the date field with today's ISO date and loads
        // three departures.
        assertEquals(View.VISIBLE, b.findViewById(R.id.select_date_ll).getVisibility());
        click(b, R.id.today_date_ll);
        assertEquals(LocalDate.now().toString(), text(b, R.id.tab_date_num_tv));
        assertEquals(3, loaded(b, R.id.select_time_gv).getCount());
    }

    @Test
    public void seatBookedOnTheDriveSchoolLineIsPaidFromTheBalance() {
        user();
        Activity b = lineScreen(false);
        click(b, R.id.tomorrow_date_ll);
        AdapterView<?> times = loaded(b, R.id.select_time_gv);
        // Tomorrow the line has four departures; the second, index 1, is the 08:30 one the route
        // description then shows.
        assertEquals(4, times.getCount());
        tap(times, 1);
        assertEquals(View.VISIBLE, b.findViewById(R.id.payment_ll).getVisibility());
        assertEquals("人民广场—浦东驾校 " + TOMORROW + " 08:30", text(b, R.id.route_desc_tv));
        assertEquals("驾校班车：8元", text(b, R.id.payment_desc_tv));
        assertEquals("8元", text(b, R.id.unit_price_dec_tv));
        // The pay intent carries total_price as the float 8.0, the direct-booking payment type and
        // the reservation id, which is kept to find the booking later.
        click(b, R.id.pay_bn);
        Intent toPay = started(b);
        assertEquals(8f, toPay.getExtras().getFloat("total_price"), 0);
        assertEquals(Utils.DIRECT_BOOK_PAYMENT_TYPE, toPay.getIntExtra("payment_type", 0));
        String rid = toPay.getStringExtra("reserve");
        // The new user starts with 100.0 in the account, which payScreen waits for.
        Activity pay = payScreen(b, "8.0");
        click(pay, R.id.pay);
        Activity result = resultScreen(pay);
        assertEquals(result.getString(R.string.payment_success), text(result, R.id.show_payment_result_tv));
        // The result screen's button leads to the booking list, whose first row must be the
        // reservation just paid.
        click(result, R.id.show_payment_result_bn);
        Activity book = follow(result);
        assertEquals(FragmentMyBook.class, book.getClass());
        AdapterView<?> booked = loaded(book, R.id.list);
        assertEquals(rid, ((ReservationItem) booked.getItemAtPosition(0)).getRid());
        // Paying 8 from the starting 100 leaves 92 in the balance reply.
        assertTrue(request("IfGetMyBalance", "uid", uid()).contains("\"92\""));
    }

    @Test
    public void monthlyPassHolderIsBookedWithoutPaying() {
        user();
        // A recharge of 100 is posted and marked successful, so the account holds enough to buy
        // the pass.
        request("IfRechargePost", "uid", uid(), "rid", "r" + uid(), "money", "100");
        request("IfRechargeStatusPost", "uid", uid(), "rid", "r" + uid(), "status", "成功");
        // The pass order id, a quoted m followed by digits, is cut out of the reply; the greedy
        // leading .* makes it the last such token.
        String pass = request("IfPostMonthTicket", "uid", uid(), "type", "1").replaceAll(".*\"(m\\d+)\".*", "$1");
        // Paying for the pass from the balance returns "1" on success.
        assertEquals("1", request("IfPayMonthTicket", "uid", uid(), "rid", pass, "balance", "180", "amoney", "0", "voucher", ""));
        Activity b = lineScreen(false);
        click(b, R.id.tomorrow_date_ll);
        tap(loaded(b, R.id.select_time_gv), 2);
        // With a pass held, pay_bn skips the pay screen: B starts the result screen itself, shows
        // a toast and finishes.
        click(b, R.id.pay_bn);
        Activity result = resultScreen(b);
        assertTrue(b.isFinishing());
        assertEquals("您已购买VIP包月服务，预定成功", ShadowToast.getTextOfLatestToast());
        assertEquals(result.getString(R.string.payment_success), text(result, R.id.show_payment_result_tv));
        click(result, R.id.show_payment_result_bn);
        // The result button still leads to the booking list.
        assertEquals(FragmentMyBook.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void duplicateAndFullBookingsAreRefused() {
        user();
        // The user first reserves 13:30 tomorrow by request, so booking it again through B must be
        // refused.
        assertEquals("1", request("IfPostBusReserve", "uid", uid(), "type", "1", "lid", "1", "sid", "11", "date", TOMORROW, "time", "13:30"));
        Activity b = lineScreen(false);
        click(b, R.id.tomorrow_date_ll);
        // Index 3 on tomorrow's grid is expected to be that 13:30 departure.
        tap(loaded(b, R.id.select_time_gv), 3);
        click(b, R.id.pay_bn);
        idleUntil(() -> "重复预定".equals(ShadowToast.getTextOfLatestToast()));
        // A refused booking starts no screen.
        assertNull(shadowOf(b).getNextStartedActivity());

        // A day 77 ahead, away from the tomorrow the other tests book, is filled by forty fresh
        // users, each booking 18:00 on sid 13 and each accepted.
        LocalDate day = LocalDate.now().plusDays(77);
        for (int i = 0; i < 40; i++) {
            String phone = registerUser("secret1");
            // Each user logs in by request, and the id is cut out of the login reply's JSON.
            String id = request("IfUserLogin", "phone", phone, "password", new MakePassword().getPwd("secret1"))
                    .replaceAll(".*\"id\"\\s*:\\s*\"([^\"]+)\".*", "$1");
            assertEquals("1", request("IfPostBusReserve", "uid", id, "type", "1", "lid", "1", "sid", "13", "date", day.toString(), "time", "18:00"));
        }
        // The test user then opens B in the school_to_city direction for that full departure.
        Activity back = lineScreen(true);
        click(back, R.id.other_date_ll);
        // One looper pass lets the other-date click show its date picker.
        idleFor(0);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0 and LocalDate's from 1, hence the minus one: month 5
        // becomes 4.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AdapterView<?> times = loaded(back, R.id.select_time_gv);
        assertEquals(day.toString(), text(back, R.id.tab_date_num_tv));
        // The third entry on that day is the 18:00 departure the forty bookings filled.
        assertEquals("18:00", times.getItemAtPosition(2));
        tap(times, 2);
        click(back, R.id.pay_bn);
        // Booking it is refused with the full toast, and no screen starts.
        idleUntil(() -> "座位已定满".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(back).getNextStartedActivity());
    }

    @Test
    public void todayPickedAsAnotherDateShowsItsGoneTimesAsGone() {
        user();
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is now about 23:00, so every departure of today has gone.
        int offset = (int) Math.floorMod(23 * 60 - System.currentTimeMillis() / 60000, 1440L);
        // Minutes since the epoch mod 1440 give the UTC time of day. At 10:00 UTC the offset is
        // 1380 - 600 = 780, so GMT+13:00. At 00:30 UTC it is 1350, which exceeds 840 and becomes
        // -90, so GMT-01:30, 23:00 of the previous local day. Offsets thus stay within -09:59 to
        // +14:00.
        offset = offset > 14 * 60 ? offset - 1440 : offset;
        // The zone id is GMT, a sign, two-digit hours and minutes, e.g. GMT-01:30.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        // The default zone is JVM-wide, so the finally restores it for the tests that follow.
        try {
            Activity b = lineScreen(false);
            // Today is picked through the date dialog rather than the today button, which is the
            // case under test.
            click(b, R.id.other_date_ll);
            idleFor(0);
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            LocalDate today = LocalDate.now();
            picker.updateDate(today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth());
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Tapping a gone departure, index 3, only toasts the expired hint; the payment panel
            // stays GONE.
            tap(loaded(b, R.id.select_time_gv), 3);
            assertEquals(b.getString(R.string.expired_hint), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, b.findViewById(R.id.payment_ll).getVisibility());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void resultScreenWithoutAResultTypeShowsNone() {
        // Opened with no extras, the result screen leaves its result text empty.
        assertEquals("", text(start(PaymentResultsShowActivity.class), R.id.show_payment_result_tv));
    }

    @Test
    public void temporaryTicketsArePaidFromTheVoucherAndTheRestOfTheBalance() {
        user();
        // Fifty points buy one voucher, and a recharge of 2 lifts the balance from 100 to 102.
        assertEquals("1", request("IfBuyVoucher", "uid", uid(), "points", "50"));
        request("IfRechargePost", "uid", uid(), "rid", "r" + uid(), "money", "2");
        request("IfRechargeStatusPost", "uid", uid(), "rid", "r" + uid(), "status", "成功");
        Activity types = start(SpecialLineDirectActivity.class);
        AlertDialog dialog = ticketDialog(types);
        AdapterView<?> prices = (AdapterView<?>) dialog.findViewById(R.id.select_ticket_price_gv);
        // The second price is 12; it is tapped first and then the first price, so the first is the
        // one ordered.
        assertEquals("12", ((TempTicketItem) prices.getItemAtPosition(1)).getPrice());
        tap(prices, 1);
        tap(prices, 0);
        // Reduce leaves the count at 1, its floor.
        dialog.findViewById(R.id.reduce_bn).performClick();
        assertEquals("1", ((TextView) dialog.findViewById(R.id.credit_bn)).getText().toString());
        // A hundred adds stop at 99, the ceiling; 78 reductions then leave 21.
        for (int i = 0; i < 100; i++) dialog.findViewById(R.id.add_bn).performClick();
        assertEquals("99", ((TextView) dialog.findViewById(R.id.credit_bn)).getText().toString());
        for (int i = 0; i < 78; i++) dialog.findViewById(R.id.reduce_bn).performClick();
        // The total of 105 is 21 tickets at the first price, 5 each.
        dialog.findViewById(R.id.confirm_btn).performClick();
        Intent toPay = started(types);
        assertEquals(105f, toPay.getExtras().getFloat("total_price"), 0);
        assertEquals(Utils.TEMPORARY_TICKET_TYPE, toPay.getIntExtra("payment_type", 0));
        Activity pay = follow(types);
        assertEquals("105.0", text(pay, R.id.pay_total_tv));
        android.view.ViewGroup vouchers = pay.findViewById(R.id.vouchers_payment_ll);
        // The pay screen shows the 102 balance and one voucher row once their replies arrive.
        idleUntil(() -> "102.0".equals(text(pay, R.id.account_balance_payment_tv)) && vouchers.getChildCount() == 1);
        View voucher = vouchers.getChildAt(0);
        // Adding the voucher takes 5.0 off, so 100 remains to come from the balance.
        voucher.findViewById(R.id.add_bn).performClick();
        assertEquals("5.0", text(pay, R.id.vouchers_payment_tv));
        click(pay, R.id.pay);
        Activity result = resultScreen(pay);
        assertEquals(result.getString(R.string.payment_success), text(result, R.id.show_payment_result_tv));
        // The balance drops from 102 to 2, and the voucher is used up.
        assertTrue(request("IfGetMyBalance", "uid", uid()).contains("\"2\""));
        assertEquals("{\"voucher\":[]}", request("IfGetMyVoucher", "uid", uid()));
    }

    @Test
    public void payScreenRefusesWithoutMeansOrMoneyAndAlipayEndsUnpaid() {
        user();
        Activity types = start(SpecialLineDirectActivity.class);
        AlertDialog dialog = ticketDialog(types);
        tap((AdapterView<?>) dialog.findViewById(R.id.select_ticket_price_gv), 1);
        // One ticket at 12 plus eight adds makes 9 tickets, 108 in total, more than the 100
        // balance.
        for (int i = 0; i < 8; i++) dialog.findViewById(R.id.add_bn).performClick();
        dialog.findViewById(R.id.confirm_btn).performClick();
        Activity pay = payScreen(types, "108.0");
        // Unchecking all three means (account, vouchers and Alipay) and paying gives the no-means
        // hint.
        click(pay, R.id.check_account_pay_iv);
        click(pay, R.id.check_vouchers_pay_iv);
        click(pay, R.id.check_treasure_pay_iv);
        click(pay, R.id.pay);
        assertEquals(pay.getString(R.string.no_select_pay_type_hint), ShadowToast.getTextOfLatestToast());
        // With the account checked again, 100 is short of 108.
        click(pay, R.id.check_account_pay_iv);
        click(pay, R.id.pay);
        assertEquals(pay.getString(R.string.lack_balance_hint), ShadowToast.getTextOfLatestToast());
        // Checking Alipay as well goes through PayTask, which here answers unpaid unless a test
        // sets otherwise, so the result screen shows failure and the balance stays at 100.
        click(pay, R.id.check_treasure_pay_iv);
        click(pay, R.id.pay);
        Activity result = resultScreen(pay);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertEquals(result.getString(R.string.payment_failed), text(result, R.id.show_payment_result_tv));
        assertTrue(request("IfGetMyBalance", "uid", uid()).contains("\"100\""));
    }

    /** SpecialLineDirectActivity, first line type, its one line, in the given direction: the B screen. */
    private static Activity lineScreen(boolean back) {
        Activity types = start(SpecialLineDirectActivity.class);
        tap(loaded(types, R.id.list), 0);
        Activity a = follow(types);
        assertEquals(DriveSchoolGoAndBack_A_Activity.class, a.getClass());
        // The direction is switched before the line is tapped, since B takes the tab in force at
        // that tap.
        if (back) click(a, R.id.school_to_city_ll);
        tap(loaded(a, R.id.cat_items_lv), 0);
        Activity b = follow(a);
        assertEquals(DriveSchoolGoAndBack_B_Activity.class, b.getClass());
        return b;
    }

    private static AlertDialog ticketDialog(Activity types) {
        // The dialog appears only after work on other threads; waiting for the price grid as well
        // ensures that the alert returned is the ticket dialog, fully built.
        click(types, R.id.temporary_ticket_btn);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.select_ticket_price_gv) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Callers must hold exactly 100.0 in the account, which this waits for; the temporary-ticket
     * test, whose user has 102, opens its pay screen itself.
     */
    private static Activity payScreen(Activity from, String total) {
        started(from);
        Activity pay = follow(from);
        assertEquals(PayFragment.class, pay.getClass());
        assertEquals(total, text(pay, R.id.pay_total_tv));
        idleUntil(() -> "100.0".equals(text(pay, R.id.account_balance_payment_tv)));
        return pay;
    }

    /**
     * Used both after the pay screen and straight from B when no payment is needed.
     */
    private static Activity resultScreen(Activity from) {
        started(from);
        Activity result = follow(from);
        assertEquals(PaymentResultsShowActivity.class, result.getClass());
        return result;
    }

    private static Intent started(Activity from) {
        // Peeks rather than pops, so the intent stays queued for follow.
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).peekNextStartedActivity();
    }

    private static AdapterView<?> loaded(Activity activity, int id) {
        AdapterView<?> view = activity.findViewById(id);
        // An empty list never meets this, so the wait fails after idleUntil's 500 rounds of 20 ms.
        idleUntil(() -> view.getAdapter() != null && view.getAdapter().getCount() > 0);
        return view;
    }

    private static void tap(AdapterView<?> view, int position) {
        // A row view is built from the adapter, and the position also serves as the row id, so the
        // item click listener gets what a real tap would give.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
    }

    /** A logged-in user; the screen the login opened is left behind. */
    private static void user() {
        // The application's queue of started screens is then emptied, so later checks of started
        // screens see only what the test triggered.
        loggedInUser();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }
}
