/*
 * Robolectric tests that drive the home screen and the screens reached from it: the tab bar, the
 * ad banner, the unread-message badge, the located-city dialog, the city picker, and the request
 * helper. Each test first sets up backend and user state through TestSupport helpers such as
 * backend, loggedInUser and provisionAppkey. It then starts activities and clicks views, and lets
 * the main looper run with idleUntil or idleFor before asserting on views, toasts, started intents
 * and preferences. The private helpers read a tab's selection colour, take the next started
 * activity's class, fake a location fix with a geocoded locality, and find the city dialog among
 * shown dialogs. The chosen city lives in the "curr_city" and "curr_city_id" preferences, which
 * several tests read back after a tap.
 */
package com.pridatra.ibus;

import static com.pridatra.ibus.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.pridatra.ibus.entity.CityArrayInfos;
import com.pridatra.ibus.jpush.DisplayHistoryJpushMsg;
import com.pridatra.ibus.messages.MessageParameter;
import com.pridatra.ibus.my.MyTicketFragment;
import com.pridatra.ibus.specialcar.SpecialCarActivity;
import com.pridatra.ibus.temp.SelectCityActivity;
import com.pridatra.ibus.temp.SpecialLineDirectActivity;
import com.pridatra.ibus.tools.NetWorkProcess;
import com.pridatra.ibus.view.webview.WebViewActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * A tab counts as selected only when its label's current text colour equals the resolved
     * tab_selected colour, so the check compares colour ints and not resource ids.
     */
    private static boolean selected(Activity a, int tabText) {
        return ((TextView) a.findViewById(tabText)).getCurrentTextColor() == a.getColor(R.color.tab_selected);
    }

    private static String next(Activity a) {
        // getNextStartedActivity removes the intent it returns, so each call moves on to the next
        // started screen; the helper returns null when nothing was started.
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Gives the device a fix and the Geocoder a city for it. */
    private static void locate(String city) {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before the fix is placed, so the app's location
        // path is allowed to read the fix the LocationManager shadow holds.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location("gps");
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        // The fix carries the current clock time, so it is not an old reading.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", fix);
        Address address = new Address(Locale.CHINA);
        address.setLocality(city);
        // Any reverse lookup on this geocoder now returns this one Address. Its locality is passed
        // through as given, so the dialog shows "切换到杭州市" with the suffix, as asserted further
        // down.
        shadowOf(SDKInitializer.geocoder(app)).setFromLocation(List.of(address));
    }

    private static List<Dialog> cityDialogs() {
        // Only dialogs whose layout holds curr_city_btn are kept, which picks out the city-switch
        // dialog. The list comes from the dialogs shown during the test, and one that has since
        // been dismissed still counts.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.curr_city_btn) != null).toList();
    }

    private static Dialog cityDialog() {
        // The dialog comes up after the location round runs on the looper, so the helper waits for
        // it before taking the first match.
        idleUntil(() -> !cityDialogs().isEmpty());
        return cityDialogs().get(0);
    }

    @Test
    public void appStartsOnHomePageWithStoredCity() {
        backend();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The manifest's launch intent must resolve to the home page itself, not to a splash or
        // login screen.
        assertEquals(FragmentHomePage.class.getName(), launch.getComponent().getClassName());
        Activity home = start(FragmentHomePage.class, launch);
        assertEquals(View.GONE, home.findViewById(R.id.mytitle).getVisibility());
        assertTrue(selected(home, R.id.home_page_tv));
        assertFalse(selected(home, R.id.near_tv) || selected(home, R.id.my_tv));
        // No city has been stored yet, so the label shows the default "上海".
        assertEquals("上海", text(home, R.id.location_city_tv));
        // commit() writes synchronously, so the activity started on the next line already reads
        // "杭州".
        prefs().edit().putString("curr_city", "杭州").commit();
        assertEquals("杭州", text(start(FragmentHomePage.class), R.id.location_city_tv));
    }

    @Test
    public void tabsOpenTheirScreensAndBackLeadsHome() {
        backend();
        Activity home = start(FragmentHomePage.class);
        click(home, R.id.home_page_ll);
        // Tapping the tab that is already shown starts nothing.
        assertNull(next(home));
        click(home, R.id.near_ll);
        Activity near = follow(home);
        assertTrue(near instanceof FragmentNearby);
        assertTrue(selected(near, R.id.near_tv));
        near.onBackPressed();
        // Back on a tab screen starts the home page instead of only finishing.
        assertEquals(FragmentHomePage.class.getName(), next(near));
        click(near, R.id.my_ll);
        Activity land = follow(near);
        assertTrue(land instanceof FragmentMyLand);
        assertTrue(selected(land, R.id.my_tv));
        land.onBackPressed();
        assertEquals(FragmentHomePage.class.getName(), next(land));
        click(land, R.id.home_page_ll);
        assertEquals(FragmentHomePage.class.getName(), next(land));
        home.onBackPressed();
        assertTrue(home.isFinishing());

        loggedInUser();
        home = start(FragmentHomePage.class);
        click(home, R.id.my_ll);
        // A logged-in user's 我的 tab passes through one intermediate screen that starts the
        // desktop, so the started screen has to be followed twice.
        Activity desktop = follow(follow(home));
        assertTrue(desktop instanceof FragmentMyDesktop);
        assertTrue(selected(desktop, R.id.my_tv));
        desktop.onBackPressed();
        assertEquals(FragmentHomePage.class.getName(), next(desktop));
    }

    @Test
    public void bannerShowsAdAndOpensItsPageWhenLoggedIn() {
        backend();
        provisionAppkey();
        Activity home = start(FragmentHomePage.class);
        ImageView banner = home.findViewById(R.id.image_view);
        // The banner's image and tag arrive asynchronously, so the click waits until both are set.
        idleUntil(() -> banner.getDrawable() != null && banner.getTag() != null);
        banner.performClick();
        assertEquals(home.getString(R.string.no_login), ShadowToast.getTextOfLatestToast());
        assertEquals(FragmentMyLand.class.getName(), next(home));

        String phone = loggedInUser();
        home = start(FragmentHomePage.class);
        ImageView banner2 = home.findViewById(R.id.image_view);
        idleUntil(() -> banner2.getDrawable() != null && banner2.getTag() != null);
        banner2.performClick();
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The ad page URL is BASE + "ad.html?appkey=" + APPKEY + "&uid=" + the stored uid +
        // "&uph=" + the logged-in phone.
        assertEquals(BASE + "ad.html?appkey=" + APPKEY + "&uid=" + prefs().getString("uid", "") + "&uph=" + phone,
                web.getStringExtra("webViewPath"));
    }

    @Test
    public void unreadBadgeShowsOnlyWithUnreadMessages() {
        loggedInUser();
        String uid = prefs().getString("uid", "");
        View badge = start(FragmentHomePage.class).findViewById(R.id.warn_msg_mv);
        idleUntil(() -> badge.getVisibility() == View.VISIBLE);
        // Splitting the raw reply on "pid":" gives pieces that each start with a pid value, except
        // the first. For example, {"list":[{"pid":"7","t":1}]} splits into {"list":[{ and
        // 7","t":1}]}. The first piece starts with "{" and is skipped, and the second yields "7"
        // up to the next quote.
        for (String pid : request("IfGetPushList", "uid", uid).split("\"pid\":\"")) {
            if (!pid.startsWith("{")) {
                request("IfPushReadSet", "uid", uid, "pid", pid.substring(0, pid.indexOf('"')));
            }
        }
        backend(); // a minute on: the count is no longer served from the GET cache
        View none = start(FragmentHomePage.class).findViewById(R.id.warn_msg_mv);
        // A fixed wait is used because GONE may already hold before the count reply lands, so
        // waiting for GONE could pass too early.
        idleFor(500);
        assertEquals(View.GONE, none.getVisibility());
    }

    @Test
    public void locatedCitySwitchStoresServedCity() {
        loggedInUser();
        // The located "杭州市" differs from the current city, which is what brings up the switch
        // dialog.
        locate("杭州市");
        Activity home = start(FragmentHomePage.class);
        Dialog dialog = cityDialog();
        assertEquals("留在上海", ((Button) dialog.findViewById(R.id.curr_city_btn)).getText().toString());
        assertEquals("切换到杭州市", ((Button) dialog.findViewById(R.id.change_city_btn)).getText().toString());
        dialog.findViewById(R.id.change_city_btn).performClick();
        idleUntil(() -> !dialog.isShowing());
        // The stored name is the backend's "杭州" with id "2", not the geocoder's "杭州市".
        assertEquals("杭州", prefs().getString("curr_city", ""));
        assertEquals("2", prefs().getString("curr_city_id", ""));
        assertEquals("杭州", text(home, R.id.location_city_tv));
    }

    @Test
    public void locatedCityUnservedIsRefusedAndStayingClosesOnce() {
        loggedInUser();
        locate("南京市");
        Activity home = start(FragmentHomePage.class);
        Dialog dialog = cityDialog();
        dialog.findViewById(R.id.change_city_btn).performClick();
        // "南京市" gets the no-service toast; the dialog stays open and no city is stored.
        idleUntil(() -> home.getString(R.string.city_no_open_service_hint).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        assertFalse(prefs().contains("curr_city"));
        dialog.findViewById(R.id.curr_city_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("上海", text(home, R.id.location_city_tv));
        // Two seconds of looper time plus real time let any repeated location round run; a second
        // prompt would raise the count to two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idleFor(300);
        assertEquals(1, cityDialogs().size());
    }

    @Test
    public void cityPickerListsFiltersLocatesAndStores() {
        loggedInUser();
        locate("上海市");
        Activity home = start(FragmentHomePage.class);
        click(home, R.id.location_city_ll);
        Activity picker = follow(home);
        assertTrue(picker instanceof SelectCityActivity);
        ListView list = picker.findViewById(R.id.listview);
        // Four rows are the GPS row plus the three cities.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        // Sections are "GPS" and then the initial letters of the city rows.
        assertEquals(Arrays.asList("GPS", "H", "S"), Arrays.asList(((SectionIndexer) list.getAdapter()).getSections()));
        View gps = list.getAdapter().getView(0, null, list);
        assertEquals("上海", ((TextView) gps.findViewById(R.id.cityName)).getText().toString());
        // The keyword "su" leaves only 苏州.
        type(picker, R.id.input_search_query, "su");
        idleUntil(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("苏州", ((TextView) row.findViewById(R.id.cityName)).getText().toString());
        list.performItemClick(row, 0, 0);
        // Tapping the row stores both the name and its id "3", then finishes the picker.
        assertEquals("苏州", prefs().getString("curr_city", ""));
        assertEquals("3", prefs().getString("curr_city_id", ""));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void messageButtonNeedsLogin() {
        backend();
        Activity home = start(FragmentHomePage.class);
        click(home, R.id.msg_mv);
        assertEquals(home.getString(R.string.no_login), ShadowToast.getTextOfLatestToast());
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(FragmentMyLand.class.getName(), login.getComponent().getClassName());
        // The log-in screen gets isGoBack true, unlike the tab path.
        assertTrue(login.getBooleanExtra("isGoBack", false));
        loggedInUser();
        home = start(FragmentHomePage.class);
        click(home, R.id.msg_mv);
        assertTrue(follow(home) instanceof DisplayHistoryJpushMsg);
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        loggedInUser();
        Activity home = start(FragmentHomePage.class);
        // The same home instance serves all three buttons; each started screen is followed before
        // the next click.
        click(home, R.id.driving_round_btn);
        assertTrue(follow(home) instanceof SpecialLineDirectActivity);
        click(home, R.id.city_travel_btn);
        assertTrue(follow(home) instanceof SpecialCarActivity);
        click(home, R.id.show_ticket_btn);
        assertTrue(follow(home) instanceof MyTicketFragment);
    }

    @Test
    public void closedHomePageLocatesNoMore() {
        backend();
        // The home page runs its full lifecycle to destroy before any fix exists.
        Robolectric.buildActivity(FragmentHomePage.class).setup().pause().stop().destroy();
        locate("杭州市");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idleFor(500);
        // No city dialog may appear from a fix that arrives after the page was destroyed.
        assertTrue(cityDialogs().isEmpty());
    }

    @Test
    public void requestAfterBackStoppedOneOnTheSameHelperIsAnswered() {
        loggedInUser();
        FragmentHomePage home = start(FragmentHomePage.class);
        // One NetWorkProcess is shared by both requests, which is what the test checks.
        NetWorkProcess process = new NetWorkProcess();
        Runnable askCities = () -> {
            MessageParameter mp = new MessageParameter();
            mp.msgType = 10027;
            mp.cls = CityArrayInfos.class;
            mp.processNetWorkData = home;
            process.processThread(home, mp);
        };
        askCities.run();
        // Back on the waiting dialog stops the first request; the second one on the same helper
        // must still reach home through processNetWorkData.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        askCities.run();
        Dialog wait = ShadowDialog.getLatestDialog();
        idleUntil(() -> !wait.isShowing());
        // The toast is what home shows once the second reply has been handled.
        assertEquals(home.getString(R.string.city_no_open_service_hint), ShadowToast.getTextOfLatestToast());
    }

    /** The city picker with its three cities loaded and one found for the keyword. */
    private static ActivityController<SelectCityActivity> picker(String keyword) {
        ActivityController<SelectCityActivity> picking = Robolectric.buildActivity(SelectCityActivity.class).setup();
        ListView list = picking.get().findViewById(R.id.listview);
        // Three rows means no GPS row yet, since no fix has been given.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        type(picking.get(), R.id.input_search_query, keyword);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        return picking;
    }

    @Test
    public void cityPickerStoresTheRowTappedWhileItsListChangesAndStopsLocatingWhenClosed() throws InterruptedException {
        loggedInUser();
        // the next keyword's search has run, its rows are not shown yet
        SelectCityActivity picker = picker("su").get();
        type(picker, R.id.input_search_query, "");
        // A real-time sleep lets the background search finish without idling the main looper, so
        // the "su" row is still what the list shows when tapped.
        Thread.sleep(300);
        ((ListView) picker.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        assertEquals("苏州", prefs().getString("curr_city", ""));

        // the first fix comes while 苏州 is shown and brings back the whole list, 上海 on top
        ActivityController<SelectCityActivity> picking = picker("su");
        ListView list = picking.get().findViewById(R.id.listview);
        locate("上海市");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The fix brings back the full list, four rows with the GPS row on top, and tapping row 0
        // stores 上海's id "1".
        idleUntil(() -> list.getAdapter().getCount() == 4);
        list.performItemClick(null, 0, 0);
        assertEquals("1", prefs().getString("curr_city_id", ""));

        picking.pause().stop().destroy();
        // The flag is cleared after destroy; any fix still delivered to the closed picker would
        // set it again, so false after the waits means none arrived.
        ReflectionHelpers.setField(picking.get(), "isGetShowCity", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idleFor(300);
        assertFalse("a fix reached the closed picker", ReflectionHelpers.<Boolean>getField(picking.get(), "isGetShowCity"));
    }
}
