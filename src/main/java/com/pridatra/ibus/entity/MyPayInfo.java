/*
 * Wraps a list of payment items, held under the name recharge, as ISignRequestData. The list
 * begins empty, and setRecharge stores the given list.
 */
package com.pridatra.ibus.entity;

import com.pridatra.ibus.interfaces.ISignRequestData;

import java.util.ArrayList;
import java.util.List;

public class MyPayInfo implements ISignRequestData {

	private List<MyPayItem> recharge = new ArrayList<MyPayItem>();

	public MyPayInfo() {
		super();
	}

	public List<MyPayItem> getRecharge() {
		return recharge;
	}

	public void setRecharge(List<MyPayItem> payItems) {
		this.recharge = payItems;
	}  
	
	
}
