/*
 * Implements ISignRequestData and holds one read-only string, reserve.
 */
package com.pridatra.ibus.entity;

import com.pridatra.ibus.interfaces.ISignRequestData;

public class ReserveInfo implements ISignRequestData {

	private String reserve;

	public ReserveInfo() {
		super();
	}

	public String getReserve() {
		return reserve;
	}

}
