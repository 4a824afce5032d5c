/*
 * Wraps a list of temporary ticket items as ISignRequestData. The list begins empty, and setTicket
 * replaces it with the caller's own list.
 */
package com.pridatra.ibus.entity;

import com.pridatra.ibus.interfaces.ISignRequestData;

import java.util.ArrayList;
import java.util.List;

public class TempTicketInfo implements ISignRequestData {

	private List<TempTicketItem> ticket = new ArrayList<TempTicketItem>();

	public TempTicketInfo() {
		super();
	}

	public List<TempTicketItem> getTicket() {
		return ticket;
	}

	public void setTicket(List<TempTicketItem> ticket) {
		this.ticket = ticket;
	}
	
	
}
