/*
 * Wraps a list of cars as ISignRequestData, and can flatten that list into an array of car
 * numbers.
 */
package com.pridatra.ibus.entity;

import com.pridatra.ibus.interfaces.ISignRequestData;

import java.util.ArrayList;
import java.util.List;

public class CarListInfo implements ISignRequestData{

	private List<CarItem> carlist = new ArrayList<>();

	public CarListInfo() {
		super();
	}

	public List<CarItem> getCarlist() {
		return carlist;
	}

	public void setCarlist(List<CarItem> carlist) {
		this.carlist = carlist;
	}
	
	/**
	 * Builds an array the same length as carlist, in list order. An empty list gives an empty
	 * array, and a car whose number is null yields a null entry.
	 */
	public String[] getCarListStr(){
		String datas[] = new String[carlist.size()];
		for (int i = 0; i < datas.length; i++) {
			datas[i] = carlist.get(i).getCarnumber();
		}
		return datas;
	}
	
	
	
}
