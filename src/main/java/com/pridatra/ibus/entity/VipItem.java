/*
 * Holds id, tname, remark and price as strings with getters only; the class never assigns them.
 */
package com.pridatra.ibus.entity;

public class VipItem {

	private String id;

	private String tname;

	private String remark;

	private String price;

	public VipItem() {
		super();
	}

	public String getId() {
		return id;
	}

	public String getTname() {
		return tname;
	}

	public String getRemark() {
		return remark;
	}

	public String getPrice() {
		return price;
	}

}
