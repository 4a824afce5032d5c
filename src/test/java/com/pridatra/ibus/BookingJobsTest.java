/*
 * Covers the booking and ticket screens using data created by direct request calls. For the
 * logged-in user, the setup books a bus seat for tomorrow and two paid temporary tickets. 我的预定,
 * the booking detail, the bus map, 我的车票 with its QR screen, and the trips list are then opened
 * through the desktop and checked field by field. The lists fill asynchronously, so each test
 * waits on row counts or row text with idleUntil before asserting. row lays the ListView out by
 * hand so that a chosen position has a child view. Tests that use logInSeedUser read the bookings
 * c2 and b1 without creating them.
 */
package com.pridatra.ibus;

import static com.pridatra.ibus.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.pridatra.ibus.entity.ReservationItem;
import com.pridatra.ibus.line.PaymentResultsShowActivity;
import com.pridatra.ibus.my.BookItemActivity;
import com.pridatra.ibus.my.CheckTicketFragment;
import com.pridatra.ibus.my.FragmentMyBook;
import com.pridatra.ibus.my.MyFootFragment;
import com.pridatra.ibus.my.MyShowTicketFragment;
import com.pridatra.ibus.my.MyTicketFragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest {

    /**
     * Tomorrow in yyyy-MM-dd form, computed once when the class loads, is used both to book and to
     * check the rows.
     */
    private static final String DATE = LocalDate.now().plusDays(1).toString();

    /** A bus seat (line 1, 人民广场, 08:30 tomorrow) booked for the logged-in user; returns its rid. */
    private static String bookBus() {
        request("IfPostBusReserve", "uid", uid(), "lid", "1", "sid", "11", "type", "1", "date", DATE, "time", "08:30");
        String all = request("IfGetMyReserve", "uid", uid(), "type", "1");
        // The greedy .* before "rid" skips earlier matches, so the last b-number in the reply is
        // kept; with one bus booking that is the new one.
        return all.replaceAll(".*\"rid\":\"(b\\d+)\".*", "$1");
    }

    /** Two paid 体验车票 (5 yuan each) for the logged-in user; returns the rid. */
    private static String bookTempTickets() {
        // The reply's "reserve" value is the new temporary ticket's rid.
        String rid = request("IfPostTemporaryTicket", "uid", uid(), "cityid", "1", "type", "1", "num", "2")
                .replaceAll(".*\"reserve\":\"([^\"]+)\".*", "$1");
        // Two tickets at 5 each are paid as balance 10 with amoney 0; the assertion requires the
        // reply "1".
        assertEquals("1", request("IfPayTemporaryTicket", "uid", uid(), "rid", rid, "balance", "10", "amoney", "0"));
        return rid;
    }

    private static Activity fromDesktop(int row) {
        FragmentMyDesktop desktop = start(FragmentMyDesktop.class);
        click(desktop, row);
        return follow(desktop);
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.list);
    }

    private static int position(ListView list, String rid) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((ReservationItem) list.getItemAtPosition(i)).getRid().equals(rid)) {
                return i;
            }
        }
        // -1 means the rid is not listed yet, which detail and the tests use as the signal to keep
        // waiting.
        return -1;
    }

    /** The row view the list shows for the given position. */
    private static View row(ListView list, int i) {
        // Pending main-thread work runs first so the adapter's latest data is in the list before
        // layout.
        shadowOf(Looper.getMainLooper()).idle();
        list.setSelection(i);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // After scrolling to i and laying out at 480x4000, the row sits at child index i minus the
        // first visible position.
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    private static Activity open(ListView list, Activity from, int i) {
        // The tap goes through the list's item click handling with the real row view, then follow
        // returns what it started.
        list.performItemClick(row(list, i), i, 0);
        return follow(from);
    }

    /** 我的预定, opened from the desktop row, kept by its controller so that it can be returned to. */
    private static ActivityController<FragmentMyBook> openBookings() {
        FragmentMyDesktop desktop = start(FragmentMyDesktop.class);
        click(desktop, R.id.my_book_rl);
        // The caller keeps this controller so a test can later pause, stop and restart the same
        // FragmentMyBook instead of a new one.
        ActivityController<FragmentMyBook> books = Robolectric.buildActivity(FragmentMyBook.class,
                shadowOf(desktop).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return books;
    }

    /** The detail screen of a booking, opened by a tap on its row in 我的预定, once its reply is shown. */
    private static Activity detail(FragmentMyBook book, String rid, String status) {
        ListView list = list(book);
        idleUntil(() -> position(list, rid) >= 0);
        Activity detail = open(list, book, position(list, rid));
        // Waiting on the status text makes sure the detail's own request has been answered before
        // fields are read.
        idleUntil(() -> status.equals(text(decor(detail), R.id.book_statu_tv)));
        return detail;
    }

    private static View decor(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static void logInSeedUser() {
        backend();
        provisionAppkey();
        logIn("13800000000", "123456");
    }

    @Test
    public void myBookingsListEachTabAndOpenATemporaryTicket() {
        loggedInUser();
        String bus = bookBus(), temp = bookTempTickets();
        Activity book = fromDesktop(R.id.my_book_rl);
        ListView list = list(book);
        // Both new bookings appear under the default tab.
        idleUntil(() -> list.getCount() == 2);
        View busRow = row(list, position(list, bus));
        assertEquals("人民广场—浦东驾校", text(busRow, R.id.stop_name_tv));
        assertEquals("人民广场", text(busRow, R.id.sorder_name_tv));
        assertEquals(DATE, text(busRow, R.id.date_tv));
        assertEquals("08:30", text(busRow, R.id.time_tv));
        assertEquals("预约", text(busRow, R.id.book_statu_tv));
        assertEquals(R.drawable.book_bg, shadowOf(busRow.findViewById(R.id.book_statu_tv).getBackground()).getCreatedFromResId());
        assertEquals("沪A10001", text(busRow, R.id.bus_number_tv));
        assertNotNull(((ReservationItem) list.getItemAtPosition(0)).getBitmap());
        // The complete_btn tab lists neither new booking, and book_btn brings both back.
        click(book, R.id.complete_btn);
        idleUntil(() -> list.getCount() == 0);
        click(book, R.id.book_btn);
        idleUntil(() -> list.getCount() == 2);

        View tempRow = row(list, position(list, temp));
        // Only temporary-ticket rows show temp_ticket_ll, here with the count 2.
        assertEquals(View.VISIBLE, tempRow.findViewById(R.id.temp_ticket_ll).getVisibility());
        assertEquals("2", text(tempRow, R.id.num_tv));
        View d = decor(detail((FragmentMyBook) book, temp, "预约"));
        assertEquals("体验车票", text(d, R.id.lineName));
        assertEquals(temp, text(d, R.id.orderNumber));
        assertEquals("2", text(d, R.id.num_tv));
        // The unit price is 5, so 2 tickets give an actual amount of 10; reselect is hidden for
        // temporary tickets.
        assertEquals("5", text(d, R.id.price_unit_tv));
        assertEquals("10", text(d, R.id.actual_amount_tv));
        assertEquals(View.GONE, d.findViewById(R.id.reselect).getVisibility());
    }

    @Test
    public void bookingDetailSharesAndCancelsOnceThenTheListShowsItCancelled() {
        loggedInUser();
        String bus = bookBus();
        ActivityController<FragmentMyBook> books = openBookings();
        Activity detail = detail(books.get(), bus, "预约");
        // The list is paused and stopped as if the detail covered it, so the later restart tests
        // what it shows on return.
        books.pause().stop();
        View d = decor(detail);
        assertEquals("人民广场—浦东驾校", text(d, R.id.lineName));
        assertEquals("1", text(d, R.id.station_number));
        assertEquals("人民广场", text(d, R.id.station_name));
        assertEquals(DATE, text(d, R.id.dateTextView));
        assertEquals("08:30", text(d, R.id.ticket_time));
        assertEquals("沪A10001", text(d, R.id.bus_number_tv));

        click(detail, R.id.setting_btn);
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the share intent, whose text must contain the line, the boarding stop
        // and the date.
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("预约了人民广场—浦东驾校,人民广场站上车," + DATE));

        // The first cancel succeeds; a second cancel of the same booking gets request_fail, so a
        // booking cancels only once.
        click(detail, R.id.confirm);
        idleUntil(() -> detail.getString(R.string.cancel_success).equals(ShadowToast.getTextOfLatestToast()));
        click(detail, R.id.confirm);
        idleUntil(() -> detail.getString(R.string.request_fail).equals(ShadowToast.getTextOfLatestToast()));

        detail.finish();
        // Finishing the detail and restarting the kept list is what returning to it does; the row
        // must now read 撤销.
        books.restart().start().resume();
        ListView list = list(books.get());
        idleUntil(() -> list.getCount() == 1 && "撤销".equals(text(row(list, 0), R.id.book_statu_tv)));
    }

    @Test
    public void markBusShowsTheBookedVehicleAndRefreshesIt() {
        loggedInUser();
        String bus = bookBus();
        Activity detail = detail(openBookings().get(), bus, "预约");
        // reselect opens MarkBusActivity for this booking's vehicle.
        click(detail, R.id.reselect);
        MarkBusActivity mark = (MarkBusActivity) follow(detail);
        BaiduMap map = mark.mMapView.getMap();
        idleUntil(() -> map.getMarkers().size() == 1);
        Marker first = map.getMarkers().get(0);
        assertEquals(31.2310, first.getPosition().latitude, 1e-6);
        assertEquals(121.4740, first.getPosition().longitude, 1e-6);
        // Advancing 30 seconds lets the periodic refresh run. One marker that is a new object
        // shows the old marker was replaced, not added to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        idleUntil(() -> map.getMarkers().size() == 1 && map.getMarkers().get(0) != first);
    }

    @Test
    public void markBusGivenAReplyWithoutTheVehicleKeepsRunning() {
        loggedInUser();
        MarkBusActivity mark = start(MarkBusActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MarkBusActivity.class).putExtra("orderNumber", bookBus()));
        idleUntil(() -> mark.mMapView.getMap().getMarkers().size() == 1);
        // The ad's reply stands for one that has no "bus" entry yet.
        AsyncTask<String, Integer, String> task = mark.new RequestLocationTask(mark).execute(BASE + "IfGetAD");
        // Once the task finishes on a reply with no vehicle, the map screen must still be open.
        idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(mark.isFinishing());
    }

    @Test
    public void specialCarWithNothingOwedFinishesAndShowsTheResult() {
        logInSeedUser();
        // c2 is a seed special-car booking at 送达 with 40 estimated and 38 actual. With nothing
        // owed, the pay button reads 完成, and a tap ends with a toast and the result screen.
        Activity detail = detail(openBookings().get(), "c2", "送达");
        View d = decor(detail);
        assertEquals("从徐家汇到浦东机场", text(d, R.id.station_name));
        assertEquals("40", text(d, R.id.estimated_amount_tv));
        assertEquals("38", text(d, R.id.actual_amount_tv));
        assertEquals("完成", text(d, R.id.pay_btn));
        click(detail, R.id.pay_btn);
        idleUntil(() -> "完成专车接送预约".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(follow(detail) instanceof PaymentResultsShowActivity);
    }

    @Test
    public void paidSpecialCarShowsTheCarItWasGivenUnderDriverAndCar() {
        loggedInUser();
        String rid = request("IfPostTaxiReserve", "uid", uid(), "type", "1", "money", "20", "start", "人民广场", "stop", "外滩")
                .replaceAll(".*\"reserve\":\"([^\"]+)\".*", "$1");
        // The taxi booking is paid in full from the balance, 20 of 20, which brings its detail to
        // 接单.
        assertEquals("1", request("IfPayTaxiReserve", "uid", uid(), "rid", rid, "balance", "20", "amoney", "0"));
        View d = decor(detail(openBookings().get(), rid, "接单"));
        assertEquals(View.VISIBLE, d.findViewById(R.id.driver_and_car_ll).getVisibility());
        // The assigned plate starts with 沪C3000, and both car fields show the same text.
        assertTrue(text(d, R.id.driver_and_car_tv).startsWith("沪C3000"));
        assertEquals(text(d, R.id.bus_number_tv), text(d, R.id.driver_and_car_tv));
    }

    @Test
    public void myTicketsListAndShowTheTicketQrAtFullBrightness() throws Exception {
        loggedInUser();
        String bus = bookBus(), temp = bookTempTickets();
        // The system brightness starts at 102 so the test can see the QR screen raise it to 255
        // and later restore it.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        Activity tickets = fromDesktop(R.id.my_tick_rl);
        ListView list = list(tickets);
        // Waits for both rows and for the QR image of the row at position 1.
        idleUntil(() -> list.getCount() == 2 && ((ImageView) row(list, 1).findViewById(R.id.qr_iv)).getDrawable() != null);
        View tempRow = row(list, position(list, temp));
        assertEquals("临时票:", text(tempRow, R.id.cat_type_tv));
        assertEquals("体验车票", text(tempRow, R.id.short_car_tv));
        assertEquals("2", text(tempRow, R.id.num_tv));
        assertEquals("5", text(tempRow, R.id.price_unit_tv));
        View busRow = row(list, position(list, bus));
        assertEquals("大巴:", text(busRow, R.id.cat_type_tv));
        assertEquals("人民广场", text(busRow, R.id.short_car_tv));
        assertEquals(DATE + "  08:30", text(busRow, R.id.time_tv));

        list.performItemClick(busRow, position(list, bus), 0);
        ActivityController<CheckTicketFragment> check = Robolectric.buildActivity(CheckTicketFragment.class,
                shadowOf(tickets).getNextStartedActivity()).setup();
        View c = decor(check.get());
        assertEquals("单程票", text(c, R.id.type_name_tv));
        assertEquals("大巴:", text(c, R.id.cat_type_tv));
        assertEquals("人民广场—浦东驾校", text(c, R.id.cat_line_tv));
        assertEquals("人民广场", text(c, R.id.start_stop_tv));
        assertEquals(DATE + "-08:30", text(c, R.id.date_tv));
        Bitmap qr = ((BitmapDrawable) ((ImageView) c.findViewById(R.id.show_ticket_iv)).getDrawable()).getBitmap();
        // The QR side is the screen width minus 20 paddings. For example, 480 px with a 10 px
        // padding gives 480 - 200 = 280.
        int width = check.get().getResources().getDisplayMetrics().widthPixels
                - 20 * check.get().getResources().getDimensionPixelSize(R.dimen.padding);
        assertEquals(width, qr.getWidth());
        int[] px = new int[width * width];
        qr.getPixels(px, 0, width, 0, 0, width, width);
        // PURE_BARCODE tells ZXing the image holds only the code with a plain margin, as
        // createImage draws it.
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, width, px))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        // The QR text is Base64 of a string that starts with the booking's rid and a dash.
        assertTrue(new String(Base64.getDecoder().decode(code), StandardCharsets.UTF_8).startsWith(bus + "-"));
        // Window brightness 1.0 is 255/255, and the system value was raised to 255 as well.
        assertEquals(1f, check.get().getWindow().getAttributes().screenBrightness, 0);
        assertEquals(255, Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        check.pause().stop().destroy();
        // Destroying the check screen writes back the 102 that was read when it opened.
        assertEquals(102, Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void myTripsListTheCompletedRides() {
        logInSeedUser();
        Activity foot = fromDesktop(R.id.my_foot_rl);
        assertEquals(prefs().getString("name", "") + "您好", text(decor(foot), R.id.user_prompt_tv));
        ListView list = list(foot);
        // b1 is a completed seed ride; its row joins the line and stop into one sentence, and the
        // date text keeps a trailing space.
        idleUntil(() -> position(list, "b1") >= 0);
        View b1 = row(list, position(list, "b1"));
        assertEquals("您在人民广场—浦东驾校人民广场上车", text(b1, R.id.content_des_tv));
        assertEquals("2025-03-01 08:30 ", text(b1, R.id.date));
    }

    @Test
    public void myShowTicketOpensWithItsTitle() {
        Activity show = start(MyShowTicketFragment.class);
        // The screen is started without extras or log-in, and only its title is checked.
        assertEquals(show.getString(R.string.show_ticket), text(decor(show), R.id.title));
    }
}
