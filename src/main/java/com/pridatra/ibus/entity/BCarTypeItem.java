/*
 * Holds id, type, start and end as strings exposed through getters only; no code in the class
 * assigns them.
 */
package com.pridatra.ibus.entity;

public class BCarTypeItem {

	private String id;

	private String type;

	private String start;

	private String end;

	public BCarTypeItem() {
		super();
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getStart() {
		return start;
	}

	public String getEnd() {
		return end;
	}

}
