/*
 * Wraps a list of shop and recharge items, held as ticket, as ISignRequestData. The list starts
 * empty, and setTicket stores the given list.
 */
package com.pridatra.ibus.entity;

import com.pridatra.ibus.interfaces.ISignRequestData;

import java.util.ArrayList;
import java.util.List;

public class ShopAndRsechargInfo implements ISignRequestData {

	private List<ShopAndRsechargItem> ticket = new ArrayList<ShopAndRsechargItem>();

	public ShopAndRsechargInfo() {
		super();
	}

	public List<ShopAndRsechargItem> getTicket() {
		return ticket;
	}

	public void setTicket(List<ShopAndRsechargItem> ticket) {
		this.ticket = ticket;
	}
	
}
