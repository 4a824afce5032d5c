/*
 * Holds tname, remark, money and enddate as strings with getters only; none of them is assigned
 * inside the class.
 */
package com.pridatra.ibus.entity;

public class MyMonthTickeItem {

	private String tname;

	private String remark;

	private String money;

	private String enddate;

	public MyMonthTickeItem() {
		super();
	}

	public String getTname() {
		return tname;
	}

	public String getRemark() {
		return remark;
	}

	public String getMoney() {
		return money;
	}

	public String getEnddate() {
		return enddate;
	}

}
