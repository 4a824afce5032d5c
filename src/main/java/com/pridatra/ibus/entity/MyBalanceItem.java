/*
 * Holds one read-only string, money, which the class never assigns.
 */
package com.pridatra.ibus.entity;

public class MyBalanceItem {

	private String money;

	public MyBalanceItem() {
		super();
	}

	public String getMoney() {
		return money;
	}

}
