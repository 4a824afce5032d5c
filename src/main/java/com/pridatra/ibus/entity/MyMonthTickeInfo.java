/*
 * Wraps a list of month ticket items, held as mticket, as ISignRequestData. The list starts empty,
 * and setMticket replaces it with the given list.
 */
package com.pridatra.ibus.entity;

import com.pridatra.ibus.interfaces.ISignRequestData;

import java.util.ArrayList;
import java.util.List;

public class MyMonthTickeInfo implements ISignRequestData {

	private List<MyMonthTickeItem> mticket = new ArrayList<MyMonthTickeItem>();

	public MyMonthTickeInfo() {
		super();
	}

	public List<MyMonthTickeItem> getMticket() {
		return mticket;
	}

	public void setMticket(List<MyMonthTickeItem> mticket) {
		this.mticket = mticket;
	}
	
}
