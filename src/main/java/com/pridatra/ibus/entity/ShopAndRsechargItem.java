/*
 * Holds price and remark as strings readable through getters only.
 */
package com.pridatra.ibus.entity;

public class ShopAndRsechargItem {

	private String price;

	private String remark;

	public ShopAndRsechargItem() {
		super();
	}

	public String getPrice() {
		return price;
	}

	public String getRemark() {
		return remark;
	}

}
