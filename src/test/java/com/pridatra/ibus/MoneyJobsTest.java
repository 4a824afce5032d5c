/*
 * Robolectric tests for the money screens: shop tickets, the pay screen with balance, vouchers and
 * Alipay, recharge, exchanging credits for vouchers, and contribution history. Tests set up data
 * through request calls to backend interfaces such as IfBuyVoucher and IfPostTaxiReserve. They
 * then drive the UI and check both the screens and later backend replies, for example that a
 * balance has or has not changed. Alipay answers unpaid unless PayTask.setAnswerPaidForTests(true)
 * is in effect, so most Alipay paths end on a failure screen. The next helper drains earlier
 * started screens, taps, and waits for a new start, which keeps results from earlier taps out of
 * each check.
 */
package com.pridatra.ibus;

import static com.pridatra.ibus.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.pridatra.ibus.alipay.PayConfig;
import com.pridatra.ibus.entity.TotalCredits;
import com.pridatra.ibus.line.PaymentResultsShowActivity;
import com.pridatra.ibus.my.BookItemActivity;
import com.pridatra.ibus.messages.MessageParameter;
import com.pridatra.ibus.my.FragmentMyBook;
import com.pridatra.ibus.my.MyContributionFragment;
import com.pridatra.ibus.my.MyMoneyFragment;
import com.pridatra.ibus.my.MyOrderFragment;
import com.pridatra.ibus.my.MyVipMonthlyActivity;
import com.pridatra.ibus.my.MyVoucherFragment;
import com.pridatra.ibus.my.MyYebFragment;
import com.pridatra.ibus.shop.PayFragment;
import com.pridatra.ibus.shop.ShopAndRsechargeFragment;
import com.pridatra.ibus.tools.NetWorkProcess;
import com.pridatra.ibus.tools.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Opens a row of the 我的 desktop, as the user taps it. */
    private static Activity desk(int row) {
        Activity desktop = start(FragmentMyDesktop.class);
        click(desktop, row);
        return follow(desktop);
    }

    /** Forgets the screens started so far (the log-in's desktop among them). */
    private static void drain() {
        // Each call removes one started intent; the empty loop stops at the first null, when the
        // queue is empty.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** Taps the view, waits until the screen starts the next one, then opens it. */
    private static Activity next(Activity from, int id) {
        // Draining first means the peek can only see a screen started by this tap; peek leaves the
        // intent in place for follow.
        drain();
        click(from, id);
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return follow(from);
    }

    private static PayFragment pay(float total, int type, String reserve) {
        // total_price is put as a float, payment_type as an int, and reserve as the id string from
        // a reservation reply.
        return start(PayFragment.class, new Intent(RuntimeEnvironment.getApplication(), PayFragment.class)
                .putExtra("total_price", total).putExtra("payment_type", type).putExtra("reserve", reserve));
    }

    private static String reserve(String reply) {
        // The greedy ".*" makes the last "reserve" value win; for {"code":"0","reserve":"r12"} the
        // result is "r12". When nothing matches, replaceAll returns the reply unchanged.
        return reply.replaceAll(".*\"reserve\"\\s*:\\s*\"([^\"]+)\".*", "$1");
    }

    private static View row(Activity a, int position) {
        ListView list = a.findViewById(R.id.list);
        // A fresh row view is built with a null convertView each time, so rows are read from the
        // adapter's data and not from recycled views.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void shopTicketsPaidFromBalanceShowInMyOrders() {
        loggedInUser();
        Activity shop = start(ShopAndRsechargeFragment.class);
        // The shop prices load asynchronously, so the test waits for the one-way price of 8.
        idleUntil(() -> text(shop, R.id.one_way_ticket_tv).equals("8"));
        assertEquals("70", text(shop, R.id.collection_ticket_tv));
        click(shop, R.id.one_way_ticket_ll);
        Activity ticket = follow(shop);
        assertEquals("8.0", text(ticket, R.id.price_tv));
        click(ticket, R.id.add_bn);
        click(ticket, R.id.buy_bn);
        Activity pay = follow(ticket);
        // One tap on add_bn makes two tickets, so the total is 2 × 8.0 = 16.0.
        assertEquals("16.0", text(pay, R.id.pay_total_tv));
        idleUntil(() -> text(pay, R.id.account_balance_payment_tv).equals("100.0"));
        Activity orders = next(pay, R.id.pay);
        assertTrue(orders instanceof MyOrderFragment);
        idleUntil(() -> ((ListView) orders.findViewById(R.id.list)).getAdapter().getCount() == 1);
        View row = row(orders, 0);
        assertTrue(text(row, R.id.rid_tv).startsWith("t" + uid()));
        assertEquals("2", text(row, R.id.num_tv));
        assertEquals("16", text(row, R.id.money_tv));
        assertEquals("已支付", text(row, R.id.status_tv));
        assertEquals(R.drawable.one_way_ticket_small,
                shadowOf(row.findViewById(R.id.ticket_type_iv).getBackground()).getCreatedFromResId());
        // Paid from the balance, 100 − 16 leaves 84.
        assertTrue(request("IfGetMyBalance", "uid", uid()).contains("\"84"));
    }

    @Test
    public void ticketPurchaseByAlipayUnpaidReportsFailedStatus() {
        loggedInUser();
        PayFragment pay = start(PayFragment.class, new Intent(RuntimeEnvironment.getApplication(), PayFragment.class)
                .putExtra("total_price", 200f).putExtra("type", 3).putExtra("num", 1));
        idleUntil(() -> text(pay, R.id.account_balance_payment_tv).equals("100.0"));
        Activity book = next(pay, R.id.pay);
        assertTrue(book instanceof FragmentMyBook);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        String orders = request("IfGetMyOrderAll", "uid", uid());
        assertTrue(orders, orders.contains("\"status\":\"失败\"") && orders.contains("\"money\":\"200\""));
        // The failed order is recorded with money 200, and the balance stays at 100.
        assertTrue(request("IfGetMyBalance", "uid", uid()).contains("\"100"));
    }

    @Test
    public void specialCarDepositPaidFromVoucherAndBalance() {
        loggedInUser();
        // Fifty points buy one 5元 voucher, the single row the pay screen lists below.
        request("IfBuyVoucher", "uid", uid(), "points", "50");
        String rid = reserve(request("IfPostTaxiReserve", "uid", uid(), "type", "1", "money", "103", "start", "人民广场", "stop", "外滩"));
        PayFragment pay = pay(103f, Utils.SPECIAL_CAR_PAYMENT_TYPE, rid);
        assertEquals(str(R.string.pay), text(pay, R.id.title));
        assertEquals(View.VISIBLE, pay.findViewById(R.id.warning_tv).getVisibility());
        assertEquals("支付", text(pay, R.id.pay));
        ViewGroup vouchers = pay.findViewById(R.id.vouchers_payment_ll);
        idleUntil(() -> text(pay, R.id.account_balance_payment_tv).equals("100.0") && vouchers.getChildCount() == 1);
        vouchers.getChildAt(0).findViewById(R.id.add_bn).performClick();
        Activity result = next(pay, R.id.pay);
        assertEquals(str(R.string.payment_success), text(result, R.id.show_payment_result_tv));
        click(result, R.id.show_payment_result_bn);
        assertEquals(FragmentMyBook.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        // The 103 deposit takes 5 from the voucher and 98 from the balance, so 100 − 98 leaves
        // "2".
        assertTrue(request("IfGetMyBalance", "uid", uid()).contains("\"2\""));
    }

    /** The seed user's c1 owes 6.5; paid by Alipay (unpaid), so c1 stays as it is for other tests. */
    @Test
    public void specialCarDifferenceByAlipayUnpaidShowsFailure() {
        backend();
        provisionAppkey();
        logIn("13800000000", "123456");
        String balance = request("IfGetMyBalance", "uid", "1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookItemActivity.class);
        // Extras are given as name and value pairs; the loop steps by two and puts each pair as a
        // string extra.
        String[] extras = {"lid", "1", "sid", "", "date", "2025-03-08", "time", "09:10", "orderNumber", "c1",
                "status", "送达", "rtype", "3", "busnumber", "沪C30001"};
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        Activity item = start(BookItemActivity.class, intent);
        idleUntil(() -> item.findViewById(R.id.pay_btn).getVisibility() == View.VISIBLE);
        click(item, R.id.pay_btn);
        Activity pay = follow(item);
        assertEquals("6.5", text(pay, R.id.pay_total_tv));
        idleUntil(() -> !text(pay, R.id.account_balance_payment_tv).isEmpty());
        // Each tap toggles an option; together they turn the balance off and check_treasure_pay_iv
        // on.
        click(pay, R.id.check_account_pay_iv);
        click(pay, R.id.check_treasure_pay_iv);
        Activity result = next(pay, R.id.pay);
        assertEquals(10026, result.getIntent().getIntExtra("msg_type", -1));
        assertEquals(str(R.string.payment_failed), text(result, R.id.show_payment_result_tv));
        // The unpaid Alipay answer leaves the seed user's balance exactly as it was before.
        assertEquals(balance, request("IfGetMyBalance", "uid", "1"));
    }

    @Test
    public void monthlyPassRefusalsVoucherPickAndAlipayUnpaid() {
        loggedInUser();
        request("IfBuyVoucher", "uid", uid(), "points", "50");
        PayFragment pay = pay(180f, Utils.VIP_TICKET_TYPE, reserve(request("IfPostMonthTicket", "uid", uid(), "type", "1")));
        idleUntil(() -> text(pay, R.id.account_balance_payment_tv).equals("100.0"));
        ViewGroup vouchers = pay.findViewById(R.id.vouchers_payment_ll);
        assertEquals(1, vouchers.getChildCount());
        View voucher = vouchers.getChildAt(0);
        assertEquals("5元(共1张)", text(voucher, R.id.unit_price_label_tv));
        voucher.findViewById(R.id.add_bn).performClick();
        // A second tap does not go past the one voucher owned, so the count stays 1 and the
        // voucher part is 5.0.
        voucher.findViewById(R.id.add_bn).performClick();
        assertEquals("1", text(voucher, R.id.credit_bn));
        assertEquals("5.0", text(pay, R.id.vouchers_payment_tv));

        drain();
        click(pay, R.id.check_treasure_pay_iv);
        click(pay, R.id.pay);
        // With check_treasure_pay_iv toggled, paying gives the lack_balance_hint toast.
        assertEquals(str(R.string.lack_balance_hint), ShadowToast.getTextOfLatestToast());
        click(pay, R.id.check_account_pay_iv);
        click(pay, R.id.check_vouchers_pay_iv);
        click(pay, R.id.pay);
        // After account and voucher are also toggled, paying gives no_select_pay_type_hint and
        // starts nothing.
        assertEquals(str(R.string.no_select_pay_type_hint), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pay).peekNextStartedActivity());

        click(pay, R.id.check_account_pay_iv);
        click(pay, R.id.check_vouchers_pay_iv);
        // All three are toggled back, which leads to the unpaid Alipay path and the failure result
        // screen.
        click(pay, R.id.check_treasure_pay_iv);
        Activity result = next(pay, R.id.pay);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertEquals(str(R.string.payment_failed), text(result, R.id.show_payment_result_tv));
        click(result, R.id.show_payment_result_bn);
        assertEquals(MyVipMonthlyActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        assertTrue(request("IfGetMyBalance", "uid", uid()).contains("\"100"));
        // After the failure, the balance is still 100 and the voucher count is still 1.
        assertTrue(request("IfGetMyVoucher", "uid", uid()).contains("\"num\":\"1\""));
    }

    @Test
    public void rechargeRegistersOrderAndCreditsOnlyWhenPaid() {
        loggedInUser();
        Activity balance = desk(R.id.my_balance_rl);
        idleUntil(() -> text(balance, R.id.balance_tv).equals("￥100"));
        drain();
        click(balance, R.id.recharge);
        idleFor(100);
        // Recharge with no amount entered starts nothing.
        assertNull(shadowOf(balance).peekNextStartedActivity());
        type(balance, R.id.rechange_number, "50");
        // The unpaid 50 restarts the balance screen, and the failure toast is left behind.
        Activity again = next(balance, R.id.recharge);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        idleUntil(() -> text(again, R.id.balance_tv).equals("￥100"));
        String first = request("IfGetRechargeAll", "uid", uid()).replaceAll(".*\"rid\"\\s*:\\s*\"([^\"]+)\".*", "$1");
        // The test waits until PayConfig gives the new screen an out-trade number different from
        // the failed order's rid.
        idleUntil(() -> !PayConfig.getOutTradeNo(again).equals(first));
        // The paid switch is static, so it is turned off again in finally even if a wait fails,
        // and later tests still see unpaid answers.
        PayTask.setAnswerPaidForTests(true);
        try {
            type(again, R.id.rechange_number, "30");
            Activity paid = next(again, R.id.recharge);
            // Only the paid 30 is credited: 100 + 30 = 130.
            idleUntil(() -> text(paid, R.id.balance_tv).equals("￥130"));
        } finally {
            PayTask.setAnswerPaidForTests(false);
        }
        click(again, R.id.detail_check_tv);
        Activity records = follow(again);
        idleUntil(() -> ((ListView) records.findViewById(R.id.list)).getAdapter().getCount() == 2);
        // Records list the newest first: 30 成功, then the failed 50.
        assertEquals("30", text(row(records, 0), R.id.money_tv));
        assertEquals("成功", text(row(records, 0), R.id.status_tv));
        assertEquals("50", text(row(records, 1), R.id.money_tv));
        assertEquals("失败", text(row(records, 1), R.id.status_tv));
    }

    @Test
    public void vouchersBoughtWithCreditsWithinTheTotal() {
        loggedInUser();
        Activity vouchers = desk(R.id.my_voucher_rl);
        idleUntil(() -> text(vouchers, R.id.residue_credit_tv).equals("50"));
        // Tapping inside the wait repeats until the count leaves "0", since taps before the data
        // loads have no effect.
        idleUntil(() -> {
            click(vouchers, R.id.add_bn);
            return !text(vouchers, R.id.credit_bn).equals("0");
        });
        for (int i = 0; i < 5; i++) {
            click(vouchers, R.id.add_bn);
        }
        // Five more taps would pass the 50 credits held, and the count stops at the total.
        assertEquals("50", text(vouchers, R.id.credit_bn));
        click(vouchers, R.id.reduce_bn);
        // One reduce tap takes 50 to 40 credits, shown as one 4元 voucher; 10 of the 50 remain
        // after the exchange.
        assertEquals("4元1张", text(vouchers, R.id.transition_coupons_tv));
        Activity reloaded = next(vouchers, R.id.credit_transition_coupons_bn);
        assertTrue(reloaded instanceof MyVoucherFragment);
        assertEquals(str(R.string.success), ShadowToast.getTextOfLatestToast());
        idleUntil(() -> text(reloaded, R.id.residue_credit_tv).equals("10"));
        ViewGroup list = reloaded.findViewById(R.id.my_coupons_ll);
        assertEquals(1, list.getChildCount());
        assertEquals("4元", text(list.getChildAt(0), R.id.price_tv));
        assertEquals("1", text(list.getChildAt(0), R.id.num_tv));
    }

    @Test
    public void contributionHistoryAndExchange() {
        loggedInUser();
        Activity contribution = desk(R.id.my_contribution_rl);
        idleUntil(() -> text(contribution, R.id.residue_credit_tv).equals("50"));
        ViewGroup history = contribution.findViewById(R.id.my_contribution_ll);
        // The first history row is the 50 points from the download.
        assertEquals("积分50分", text(history.getChildAt(0), R.id.credit_tv));
        assertEquals("下载客户端1次", text(history.getChildAt(0), R.id.use_num_tv));
        idleUntil(() -> {
            click(contribution, R.id.add_bn);
            return !text(contribution, R.id.credit_tv).equals("0");
        });
        // With the tap above, the count stands at two steps, and the exchange leaves 50 − 20 = 30
        // with a 2元 voucher.
        click(contribution, R.id.add_bn);
        Activity reloaded = next(contribution, R.id.credit_transition_coupons_bn);
        idleUntil(() -> text(reloaded, R.id.residue_credit_tv).equals("30"));
        ViewGroup rows = reloaded.findViewById(R.id.my_contribution_ll);
        assertEquals("购买代金券1次", text(rows.getChildAt(1), R.id.use_num_tv));
        assertEquals("积分20分", text(rows.getChildAt(1), R.id.credit_tv));
        assertEquals("2元", text(((ViewGroup) reloaded.findViewById(R.id.my_coupons_ll)).getChildAt(0), R.id.price_tv));
    }

    @Test
    public void contributionWhoseFirstTotalListsNoPointsKeepsItsTotal() throws Exception {
        // Not logged in, so no reply of the stand-in lands: the first total is the one handed in here.
        MyContributionFragment contribution = start(MyContributionFragment.class);
        String shown = text(contribution, R.id.residue_credit_tv);
        MessageParameter mp = new MessageParameter();
        mp.msgType = 10010;
        mp.messageInfo = NetWorkProcess.getData("{\"points\":[]}", TotalCredits.class);
        // A total whose points list is empty is fed straight to the parser, and the shown total
        // must not change.
        contribution.parseResponseData(mp);
        // Idling runs any UI update the parser posted before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, text(contribution, R.id.residue_credit_tv));
    }

    @Test
    public void moneyAndYebScreensOpenWithTitles() {
        assertEquals(str(R.string.my_money), text(start(MyMoneyFragment.class), R.id.title));
        assertEquals(str(R.string.my_yeb), text(start(MyYebFragment.class), R.id.title));
    }
}
