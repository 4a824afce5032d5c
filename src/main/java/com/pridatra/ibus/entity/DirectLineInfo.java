/*
 * Wraps a list of id-and-name entries, held as bbus, as ISignRequestData. The list starts empty,
 * and setBbus stores the caller's list itself.
 */
package com.pridatra.ibus.entity;

import com.pridatra.ibus.interfaces.ISignRequestData;

import java.util.ArrayList;
import java.util.List;

public class DirectLineInfo implements ISignRequestData {

	private List<IdAndNameInfo> bbus = new ArrayList<>();

	public DirectLineInfo() {
		super();
	}

	public List<IdAndNameInfo> getBbus() {
		return bbus;
	}

	public void setBbus(List<IdAndNameInfo> bbus) {
		this.bbus = bbus;
	}
	
	
}
