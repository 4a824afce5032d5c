/*
 * Wraps the full list of voucher items as ISignRequestData. The list starts empty, and setVoucher
 * stores the caller's list reference in its place.
 */
package com.pridatra.ibus.entity;

import com.pridatra.ibus.interfaces.ISignRequestData;

import java.util.ArrayList;
import java.util.List;

public class MyVoucherAllInfo implements ISignRequestData{

	private List<MyVoucherAllItem> voucher = new ArrayList<MyVoucherAllItem>();

	public MyVoucherAllInfo() {
		super();
	}

	public List<MyVoucherAllItem> getVoucher() {
		return voucher;
	}

	public void setVoucher(List<MyVoucherAllItem> voucher) {
		this.voucher = voucher;
	}
	
}
