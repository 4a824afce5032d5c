/*
 * Holds one string, num, readable only; the class never assigns it.
 */
package com.pridatra.ibus.entity;

public class Credits {

	private String num;

	public Credits() {
		super();
	}

	public String getNum() {
		return num;
	}

}
