/*
 * Wraps the list of balance items as ISignRequestData. The list begins empty, and setBalance
 * replaces it with the list passed in.
 */
package com.pridatra.ibus.entity;

import com.pridatra.ibus.interfaces.ISignRequestData;

import java.util.ArrayList;
import java.util.List;

public class MyBalanceInfo implements ISignRequestData {

	private List<MyBalanceItem> balance = new ArrayList<MyBalanceItem>();

	public MyBalanceInfo() {
		super();
	}

	public List<MyBalanceItem> getBalance() {
		return balance;
	}

	public void setBalance(List<MyBalanceItem> balance) {
		this.balance = balance;
	}
	
	
}
