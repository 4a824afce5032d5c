/*
 * Serializable holder for seven strings: type, lid, lineName, sid, siName, date and time, each
 * with a setter. Every field except type also has a getter, so type can be written but not read
 * back through this class. The fixed serialVersionUID keeps the stream class id constant instead
 * of computed from the class shape.
 */
package com.pridatra.ibus.entity;

import java.io.Serializable;

public class OrderBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;

	private String lid;

	private String lineName;

	private String sid;

	private String siName;

	private String date;

	private String time;

	public OrderBean() {
		super();
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLid() {
		return lid;
	}

	public void setLid(String lid) {
		this.lid = lid;
	}

	public String getLineName() {
		return lineName;
	}

	public void setLineName(String lineName) {
		this.lineName = lineName;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getSiName() {
		return siName;
	}

	public void setSiName(String siName) {
		this.siName = siName;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

}
