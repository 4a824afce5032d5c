/*
 * Wraps a list of car type items as ISignRequestData. The list starts empty, and setCtylist stores
 * the caller's own list rather than a copy.
 */
package com.pridatra.ibus.entity;

import com.pridatra.ibus.interfaces.ISignRequestData;

import java.util.ArrayList;
import java.util.List;

public class BCarTypeInfo implements ISignRequestData{

	private List<BCarTypeItem> ctylist = new ArrayList<BCarTypeItem>();

	public BCarTypeInfo() {
		super();
	}

	public List<BCarTypeItem> getCtylist() {
		return ctylist;
	}

	public void setCtylist(List<BCarTypeItem> ctylist) {
		this.ctylist = ctylist;
	}
	
}
