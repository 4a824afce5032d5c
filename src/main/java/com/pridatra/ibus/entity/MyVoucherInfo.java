/*
 * Wraps a list of voucher items as ISignRequestData. The list begins empty, and setVoucher
 * replaces it with the list passed in, not a copy.
 */
package com.pridatra.ibus.entity;

import com.pridatra.ibus.interfaces.ISignRequestData;

import java.util.ArrayList;
import java.util.List;

public class MyVoucherInfo implements ISignRequestData {

	private List<MyVoucherItem> voucher = new ArrayList<MyVoucherItem>();

	public MyVoucherInfo() {
		super();
	}

	public List<MyVoucherItem> getVoucher() {
		return voucher;
	}

	public void setVoucher(List<MyVoucherItem> voucher) {
		this.voucher = voucher;
	}
	
	
}
