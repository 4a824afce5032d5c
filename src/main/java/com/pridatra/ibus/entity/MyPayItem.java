/*
 * Holds rid, money, date and status as strings with getters only; the class never assigns them.
 */
package com.pridatra.ibus.entity;

public class MyPayItem {

	private String rid;

	private String money;

	private String date;

	private String status;

	public MyPayItem() {
		super();
	}

	public String getRid() {
		return rid;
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

}
