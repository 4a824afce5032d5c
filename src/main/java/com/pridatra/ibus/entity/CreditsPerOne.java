/*
 * Wraps a list of per-item credit entries, held under the name voucher, as ISignRequestData. The
 * list starts empty, and the setter stores the given list reference.
 */
package com.pridatra.ibus.entity;

import com.pridatra.ibus.interfaces.ISignRequestData;

import java.util.ArrayList;
import java.util.List;

public class CreditsPerOne implements ISignRequestData {

	private List<CreditsPerOneItem> voucher = new ArrayList<CreditsPerOneItem>();

	public CreditsPerOne() {
		super();
	}

	public List<CreditsPerOneItem> getVoucher() {
		return voucher;
	}

	public void setVoucher(List<CreditsPerOneItem> voucher) {
		this.voucher = voucher;
	}
	
	
}
