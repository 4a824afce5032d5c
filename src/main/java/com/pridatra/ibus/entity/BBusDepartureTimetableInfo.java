/*
 * Holds one station as ISignRequestData. The station starts as an empty StationInfo, so getStation
 * returns an object until setStation replaces it.
 */
package com.pridatra.ibus.entity;

import com.pridatra.ibus.interfaces.ISignRequestData;

public class BBusDepartureTimetableInfo implements ISignRequestData {

	private StationInfo station = new StationInfo();

	public BBusDepartureTimetableInfo() {
		super();
	}

	public StationInfo getStation() {
		return station;
	}

	public void setStation(StationInfo station) {
		this.station = station;
	}
	
	
}
