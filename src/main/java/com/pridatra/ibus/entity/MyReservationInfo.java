/*
 * Wraps the reservation items, held as reserve, as ISignRequestData. The list begins empty, and
 * setReserve replaces it with the caller's list.
 */
package com.pridatra.ibus.entity;

import com.pridatra.ibus.interfaces.ISignRequestData;

import java.util.ArrayList;
import java.util.List;

public class MyReservationInfo implements ISignRequestData {

	private List<ReservationItem> reserve = new ArrayList<ReservationItem>();

	public MyReservationInfo() {
		super();
	}

	public List<ReservationItem> getReserve() {
		return reserve;
	}

	public void setReserve(List<ReservationItem> reserve) {
		this.reserve = reserve;
	}
	
	
}
