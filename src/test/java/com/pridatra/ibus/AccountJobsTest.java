/*
 * Runs the account screens end to end: registration with an SMS code, first-step registration,
 * log-in, password reset, the user desktop, profile editing, avatar upload and log-out. Each test
 * drives real views through the TestSupport helpers. It then checks three things: the toasts
 * shown, the next activity started, and the values left in the preferences returned by prefs(),
 * such as login, uid and phonenum. Server-side effects are confirmed by calling request directly.
 * The helpers rely on an order of steps: a screen's asynchronous reply must be awaited with
 * idleUntil before the next step reads its result.
 */
package com.pridatra.ibus;

import static com.pridatra.ibus.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.pridatra.ibus.my.*;
import com.pridatra.ibus.tools.SelectPicPopup;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * Clicks id on from and returns the activity that follow reports the click started.
	 */
	private static Activity open(Activity from, int id) {
		click(from, id);
		return follow(from);
	}

	/** Types the phone, asks for the SMS code and returns it as the phone would show it. */
	private static String askCode(Activity screen, int phoneId, String phone, int sendId) {
		// Removing the stored code first means the wait below ends only on a code saved by this
		// send, not one left from an earlier step.
		prefs().edit().remove("identifyCod").commit();
		type(screen, phoneId, phone);
		click(screen, sendId);
		// The code arrives asynchronously, so the test idles until the screen stores a non-empty
		// identifyCod.
		idleUntil(() -> !prefs().getString("identifyCod", "").isEmpty());
		return prefs().getString("identifyCod", "");
	}

	private static void touchLeft(View view) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at (2, 2) touch the slip button's left edge. In every test that uses
		// this, sex 女 is then stored instead of 男.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 2, 2, 0));
		view.draw(new Canvas(Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888))); // the frame a screen would draw
	}

	private static void toastIs(Activity a, int id) {
		// The latest toast text can be null; String.valueOf turns it into "null", so the
		// comparison never throws while the wait goes on.
		idleUntil(() -> a.getString(id).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	private static boolean registered(String phone) {
		// Any reply to this query other than "0" counts as registered.
		return !request("IfGetIdentifying", "uid", "", "type", "2", "phone", phone).equals("0");
	}

	private static void fill(Activity reg, String code, String pw, String pw2) {
		// Each call overwrites every field, so one screen can be refilled for several attempts;
		// the name is always 小红.
		type(reg, R.id.msg_key, code);
		type(reg, R.id.my_username, "小红");
		type(reg, R.id.my_newpassword, pw);
		type(reg, R.id.my_password_again, pw2);
	}

	@Test
	public void registerFromLoginScreenLogsInAndOpensDesktop() {
		backend();
		provisionAppkey();
		// Registration is reached through the log-in screen's my_registe button, not started
		// directly.
		Activity reg = open(start(FragmentMyLand.class), R.id.my_registe);
		assertTrue(reg instanceof FragmentRegiste);
		String phone = newPhone();
		String code = askCode(reg, R.id.my_phoneNum, phone, R.id.send_msgKey);
		// After sending, the send button turns into a countdown that ends in 秒后重获.
		assertTrue(text(reg, R.id.send_msgKey).endsWith("秒后重获"));
		fill(reg, code, "pw1234", "pw1234");
		type(reg, R.id.my_invitKey, "IB0001");
		touchLeft(reg.findViewById(R.id.slipButton));
		click(reg, R.id.my_ok);
		// A successful registration also logs the user in, so the wait ends once login is "ok";
		// the desktop then shows the typed name and phone.
		idleUntil(() -> "ok".equals(prefs().getString("login", "")));
		assertEquals(phone, prefs().getString("phonenum", ""));
		assertEquals("女", prefs().getString("sex", ""));
		Activity desk = follow(reg);
		assertTrue(desk instanceof FragmentMyDesktop);
		assertEquals("小红", text(desk, R.id.username));
		assertEquals(phone, text(desk, R.id.userphone));
	}

	@Test
	public void registerRefusesBadPhoneWrongCodeUnequalPasswordsAndKnownPhone() {
		backend();
		provisionAppkey();
		Activity reg = start(FragmentRegiste.class);
		// A five-digit number is refused at once with a toast, before any code is requested.
		type(reg, R.id.my_phoneNum, "12345");
		click(reg, R.id.send_msgKey);
		assertEquals("您输入的手机号码有误,请重新输入!", ShadowToast.getTextOfLatestToast());
		String phone = newPhone();
		String code = askCode(reg, R.id.my_phoneNum, phone, R.id.send_msgKey);
		// The wrong code is 000000, or 111111 when the real code happens to be 000000, so this
		// attempt can never match by chance.
		fill(reg, code.equals("000000") ? "111111" : "000000", "pw1234", "pw1234");
		click(reg, R.id.my_ok);
		toastIs(reg, R.string.identify_wrong);
		fill(reg, code, "pw1234", "pw9999");
		click(reg, R.id.my_ok);
		toastIs(reg, R.string.pas_unequal);
		// Neither refused attempt may have created the account on the server.
		assertFalse(registered(phone));

		// A phone that is already registered still receives a code, but submitting is refused with
		// have_regeist and no uid is stored.
		String known = registerUser("secret1");
		reg = start(FragmentRegiste.class);
		fill(reg, askCode(reg, R.id.my_phoneNum, known, R.id.send_msgKey), "pw1234", "pw1234");
		click(reg, R.id.my_ok);
		toastIs(reg, R.string.have_regeist);
		assertEquals("", prefs().getString("uid", ""));
	}

	@Test
	public void codeReplyThatIsNotJsonStoresNoCode() {
		backend();
		String page = "<html>502 Bad Gateway</html>";
		FragmentRegiste reg = start(FragmentRegiste.class);
		type(reg, R.id.my_phoneNum, newPhone());
		// onPostExecute is fed an HTML error page in place of JSON. Both screens' send tasks must
		// then leave identifyCod empty.
		reg.new SendTask(reg).onPostExecute(page);
		FragmentMyForget forget = start(FragmentMyForget.class);
		type(forget, R.id.my_forget_phone, newPhone());
		forget.new SendTask(forget).onPostExecute(page);
		assertEquals("", prefs().getString("identifyCod", ""));
	}

	@Test
	public void firstStepRegisterOpensRegisterScreenOnMatchingCode() {
		backend();
		Activity first = start(FragmentMyFirstRegiste.class);
		String code = askCode(first, R.id.my_phonenum, newPhone(), R.id.send_msg);
		// The same 000000 or 111111 choice as above guarantees a wrong code; the refused attempt
		// must start no activity.
		type(first, R.id.my_msg_ksy, code.equals("000000") ? "111111" : "000000");
		click(first, R.id.my_ok);
		assertEquals("验证码输入错误,请重新输入!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(first).getNextStartedActivity());
		type(first, R.id.my_msg_ksy, code);
		click(first, R.id.my_ok);
		assertTrue(follow(first) instanceof FragmentRegiste);
	}

	@Test
	public void logInStoresUserAndOpensDesktopOrGoesBack() {
		backend();
		provisionAppkey();
		String phone = registerUser("secret1");
		FragmentMyLand land = start(FragmentMyLand.class);
		// The first click has an empty form, and the second has only the phone; neither may open a
		// dialog, so no log-in runs without a password.
		click(land, R.id.my_land);
		type(land, R.id.my_phonenum, phone);
		click(land, R.id.my_land);
		assertNull(ShadowDialog.getLatestDialog());
		type(land, R.id.my_passw, "wrong1");
		click(land, R.id.my_land);
		toastIs(land, R.string.phone_pas_wrong);
		// A wrong password leaves uid empty.
		assertEquals("", prefs().getString("uid", ""));
		type(land, R.id.my_passw, "secret1");
		click(land, R.id.my_land);
		idleUntil(() -> "ok".equals(prefs().getString("login", "")));
		assertFalse(prefs().getString("uid", "").isEmpty());
		assertEquals(phone, prefs().getString("phonenum", ""));
		// Log-in copies the account into the preferences. For a user from registerUser that is
		// name 乘客 and sex 男, plus a non-empty uid and myinvite.
		assertEquals("乘客", prefs().getString("name", ""));
		assertEquals("男", prefs().getString("sex", ""));
		assertFalse(prefs().getString("myinvite", "").isEmpty());
		assertTrue(follow(land) instanceof FragmentMyDesktop);

		// Clearing login and uid makes the same user count as logged out, so the next screen shows
		// the isGoBack path.
		prefs().edit().putString("login", "").putString("uid", "").commit();
		land = start(FragmentMyLand.class, new Intent(land, FragmentMyLand.class).putExtra("isGoBack", true));
		type(land, R.id.my_phonenum, phone);
		type(land, R.id.my_passw, "secret1");
		click(land, R.id.my_land);
		idleUntil(() -> !prefs().getString("uid", "").isEmpty());
		// With isGoBack, a successful log-in finishes the screen instead of asserting a desktop
		// start.
		assertTrue(land.isFinishing());
	}

	@Test
	public void resetPasswordThenOnlyNewPasswordLogsIn() {
		backend();
		provisionAppkey();
		String phone = registerUser("secret1");
		Activity forget = open(start(FragmentMyLand.class), R.id.my_forget);
		String code = askCode(forget, R.id.my_forget_phone, phone, R.id.send_forget_msg);
		type(forget, R.id.my_forget_ksy, code);
		type(forget, R.id.my_forget_password, "newpw7");
		type(forget, R.id.my_forget_psw2, "newpw7");
		click(forget, R.id.my_forget_ok);
		toastIs(forget, R.string.change_pas_succsee);
		// A successful reset leads back to the log-in screen, where the old password must fail and
		// only newpw7 works.
		Activity land = follow(forget);
		assertTrue(land instanceof FragmentMyLand);
		type(land, R.id.my_phonenum, phone);
		type(land, R.id.my_passw, "secret1");
		click(land, R.id.my_land);
		toastIs(land, R.string.phone_pas_wrong);
		type(land, R.id.my_passw, "newpw7");
		click(land, R.id.my_land);
		idleUntil(() -> "ok".equals(prefs().getString("login", "")));
	}

	@Test
	public void desktopShowsUserAndOpensEachRow() {
		String phone = loggedInUser();
		Activity desk = start(FragmentMyDesktop.class);
		assertEquals("乘客", text(desk, R.id.username));
		assertEquals(phone, text(desk, R.id.userphone));
		Object[][] rows = { { R.id.my_book_rl, FragmentMyBook.class }, { R.id.my_order_rl, MyOrderFragment.class },
				{ R.id.my_voucher_rl, MyVoucherFragment.class }, { R.id.my_balance_rl, MyBalanceRechargeableFragment.class },
				{ R.id.my_vip_monthly_rl, MyVipMonthlyActivity.class }, { R.id.my_tick_rl, MyTicketFragment.class },
				{ R.id.my_cars, MyCarsActivity.class }, { R.id.my_contribution_rl, MyContributionFragment.class },
				{ R.id.my_foot_rl, MyFootFragment.class }, { R.id.bj2, FragmentChangeInfo.class } };
		// getNextStartedActivity also removes the intent it returns, so each row is checked
		// against only the activity its own click started.
		for (Object[] row : rows) {
			click(desk, (Integer) row[0]);
			assertEquals(((Class<?>) row[1]).getName(),
					shadowOf(desk).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void editProfileLoadsSavesAndDesktopShowsNewName() {
		loggedInUser();
		Activity info = open(start(FragmentMyDesktop.class), R.id.bj2);
		// Waits until the form shows the name loaded from the server before typing over it.
		idleUntil(() -> text(info, R.id.my_username).equals("乘客"));
		type(info, R.id.my_username, "老王");
		touchLeft(info.findViewById(R.id.slipButton));
		click(info, R.id.my_ok);
		toastIs(info, R.string.change_success);
		assertEquals("老王", prefs().getString("name", ""));
		assertEquals("女", prefs().getString("sex", ""));
		assertEquals("老王", text(follow(info), R.id.username));
		// The new name is checked on the server through IfGetUserInfo, not only in the local
		// preferences.
		assertTrue(request("IfGetUserInfo", "uid", prefs().getString("uid", "")).contains("老王"));
	}

	@Test
	public void avatarFromPopupIsUploadedShownAndLoadedLater() throws Exception {
		loggedInUser();
		Activity desk = start(FragmentMyDesktop.class);
		click(desk, R.id.pic);
		// The desktop starts SelectPicPopup for a result; the same intent is used later to hand
		// the popup's result back.
		Intent pick = shadowOf(desk).getNextStartedActivityForResult().intent;
		assertEquals(SelectPicPopup.class.getName(), pick.getComponent().getClassName());
		Activity popup = start(SelectPicPopup.class, pick);
		click(popup, R.id.btn_take_photo);
		// The camera is never run. Its reply is a 64x48 red bitmap in the "data" extra, the form
		// SelectPicPopup reads for TAKE_PHOTO. Both sides are under MAX_SIDE, so the scale is 1
		// and every later check expects width 64.
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		Intent camera = shadowOf(popup).getNextStartedActivityForResult().intent;
		shadowOf(popup).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertTrue(popup.isFinishing());
		// The popup's result code and intent are delivered to the desktop by hand, under the
		// original request intent.
		shadowOf(desk).receiveResult(pick, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
		ImageView face = desk.findViewById(R.id.pic);
		idleUntil(() -> "ok".equals(prefs().getString("headPic", "")));
		assertEquals(64, ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth());
		String reply = request("IfGetUserImg", "uid", prefs().getString("uid", ""));
		// The regex keeps only the imgurl value of the reply, and the image stored there is
		// downloaded to check that the server kept width 64.
		String url = reply.replaceAll(".*\"imgurl\"\\s*:\\s*\"([^\"]+)\".*", "$1");
		try (InputStream in = new URL(url).openStream()) {
			assertEquals(64, ImageIO.read(in).getWidth());
		}

		// A new desktop shows the picture again, from the local photo file or the cached reply.
		ImageView later = start(FragmentMyDesktop.class).findViewById(R.id.pic);
		assertEquals(64, ((BitmapDrawable) later.getDrawable()).getBitmap().getWidth());
		// After the file is deleted, the third desktop can only get the picture by fetching it
		// again.
		File local = new File(Environment.getExternalStorageDirectory() + desk.getString(R.string.local_photo_file));
		assertTrue(local.delete());
		HttpUtils.sHttpCache.clear(); // the first start's cached reply (10 s) has run out
		ImageView fetched = start(FragmentMyDesktop.class).findViewById(R.id.pic);
		idleUntil(() -> fetched.getDrawable() instanceof BitmapDrawable);
		assertEquals(64, ((BitmapDrawable) fetched.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void logOutClearsUserAndLoginIsAskedAgain() {
		loggedInUser();
		Activity desk = start(FragmentMyDesktop.class);
		// Earlier starts are dropped so that follow sees only what my_esc starts.
		shadowOf(desk).clearNextStartedActivities();
		click(desk, R.id.my_esc);
		// The default "x" tells a missing key from an empty one: all three keys must be present
		// and empty.
		assertEquals("", prefs().getString("uid", "x"));
		assertEquals("", prefs().getString("login", "x"));
		assertEquals("", prefs().getString("phonenum", "x"));
		Activity land = follow(desk);
		assertTrue(land instanceof FragmentMyLand);
		assertNull(shadowOf(land).getNextStartedActivity());
		Activity home = start(FragmentHomePage.class);
		// After log-out, msg_mv on the home page shows no_login and sends the user to log-in.
		click(home, R.id.msg_mv);
		assertEquals(home.getString(R.string.no_login), ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(FragmentMyLand.class.getName(), next.getComponent().getClassName());
		// isGoBack is set so that a later successful log-in finishes back to the caller.
		assertTrue(next.getBooleanExtra("isGoBack", false));
	}
}
