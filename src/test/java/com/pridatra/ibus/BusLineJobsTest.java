package com.pridatra.ibus;

import static com.pridatra.ibus.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.pridatra.ibus.entity.OrderBean;
import com.pridatra.ibus.entity.ReservationItem;
import com.pridatra.ibus.line.*;
import com.pridatra.ibus.network.NetWork;
import com.pridatra.ibus.network.TransWay;
import com.pridatra.ibus.tools.MakePassword;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BusLineJobsTest {
    /**
     * Name shown and carried for line id "1"; answered() also puts it on the OrderBean it passes
     * in.
     */
    private static final String LINE1 = "人民广场—浦东驾校";

    @Test
    public void bigBusLinesOpenLineByDirectionAndMap() {
        loggedInUser();
        Activity lines = start(FragmentBBusStation.class);
        ListView list = lines.findViewById(R.id.listview_cat_items);
        // The rows arrive after the screen starts, so the count is read only once an adapter is
        // set.
        idleUntil(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        // The direction tab is clicked before the row, which is why the started intent carries
        // Destination 1 rather than the 0 that answered() passes.
        click(lines, R.id.school_to_city_btn);
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(lines).getNextStartedActivity();
        assertEquals(LineBBusTimeFragment.class.getName(), next.getComponent().getClassName());
        OrderBean bbus = (OrderBean) next.getSerializableExtra("bbus");
        assertEquals("1", bbus.getLid());
        assertEquals(LINE1, bbus.getLineName());
        assertEquals(1, next.getIntExtra("Destination", -1));
        click(lines, R.id.setting_btn);
        assertEquals(SelectBBusMapFragment.class.getName(), shadowOf(lines).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bigBusTimetableByDirectionDateAndTime() {
        loggedInUser();
        // The school-to-city direction swaps the end stations and gives its own first and last
        // times, 12:00 to 18:00.
        Activity back = line(R.id.school_to_city_btn);
        assertEquals("浦东驾校", text(back, R.id.beginStation));
        assertEquals("城区", text(back, R.id.targetStation));
        assertEquals("12:00", text(back, R.id.first_time_tv));
        assertEquals("18:00", text(back, R.id.last_time_tv));
        Activity line = line(R.id.city_to_school_btn);
        assertEquals(LINE1, text(line, R.id.line_id_tv));
        assertEquals("人民广场", text(line, R.id.beginStation));
        assertEquals("驾校", text(line, R.id.targetStation));
        assertEquals("1", text(line, R.id.station_number));
        assertEquals("07:00", text(line, R.id.first_time_tv));
        assertEquals("13:30", text(line, R.id.last_time_tv));
        // Four slots: position 0 is 07:00, 1 is 08:30, 2 is 10:00 and 3 is 13:30, as the other
        // tests book them.
        assertEquals(4, ((AdapterView<?>) line.findViewById(R.id.time_gridView)).getCount());
        String date = pickDate(line, R.id.dateTv, 1);
        assertEquals(date, text(line, R.id.dateTv));
        ((AdapterView<?>) line.findViewById(R.id.time_gridView)).performItemClick(null, 1, 0);
        click(line, R.id.book_btn);
        Intent next = shadowOf(line).getNextStartedActivity();
        assertEquals(OrderBBusTicketFragment.class.getName(), next.getComponent().getClassName());
        OrderBean bbus = (OrderBean) next.getSerializableExtra("bbus");
        // The station carries id 11, while the timetable labels it with number 1.
        assertEquals("11", bbus.getSid());
        assertEquals("人民广场", bbus.getSiName());
        assertEquals(date, bbus.getDate());
        assertEquals("08:30", bbus.getTime());
    }

    @Test
    public void bigBusOrderBooksThenOpensBookingsOrSmallBuses() {
        loggedInUser();
        // Tomorrow, slot 1, so 08:30.
        Activity order = order(1, 1);
        assertEquals(LINE1, text(order, R.id.lineName));
        assertEquals(day(1), text(order, R.id.dateTextView));
        assertEquals("11", text(order, R.id.station_number));
        assertEquals("人民广场", text(order, R.id.station_name));
        assertEquals("08:30", text(order, R.id.ticket_time));
        assertEquals("预约成功", confirm(order));
        // Without the small bus ticked, a confirmed order leads to the bookings list, which fills
        // after the screen starts, hence the wait for one row.
        ListView books = follow(order).findViewById(R.id.list);
        idleUntil(() -> books.getCount() == 1);
        ReservationItem booked = (ReservationItem) books.getAdapter().getItem(0);
        assertEquals(LINE1 + " " + day(1) + " 08:30", booked.getLname() + " " + booked.getDate() + " " + booked.getTime());
        // Slot 2 is 10:00; with the small bus ticked, the confirm leads to the feeder line screen
        // carrying the big-bus order.
        order = order(1, 2);
        click(order, R.id.is_selected_imageView);
        assertEquals("预约成功", confirm(order));
        Intent next = shadowOf(order).getNextStartedActivity();
        assertEquals(FragmentSBusStation.class.getName(), next.getComponent().getClassName());
        assertEquals("10:00", ((OrderBean) next.getSerializableExtra("bbus")).getTime());
    }

    @Test
    public void bigBusOrderRefusesDuplicateFullNoTicketsAndLoggedOut() {
        String date = day(20);
        // Seats are filled by other riders before the test user logs in, so the slot is full for
        // that user.
        fillLine1(date, "13:30");
        loggedInUser();
        // Day 20, slot 3 is the 13:30 slot filled above.
        Activity full = order(20, 3);
        assertEquals("座位已满", confirm(full));
        Activity order = order(1, 0);
        assertEquals("预约成功", confirm(order));
        // A second confirm on the same screen repeats the same order and is refused.
        assertEquals("请勿重复预约", confirm(order));
        assertEquals("预约成功", confirm(order(1, 1)));
        // After two bookings tomorrow, a third slot the same day is refused with a message other
        // than the full one.
        assertEquals("余票不足", confirm(order(1, 2)));
        // With the stored login overwritten, the next order screen toasts and starts
        // FragmentMyLand instead of booking.
        prefs().edit().putString("login", "").commit();
        Activity out = order(1, 3);
        assertEquals("请先登录", confirm(out));
        assertEquals(FragmentMyLand.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void smallBusLinesOfTheBigBusLine() {
        loggedInUser();
        Activity lines = smallBusLines();
        ListView list = lines.findViewById(R.id.listview_cat_items);
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(lines).getNextStartedActivity();
        assertEquals(SelectStationSBus.class.getName(), next.getComponent().getClassName());
        OrderBean sbus = (OrderBean) next.getSerializableExtra("sbus");
        assertEquals("101", sbus.getLid());
        assertEquals("静安寺—人民广场接驳", sbus.getLineName());
    }

    @Test
    public void smallBusStationsFirstAndLastOpenTimetable() {
        loggedInUser();
        Activity stations = stations(smallBusLines());
        assertEquals("静安寺—人民广场接驳", text(stations, R.id.line_id_tv));
        assertEquals("静安寺", text(stations, R.id.beginStation));
        assertEquals("人民广场", text(stations, R.id.targetStation));
        // Position 1 is the middle of the three stations; the intent also names the line's last
        // station as targetStation.
        Intent next = tapStation(stations, 1);
        assertEquals(LineSBusTimeFragment.class.getName(), next.getComponent().getClassName());
        OrderBean sbus = (OrderBean) next.getSerializableExtra("sbus");
        assertEquals("2", sbus.getSid());
        assertEquals("南京西路", sbus.getSiName());
        assertEquals("人民广场", next.getStringExtra("targetStation"));
    }

    @Test
    public void smallBusTimetableBooksIntoOrders() {
        loggedInUser();
        Activity stations = stations(smallBusLines());
        // tapStation only peeks the started intent, so follow() can still take it to the
        // timetable.
        tapStation(stations, 1);
        Activity times = follow(stations);
        AdapterView<?> grid = times.findViewById(R.id.time_gridView);
        idleUntil(() -> grid.getAdapter() != null);
        // Advances the main looper clock by 100 ms so work posted with a delay runs before the
        // labels are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // No date was picked, so the screen shows tomorrow by default.
        assertEquals(day(1), text(times, R.id.dateTv));
        assertEquals("静安寺—人民广场接驳", text(times, R.id.line_id_tv));
        assertEquals("06:30", text(times, R.id.first_time_tv));
        assertEquals("13:00", text(times, R.id.last_time_tv));
        // Booking without tapping a slot carries 08:00 to the order screen.
        click(times, R.id.book_btn);
        Activity order = follow(times);
        assertEquals("静安寺—人民广场接驳", text(order, R.id.lineName));
        assertEquals(day(1), text(order, R.id.dateTextView));
        assertEquals("2", text(order, R.id.station_number));
        assertEquals("南京西路", text(order, R.id.station_name));
        assertEquals("08:00", text(order, R.id.ticket_time));
        assertEquals("预约成功", confirm(order));
        // The class is named as a string and compared against the started component.
        assertEquals("com.pridatra.ibus.my.MyOrderFragment", shadowOf(order).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mapShowsNearbyBusesAndOpensTheirLines() {
        loggedInUser();
        // A last known GPS fix set before the screens start; the map is later checked to centre on
        // its latitude.
        Location fix = new Location("gps");
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setTime(System.currentTimeMillis());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", fix);
        Activity lines = start(FragmentBBusStation.class);
        click(lines, R.id.setting_btn);
        Activity map = follow(lines);
        BaiduMap baiduMap = ((MapView) map.findViewById(R.id.mymapView)).getMap();
        // Four markers cover the big and small buses near the fix; the count appears only after
        // loading.
        idleUntil(() -> baiduMap.getMarkers().size() == 4);
        assertEquals(31.23, baiduMap.getMapStatus().target.latitude, 1e-9);
        click(map, R.id.school_to_city_btn);
        // Markers cannot be touched in a test, so the map's own listener is called with the marker
        // whose lineid extra is 1.
        baiduMap.getOnMarkerClickListener().onMarkerClick(marker(baiduMap, "1"));
        Activity b = follow(map);
        // Tab status 1 follows from the school-to-city tab clicked on the map before the marker.
        assertEquals(1, b.getIntent().getIntExtra("a_tab_status_type", -1));
        assertEquals(LINE1, text(b, R.id.line_name_tv));
        assertTrue(b.getIntent().getStringExtra("lineimg").endsWith("img/line1.png"));
        click(b, R.id.tomorrow_date_ll);
        AdapterView<?> grid = b.findViewById(R.id.select_time_gv);
        idleUntil(() -> grid.getAdapter() != null);
        // First slot of tomorrow; its unit price of 8 is also the total passed on by pay.
        grid.performItemClick(null, 0, 0);
        assertEquals("8元", text(b, R.id.unit_price_dec_tv));
        click(b, R.id.pay_bn);
        idleUntil(() -> shadowOf(b).peekNextStartedActivity() != null);
        assertEquals(8f, shadowOf(b).getNextStartedActivity().getFloatExtra("total_price", 0), 0);
        // The feeder line's marker opens its station list; stations(map) only follows, as the map
        // already started it.
        baiduMap.getOnMarkerClickListener().onMarkerClick(marker(baiduMap, "101"));
        Activity stations = stations(map);
        assertEquals("静安寺—人民广场接驳", text(stations, R.id.line_id_tv));
    }

    /** The backend's reply to every request of the screens under test: one the stand-in never gives. */
    @Implements(NetWork.class)
    public static class Reply {
        /**
         * Static, so it outlives a test; each test using Reply sets it before its screen fetches.
         */
        static String body;

        @Implementation
        protected static String getDataFromNetwork(TransWay way, String url, Map<String, String> params, String enc) {
            // Every argument is ignored: each request gets the same body.
            return body;
        }
    }

    @Test
    @Config(shadows = Reply.class, instrumentedPackages = "com.pridatra.ibus.network")
    public void lineListsKeepTheirRowsWhenTheReplyHasMoreKeys() {
        // Rows plus an extra status key; clicking row 1 must still carry id 2.
        Reply.body = "{\"bbus\":[{\"id\":\"1\",\"name\":\"甲\"},{\"id\":\"2\",\"name\":\"乙\"}],\"status\":\"1\"}";
        Activity lines = answered(FragmentBBusStation.class, "bbus");
        ((ListView) lines.findViewById(R.id.listview_cat_items)).performItemClick(null, 1, 0);
        assertEquals("2", ((OrderBean) shadowOf(lines).getNextStartedActivity().getSerializableExtra("bbus")).getLid());
        Reply.body = "{\"sbus\":[{\"id\":\"101\",\"name\":\"丙\"}],\"status\":\"1\"}";
        // The feeder screen is started with a big-bus order, yet reads its rows from the sbus key.
        Activity small = answered(FragmentSBusStation.class, "bbus");
        ((ListView) small.findViewById(R.id.listview_cat_items)).performItemClick(null, 0, 0);
        assertEquals("101", ((OrderBean) shadowOf(small).getNextStartedActivity().getSerializableExtra("sbus")).getLid());
    }

    @Test
    @Config(shadows = Reply.class, instrumentedPackages = "com.pridatra.ibus.network")
    public void lineScreensStandWithEmptyLists() {
        // A station with an empty timelist: both timetables must still show the station name and
        // zero slots.
        Reply.body = "{\"station\":{\"id\":\"11\",\"name\":\"人民广场\",\"order\":\"1\",\"timelist\":[]}}";
        for (Activity times : new Activity[] {answered(LineBBusTimeFragment.class, "bbus"), answered(LineSBusTimeFragment.class, "sbus")}) {
            assertEquals("人民广场", text(times, R.id.station_name));
            assertEquals(0, ((AdapterView<?>) times.findViewById(R.id.time_gridView)).getCount());
        }
        // Both an empty stationlist and a reply lacking the key must leave the station list with
        // zero rows.
        for (String body : new String[] {"{\"stationlist\":[]}", "{}"}) {
            Reply.body = body;
            assertEquals(0, ((ListView) answered(SelectStationSBus.class, "sbus").findViewById(R.id.select_station_listview)).getCount());
        }
    }

    @Test
    @Config(shadows = Reply.class, instrumentedPackages = "com.pridatra.ibus.network")
    public void mapStandsWithoutBusList() {
        fixAt(31.23, 121.47);
        Reply.body = "{}";
        // The earlier dialog is remembered so the wait below needs a new dialog that has already
        // been dismissed.
        Dialog before = ShadowDialog.getLatestDialog();
        Activity map = start(SelectBBusMapFragment.class);
        idleUntil(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((MapView) map.findViewById(R.id.mymapView)).getMap().getMarkers().isEmpty());
    }

    @Test
    public void mapLeftWhileFetchingGetsNoBuses() {
        backend();
        fixAt(31.23, 121.47);
        PausedExecutorService fetches = new PausedExecutorService();
        // AsyncTask work now queues on the paused executor and runs only at runAll().
        ShadowPausedAsyncTask.overrideExecutor(fetches);
        ActivityController<SelectBBusMapFragment> screen = Robolectric.buildActivity(SelectBBusMapFragment.class).setup();
        // Waits until the map has queued its fetch, so the screen is torn down mid-fetch.
        idleUntil(fetches::hasQueuedTasks);
        BaiduMap map = ((MapView) screen.get().findViewById(R.id.mymapView)).getMap();
        screen.pause().stop().destroy();
        // The fetch finishes only after destroy; the map must then get no markers and no dialog
        // left showing.
        fetches.runAll();
        idleFor(500);
        assertTrue(map.getMarkers().isEmpty());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Sets the GPS provider's last known location, stamped with the current time, for screens
     * started afterwards.
     */
    private static void fixAt(double latitude, double longitude) {
        Location fix = new Location("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", fix);
    }

    /** Starts the screen given line 1 under the key, as the screens before it pass it on; waits until its reply is handled. */
    private static Activity answered(Class<? extends Activity> screen, String key) {
        OrderBean line = new OrderBean();
        line.setLid("1");
        line.setLineName(LINE1);
        Activity started = start(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(key, line).putExtra("Destination", 0));
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return started;
    }

    /**
     * Linear search by the lineid string in each marker's extra info; a missing line fails the
     * test with an AssertionError.
     */
    private static Marker marker(BaiduMap map, String lineid) {
        for (Marker m : map.getMarkers()) {
            if (lineid.equals(m.getExtraInfo().getString("lineid"))) {
                return m;
            }
        }
        throw new AssertionError("no marker of line " + lineid);
    }

    /**
     * Today plus the given days in yyyy-MM-dd, the form the date labels and orders use; day(1) is
     * tomorrow.
     */
    private static String day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /**
     * Clicks the label, idles so the DatePickerDialog shows, sets the date from Calendar (month
     * zero-based, as updateDate takes it), presses OK and idles again so the screen updates;
     * returns the same date as day(days).
     */
    private static String pickDate(Activity screen, int label, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        click(screen, label);
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return day(days);
    }

    /** FragmentBBusStation, the given direction tab, line 1: its timetable screen. */
    private static Activity line(int tab) {
        // The tab and row are clicked only after the rows have loaded, so row 0 exists.
        Activity lines = start(FragmentBBusStation.class);
        ListView list = lines.findViewById(R.id.listview_cat_items);
        idleUntil(() -> list.getAdapter() != null);
        click(lines, tab);
        list.performItemClick(null, 0, 0);
        Activity line = follow(lines);
        // Returns once the timetable's slots have loaded.
        idleUntil(() -> ((AdapterView<?>) line.findViewById(R.id.time_gridView)).getAdapter() != null);
        return line;
    }

    /** Line 1 to the school, the date in some days, the time at the given place: the order screen. */
    private static Activity order(int days, int time) {
        // Always the city-to-school direction; time is a slot position from 0 to 3.
        Activity line = line(R.id.city_to_school_btn);
        pickDate(line, R.id.dateTv, days);
        ((AdapterView<?>) line.findViewById(R.id.time_gridView)).performItemClick(null, time, 0);
        click(line, R.id.book_btn);
        return follow(line);
    }

    private static String confirm(Activity order) {
        // The count is taken before the click so an earlier toast with the same text is never read
        // as this one.
        int shown = ShadowToast.shownToastCount();
        click(order, R.id.confirm);
        idleUntil(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /** A 08:30 booking on line 1 tomorrow with the small bus ticked: the feeder line list. */
    private static Activity smallBusLines() {
        // Tomorrow at 08:30 with the small bus ticked, confirmed so the feeder line list is
        // started.
        Activity order = order(1, 1);
        click(order, R.id.is_selected_imageView);
        confirm(order);
        Activity lines = follow(order);
        idleUntil(() -> ((ListView) lines.findViewById(R.id.listview_cat_items)).getAdapter() != null);
        return lines;
    }

    /** Follows the screen's last start to the station list of line 101 and waits for its stations. */
    private static Activity stations(Activity from) {
        // From the feeder line list its first row is clicked first; from the map the marker tap
        // already started the station list.
        if (from instanceof FragmentSBusStation) {
            ((ListView) from.findViewById(R.id.listview_cat_items)).performItemClick(null, 0, 0);
        }
        Activity stations = follow(from);
        ListView list = stations.findViewById(R.id.select_station_listview);
        idleUntil(() -> list.getAdapter() != null);
        assertEquals(3, list.getCount());
        return stations;
    }

    private static Intent tapStation(Activity stations, int position) {
        ListView list = stations.findViewById(R.id.select_station_listview);
        // Unlike the other list clicks, passes a row built by the adapter as the clicked view.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        // Peeked, not taken, so follow() can still reach the started screen.
        Intent next = shadowOf(stations).peekNextStartedActivity();
        assertTrue(next != null);
        return next;
    }

    /** Forty other riders take the seats of line 1 at that date and time. */
    private static void fillLine1(String date, String time) {
        backend();
        for (int i = 0; i < 40; i++) {
            String phone = registerUser("rider1");
            // Keeps only the value of the login reply's id field, so a reply with "id":"57" yields
            // uid 57.
            String uid = request("IfUserLogin", "phone", phone, "password", new MakePassword().getPwd("rider1"))
                    .replaceAll(".*\"id\"\\s*:\\s*\"([^\"]+)\".*", "$1");
            request("IfPostBusReserve", "type", "1", "lid", "1", "sid", "11", "date", date, "time", time, "uid", uid);
        }
    }
}
