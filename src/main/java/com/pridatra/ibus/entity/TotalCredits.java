/*
 * Wraps a list of credit entries, held as points, as ISignRequestData. The list starts empty, and
 * setPoints stores the given list.
 */
package com.pridatra.ibus.entity;

import com.pridatra.ibus.interfaces.ISignRequestData;

import java.util.ArrayList;
import java.util.List;

public class TotalCredits implements ISignRequestData{

	private List<Credits> points = new ArrayList<Credits>();

	public TotalCredits() {
		super();
	}

	public List<Credits> getPoints() {
		return points;
	}

	public void setPoints(List<Credits> points) {
		this.points = points;
	}
	
}
