/*
 * Holds one string, price, readable only; nothing here assigns it.
 */
package com.pridatra.ibus.entity;

public class CreditsPerOneItem {

	private String price;

	public CreditsPerOneItem() {
		super();
	}

	public String getPrice() {
		return price;
	}

}
