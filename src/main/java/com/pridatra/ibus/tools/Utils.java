/*
 * Gathers static helpers that keep no state: the login flag from the "ticket_info" preferences, a
 * mobile number check, Base64 and QR code generation, type codes mapped to labels and drawables,
 * tab backgrounds, a map car marker view, and date formatting and parsing. The three brightness
 * methods work as a set. getScreenBrightness reads the system value, with -1 when it is unknown.
 * setScreenBrightness applies a value to one window only. saveScreenBrightness writes a value back
 * to the system, and both of the latter accept that -1.
 */
package com.pridatra.ibus.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.Settings;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pridatra.ibus.R;
import com.pridatra.ibus.entity.ReservationItem;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 常用工具方法
 */
public class Utils {

	// Payment types travel as the "payment_type" extra; the values are PayFragment's msgTypes.
	public static final int DIRECT_BOOK_PAYMENT_TYPE = URLFactory.DIRECT_BOOK_PAYMENT_TYPE;
	public static final int SPECIAL_CAR_PAYMENT_TYPE = URLFactory.SPECIAL_CAR_PAYMENT_TYPE;
	public static final int SPECIAL_CAR_RESIDUE_TYPE = URLFactory.SUBMIT_CAR_REMAINING_EXPENSES_PAID_TYPE;
	public static final int TEMPORARY_TICKET_TYPE = URLFactory.PAY_TEMPORARY_TICKET_INFO_TYPE;
	public static final int VIP_TICKET_TYPE = URLFactory.PAY_VIP_MONTH_TICKET;
	/**
	 * This is the top of the system brightness range; setScreenBrightness divides by it to get the
	 * window's 0 to 1 fraction.
	 */
	public static final int MAX_SCREEN_BREGHTNESS = 255;

	public Utils() {
	}

	/** "ok" while logged in, "" otherwise */
	public static String getLogin(Context ctx) {
		return ctx.getSharedPreferences("ticket_info", Context.MODE_PRIVATE).getString("login", "");
	}

	public static boolean isMobileNum(String phone) {
		// Accepts exactly 11 digits that start with 1 and have a second digit of 3 to 9. For
		// example, 13800000000 passes, while 12345 and 12000000000 fail; null returns false
		// instead of throwing.
		return phone != null && phone.matches("^1[3-9]\\d{9}$");
	}

	public static String base64Encode(String s) {
		// NO_WRAP leaves out the line breaks Base64 would otherwise insert every 76 characters, so
		// the result is one line.
		return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/** QR code of content, black on white; null when it cannot be made */
	public static Bitmap createImage(String content, int width, int height) {
		if (content == null || width <= 0 || height <= 0)
			return null;
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			// The UTF-8 hint lets content with Chinese text be encoded; without it the writer
			// falls back to its default character set.
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
			// Pixels are stored row by row at index y * width + x, the layout setPixels expects
			// with a stride of width.
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return bitmap;
		} catch (Exception e) {
			// Any encoding failure, such as content too long for a QR code, is logged and reported
			// as null.
			e.printStackTrace();
			return null;
		}
	}

	public static int getScreenBrightness(Activity a) {
		try {
			return Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			// A missing setting gives -1, which the two brightness writers below both accept, so
			// the value can be saved and later passed straight back.
			return -1;
		}
	}

	/** Writes the system setting; without the WRITE_SETTINGS grant nothing is written. */
	public static void saveScreenBrightness(Activity a, int value) {
		// A negative value, such as the -1 from getScreenBrightness, is never written to the
		// system.
		if (value < 0)
			return;
		try {
			Settings.System.putInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	public static void setScreenBrightness(Activity a, int value) {
		WindowManager.LayoutParams lp = a.getWindow().getAttributes();
		// Window brightness is a fraction: 255 gives 1.0 and 102 gives 0.4. A negative value sets
		// BRIGHTNESS_OVERRIDE_NONE, so the window follows the system setting again.
		lp.screenBrightness = value < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : value / (float) MAX_SCREEN_BREGHTNESS;
		a.getWindow().setAttributes(lp);
	}

	/** 预约类型 1大巴 2小巴 3专车 4临时票 */
	public static String getTypeStr(int rtype) {
		switch (rtype) {
		case 1:
			return "大巴";
		case 2:
			return "小巴";
		case 3:
			return "专车";
		case 4:
			return "临时票";
		}
		// Unknown codes give an empty label rather than null, so callers can set it on a TextView
		// directly.
		return "";
	}

	public static String getTypeStartStop(int rtype, ReservationItem item) {
		String s = null;
		switch (rtype) {
		case 1:
		case 2:
			// Both bus types show the station name, and the temporary ticket shows the line name.
			s = item.getSname();
			break;
		case 3:
			s = "从" + item.getStart() + "到" + item.getStop();
			break;
		case 4:
			s = item.getLname();
			break;
		}
		// An unknown code, or a null name in cases 1, 2 and 4, comes back as an empty string; case
		// 3 always builds its text.
		return s == null ? "" : s;
	}

	/** 1.单程票 2.计次票 3.月票 */
	public static String getTicketTypeStr(int type) {
		switch (type) {
		case 1:
			return "单程票";
		case 2:
			return "计次票";
		case 3:
			return "月票";
		}
		return "";
	}

	/** Ticket drawable; the list rows and the shop use the same set whatever the size asked. */
	public static int getTicketTypeId(int type, boolean big) {
		switch (type) {
		case 1:
			return R.drawable.one_way_ticket_small;
		case 2:
			return R.drawable.collection_ticket_small;
		case 3:
			return R.drawable.monthly_ticket_small;
		}
		// Any unknown type falls back to the launcher icon.
		return R.drawable.ic_launcher;
	}

	public static String getValidityDateStr(String enddate) {
		if (enddate == null)
			return "";
		// A longer timestamp such as yyyy-MM-dd HH:mm:ss is cut to its first 10 characters, the
		// yyyy-MM-dd part.
		return "有效期至" + (enddate.length() > 10 ? enddate.substring(0, 10) : enddate);
	}

	public static String getDriveSchoolBookDesc(String price, Context ctx) {
		return ctx.getString(R.string.driving_school_bus) + "：" + price + "元";
	}

	public static String getDriveSchoolPaymentDesc(String lineName, String date, String time) {
		return lineName + " " + date + " " + time;
	}

	public static void switchTabBg(View root, int[] ids, int selectedId, int selectedColorRes, int unselectedColorRes) {
		for (int id : ids) {
			// Every id must name a view under root, otherwise findViewById returns null and this
			// line throws.
			root.findViewById(id).setBackgroundResource(id == selectedId ? selectedColorRes : unselectedColorRes);
		}
	}

	public static void switchTabBg(Activity a, int[] ids, int selectedId, int selectedColorRes, int unselectedColorRes) {
		// Using the decor view as the root lets ids anywhere in the activity's window be found.
		switchTabBg(a.getWindow().getDecorView(), ids, selectedId, selectedColorRes, unselectedColorRes);
	}

	/** 地图上车辆的标记：车牌号加车型图标 */
	public static View markCar(Context ctx, String number, int iconResId) {
		// The view is inflated without a parent, so it stays detached and the caller decides where
		// it is placed.
		View view = LayoutInflater.from(ctx).inflate(R.layout.car_baidu, null);
		((TextView) view.findViewById(R.id.car_number)).setText(number);
		((ImageView) view.findViewById(R.id.car_logo)).setImageResource(iconResId);
		return view;
	}

	public static float[] stringToFloat(String[] arr) {
		float[] f = new float[arr.length];
		for (int i = 0; i < arr.length; i++) {
			// trim allows spaces around each number, so {" 1.5", "2 "} gives {1.5f, 2f}. A
			// non-number throws NumberFormatException.
			f[i] = Float.parseFloat(arr[i].trim());
		}
		return f;
	}

	public static String getDate() {
		// A new formatter is built on each call because SimpleDateFormat is not safe to share
		// across threads; it uses the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	public static String getDateAndTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Negative when a is earlier than b; 0 when either cannot be read. */
	public static int compareTime(String a, String b) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// Both strings must start with the yyyy-MM-dd HH:mm:ss form. parse reads only a
			// leading match, so trailing text is ignored.
			return sdf.parse(a).compareTo(sdf.parse(b));
		} catch (ParseException e) {
			return 0;
		}
	}

	/** "HH:mm" to minutes of the day, -1 when unreadable */
	public static int time2Minutes(String hhmm) {
		try {
			String[] s = hhmm.trim().split(":");
			// "08:30" gives 8*60+30 = 510. A missing colon, non-digits or null all land in the
			// catch and give -1.
			return Integer.parseInt(s[0]) * 60 + Integer.parseInt(s[1]);
		} catch (Exception e) {
			return -1;
		}
	}
}
