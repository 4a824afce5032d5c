/*
 * A plain bean that holds one car's number, with a getter and a setter.
 */
package com.pridatra.ibus.entity;

public class CarItem {

	private String carnumber;

	public CarItem() {
		super();
	}

	public String getCarnumber() {
		return carnumber;
	}

	public void setCarnumber(String carnumber) {
		this.carnumber = carnumber;
	}
	
}
