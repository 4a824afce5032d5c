/*
 * Wraps a list of city items as ISignRequestData. The list starts empty, and setCtylist stores the
 * caller's own list in its place.
 */
package com.pridatra.ibus.entity;

import com.pridatra.ibus.interfaces.ISignRequestData;

import java.util.ArrayList;
import java.util.List;

public class CityArrayInfos implements ISignRequestData {

	private List<CityItem> ctylist = new ArrayList<CityItem>();

	public CityArrayInfos() {
		super();
	}

	public List<CityItem> getCtylist() {
		return ctylist;
	}

	public void setCtylist(List<CityItem> ctylist) {
		this.ctylist = ctylist;
	}
	
}
