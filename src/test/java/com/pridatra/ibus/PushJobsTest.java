/*
 * Robolectric tests for the push-message history. They create server events that each leave one
 * message of a known type, open the history from the home page's message button, and tap rows to
 * check which screen each type opens. The unread count is read from the server through request.
 * The list's read status is refreshed by taking the history screen through pause and stop, and the
 * helpers drain started intents so each tap is matched only with the screen it opens. One test
 * logs out and back in to show a tap first asks for login and then works.
 */
package com.pridatra.ibus;

import static com.pridatra.ibus.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pridatra.ibus.jpush.DisplayHistoryJpushMsg;
import com.pridatra.ibus.jpush.DisplayJpushMsg;
import com.pridatra.ibus.my.BookItemActivity;
import com.pridatra.ibus.my.MyBalanceRechargeableFragment;
import com.pridatra.ibus.my.MyVipMonthlyActivity;
import com.pridatra.ibus.view.webview.WebViewActivity;

import java.time.LocalDate;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * (?s) lets .* span line breaks, and the greedy leading .* takes the key's last occurrence; an
     * absent key returns the json unchanged, and a value ends at its first quote.
     */
    private static String field(String json, String key) {
        return json.replaceAll("(?s).*\"" + key + "\":\"([^\"]*)\".*", "$1");
    }

    /** The events that make a recharge (3), a booking (2) and a monthly-pass (4) message, after the welcome text (0) and link (1). */
    private static String messagesOfEveryType() {
        // A fresh rid keeps this recharge from colliding with earlier ones.
        String rid = "r" + System.nanoTime();
        request("IfRechargePost", "uid", uid(), "rid", rid, "money", "100");
        request("IfRechargeStatusPost", "uid", uid(), "rid", rid, "status", "成功");
        // The booking is for tomorrow at 07:00 so its date is always ahead of now.
        assertEquals("1", request("IfPostBusReserve", "uid", uid(), "lid", "1", "sid", "11", "type", "1",
                "date", LocalDate.now().plusDays(1).toString(), "time", "07:00"));
        String pass = field(request("IfPostMonthTicket", "uid", uid(), "type", "1", "cityid", "1"), "reserve");
        assertEquals("1", request("IfPayMonthTicket", "uid", uid(), "rid", pass, "balance", "180", "amoney", "0"));
        // Returns the rid field of the booking list reply, the last one if several are listed; the
        // booking tap later must show it as the order number.
        return field(request("IfGetMyReserve", "uid", uid(), "type", "1"), "rid");
    }

    /** Opens the history from the home page's message button and waits for the list. */
    private static ActivityController<DisplayHistoryJpushMsg> history(int count) {
        Activity home = start(FragmentHomePage.class);
        click(home, R.id.msg_mv);
        // The intent the home page started is built into the history activity, and setup takes it
        // through create, start and resume; getNextStartedActivity also removes that intent from
        // the queue.
        ActivityController<DisplayHistoryJpushMsg> c = Robolectric.buildActivity(DisplayHistoryJpushMsg.class,
                shadowOf(home).getNextStartedActivity()).setup();
        ListView list = c.get().findViewById(R.id.list);
        // count is how many messages the caller expects, so the wait ends only once all of them
        // have loaded.
        idleUntil(() -> list.getAdapter().getCount() == count);
        return c;
    }

    private static String rowText(ListView list, int position, int id) {
        // Each row is built afresh from the adapter with no recycled view, so rows off screen can
        // be read without laying the list out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static int position(ListView list, String type) {
        // The loop has no bound of its own: the type passed must be present, and each adapter item
        // is read as a map whose "type" value is a string.
        for (int i = 0; ; i++) {
            if (type.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("type"))) {
                return i;
            }
        }
    }

    private static Activity tap(DisplayHistoryJpushMsg screen, String type) {
        ListView list = screen.findViewById(R.id.list);
        int i = position(list, type);
        // Emptying the queue first leaves only the screen this tap opens for the wait and follow
        // below.
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // screens started earlier are no answer to this tap
        }
        // The click is given a freshly built row view at the found position.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
        idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return follow(screen);
    }

    private static int unread() {
        // pcount is parsed as an integer, so a reply without it fails with a
        // NumberFormatException.
        return Integer.parseInt(field(request("IfGetPushCount", "uid", uid()), "pcount"));
    }

    @Test
    public void historyListsMessagesAndReloadsOnStop() {
        loggedInUser();
        messagesOfEveryType();
        // Five messages: the welcome text and link plus the recharge, booking and monthly-pass
        // ones.
        ActivityController<DisplayHistoryJpushMsg> c = history(5);
        ListView list = c.get().findViewById(R.id.list);
        int text = position(list, "0");
        assertEquals("欢迎注册，祝您出行愉快！", rowText(list, text, R.id.content_tv));
        // Times are shown to the second in year-month-day form.
        assertTrue(rowText(list, text, R.id.time_tv).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertEquals("未读", rowText(list, text, R.id.msg_status_tv));
        // A further recharge adds a sixth message; the list picks it up only after the screen is
        // paused and stopped.
        String rid = "r" + System.nanoTime();
        request("IfRechargePost", "uid", uid(), "rid", rid, "money", "10");
        request("IfRechargeStatusPost", "uid", uid(), "rid", rid, "status", "成功");
        c.pause().stop();
        idleUntil(() -> list.getAdapter().getCount() == 6);
    }

    @Test
    public void tapOpensEachMessageByTypeAndMarksItRead() {
        String phone = loggedInUser();
        String booking = messagesOfEveryType();
        ActivityController<DisplayHistoryJpushMsg> c = history(5);
        DisplayHistoryJpushMsg screen = c.get();
        ListView list = screen.findViewById(R.id.list);

        Activity text = tap(screen, "0");
        assertTrue(text instanceof DisplayJpushMsg);
        assertEquals("欢迎注册，祝您出行愉快！", ((TextView) text.findViewById(R.id.jpush_msg_tv)).getText().toString());
        // Opening the text message marks it read, dropping the server's unread count from 5 to 4.
        idleUntil(() -> unread() == 4);

        // The link row's msg value is the base address; the web screen must receive it with uid,
        // phone and appkey appended as query parameters.
        String link = (String) ((Map<?, ?>) list.getAdapter().getItem(position(list, "1"))).get("msg");
        Activity web = tap(screen, "1");
        assertTrue(web instanceof WebViewActivity);
        assertEquals(link + "?uid=" + uid() + "&uph=" + phone + "&appkey=" + APPKEY,
                web.getIntent().getStringExtra("webViewPath"));

        Activity book = tap(screen, "2");
        // The exact class is compared rather than instanceof; the order number loads
        // asynchronously and must equal the rid messagesOfEveryType returned.
        assertEquals(BookItemActivity.class, book.getClass());
        TextView order = book.findViewById(R.id.orderNumber);
        idleUntil(() -> order.getText().length() > 0);
        assertEquals(booking, order.getText().toString());
        assertEquals("沪A10001", ((TextView) book.findViewById(R.id.bus_number_tv)).getText().toString());

        assertTrue(tap(screen, "3") instanceof MyBalanceRechargeableFragment);
        assertTrue(tap(screen, "4") instanceof MyVipMonthlyActivity);
        // After all five taps the server holds no unread messages; pausing and stopping reloads
        // the list, after which every row must read as read.
        idleUntil(() -> unread() == 0);
        c.pause().stop();
        idleUntil(() -> {
            for (int i = 0; i < 5; i++) {
                if (!"已读".equals(rowText(list, i, R.id.msg_status_tv))) {
                    return false;
                }
            }
            return true;
        });
        backend(); // a minute on: the count is no longer served from the GET cache
        // A home page started afterwards hides its unread badge.
        View badge = start(FragmentHomePage.class).findViewById(R.id.warn_msg_mv);
        idleFor(500);
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void tapWhileLoggedOutAsksForLoginAndComesBack() {
        String phone = loggedInUser();
        // Without the other events only the welcome and link messages exist, so two rows load.
        DisplayHistoryJpushMsg screen = history(2).get();
        // Clicking my_esc on the desktop logs the user out while the history screen stays open.
        click(start(FragmentMyDesktop.class), R.id.my_esc);
        ListView list = screen.findViewById(R.id.list);
        // A null view is enough because the tap stops at the login check: a toast and a login
        // screen asked to come back through isGoBack.
        list.performItemClick(null, position(list, "0"), 0);
        assertEquals(screen.getString(R.string.no_login), ShadowToast.getTextOfLatestToast());
        Intent login = shadowOf(screen).peekNextStartedActivity();
        assertTrue(login.getBooleanExtra("isGoBack", false));
        Activity land = follow(screen);
        type(land, R.id.my_phonenum, phone);
        type(land, R.id.my_passw, "secret1");
        click(land, R.id.my_land);
        // Once the login screen finishes, the same tap opens the message.
        idleUntil(land::isFinishing);
        assertTrue(tap(screen, "0") instanceof DisplayJpushMsg);
    }
}
