/*
 * Holds an id and a TimeItem list that starts as an empty ArrayList; getTimelist returns that same
 * list, so callers can change it.
 */
package com.pridatra.ibus.entity;

import java.util.ArrayList;
import java.util.List;

public class StationInfo {

	private String id;

	private List<TimeItem> timelist = new ArrayList<TimeItem>();

	public StationInfo() {
		super();
	}

	public String getId() {
		return id;
	}

	public List<TimeItem> getTimelist() {
		return timelist;
	}

}
