/*
 * Holds a single time string readable through its getter only.
 */
package com.pridatra.ibus.entity;

public class TimeItem {

	private String time;

	public TimeItem() {
		super();
	}

	public String getTime() {
		return time;
	}

}
