/*
 * Serializable holder for an int distance, a start point and a target point, and a time string.
 * Each point is stored as lat and lng doubles plus a name string. Every field has both a getter
 * and a setter. Fields left unset keep Java defaults: 0 for distance, 0.0 for the coordinates and
 * null for the strings. The fixed serialVersionUID keeps the stream class id constant.
 */
package com.pridatra.ibus.entity;

import java.io.Serializable;

public class OrderSpecialCarBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int distance;

	private double startLat;

	private double startLng;

	private String startName;

	private double targetLat;

	private double targetLng;

	private String targetName;

	private String time;

	public OrderSpecialCarBean() {
		super();
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public double getStartLat() {
		return startLat;
	}

	public void setStartLat(double startLat) {
		this.startLat = startLat;
	}

	public double getStartLng() {
		return startLng;
	}

	public void setStartLng(double startLng) {
		this.startLng = startLng;
	}

	public String getStartName() {
		return startName;
	}

	public void setStartName(String startName) {
		this.startName = startName;
	}

	public double getTargetLat() {
		return targetLat;
	}

	public void setTargetLat(double targetLat) {
		this.targetLat = targetLat;
	}

	public double getTargetLng() {
		return targetLng;
	}

	public void setTargetLng(double targetLng) {
		this.targetLng = targetLng;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

}
