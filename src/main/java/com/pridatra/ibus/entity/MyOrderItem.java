/*
 * Holds six strings, rid, rtype, money, date, status and num, each exposed by a getter; the class
 * has no setters, so it never changes them.
 */
package com.pridatra.ibus.entity;

public class MyOrderItem {

	private String rid;

	private String rtype;

	private String money;

	private String date;

	private String status;

	private String num;

	public MyOrderItem() {
		super();
	}

	public String getRid() {
		return rid;
	}

	public String getRtype() {
		return rtype;
	}

	public String getMoney() {
		return money;
	}

	public String getDate() {
		return date;
	}

	public String getStatus() {
		return status;
	}

	public String getNum() {
		return num;
	}

}
