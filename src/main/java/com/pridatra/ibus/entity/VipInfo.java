/*
 * Wraps a list of VIP ticket items, held as ticketlist, as ISignRequestData. The list starts
 * empty, and the setter stores the caller's list.
 */
package com.pridatra.ibus.entity;

import com.pridatra.ibus.interfaces.ISignRequestData;

import java.util.ArrayList;
import java.util.List;

public class VipInfo implements ISignRequestData{

	private List<VipItem> ticketlist = new ArrayList<VipItem>();

	public VipInfo() {
		super();
	}

	public List<VipItem> getTicketlist() {
		return ticketlist;
	}

	public void setTicketlist(List<VipItem> ticketlist) {
		this.ticketlist = ticketlist;
	}
	
	
}
