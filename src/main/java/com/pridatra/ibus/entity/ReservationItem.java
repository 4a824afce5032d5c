/*
 * Holds thirteen read-only strings plus a transient Bitmap that callers can set later.
 * getDateNumTypeStr and getTimeNumTypeStr strip every non-digit from date and time, so "08:30"
 * becomes "0830". A null value gives "" instead of throwing.
 */
package com.pridatra.ibus.entity;

import android.graphics.Bitmap;

public class ReservationItem {

	private String rid;

	private String lname;

	private String sname;

	private String sorder;

	private String date;

	private String time;

	private String status;

	private String rtype;

	private String busnumber;

	private String start;

	private String stop;

	private String money;

	private String endmoney;

	private transient Bitmap bitmap;

	public ReservationItem() {
		super();
	}

	public String getRid() {
		return rid;
	}

	public String getLname() {
		return lname;
	}

	public String getSname() {
		return sname;
	}

	public String getSorder() {
		return sorder;
	}

	public String getDate() {
		return date;
	}

	public String getTime() {
		return time;
	}

	public String getStatus() {
		return status;
	}

	public String getRtype() {
		return rtype;
	}

	public String getBusnumber() {
		return busnumber;
	}

	public String getStart() {
		return start;
	}

	public String getStop() {
		return stop;
	}

	public String getMoney() {
		return money;
	}

	public String getEndmoney() {
		return endmoney;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public String getDateNumTypeStr() {
		// \D matches any non-digit, so a value with no digits at all comes back as "".
		return date == null ? "" : date.replaceAll("\\D", "");
	}

	public String getTimeNumTypeStr() {
		return time == null ? "" : time.replaceAll("\\D", "");
	}

}
