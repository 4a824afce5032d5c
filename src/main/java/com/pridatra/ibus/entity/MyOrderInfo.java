/*
 * Wraps the list of order items as ISignRequestData. The list begins empty, and setOrder stores
 * the list it is given.
 */
package com.pridatra.ibus.entity;

import com.pridatra.ibus.interfaces.ISignRequestData;

import java.util.ArrayList;
import java.util.List;

public class MyOrderInfo implements ISignRequestData{

	private List<MyOrderItem> order = new ArrayList<MyOrderItem>();

	public MyOrderInfo() {
		super();
	}

	public List<MyOrderItem> getOrder() {
		return order;
	}

	public void setOrder(List<MyOrderItem> order) {
		this.order = order;
	}	
	
}
