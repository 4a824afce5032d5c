/*
 * Holds an id and a city name, readable through getters only.
 */
package com.pridatra.ibus.entity;

public class CityItem {

	private String id;

	private String city;

	public CityItem() {
		super();
	}

	public String getId() {
		return id;
	}

	public String getCity() {
		return city;
	}

}
