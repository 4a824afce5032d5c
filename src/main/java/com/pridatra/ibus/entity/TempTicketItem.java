/*
 * Holds type and price as strings readable through getters only.
 */
package com.pridatra.ibus.entity;

public class TempTicketItem {

	private String type;

	private String price;

	public TempTicketItem() {
		super();
	}

	public String getType() {
		return type;
	}

	public String getPrice() {
		return price;
	}

}
