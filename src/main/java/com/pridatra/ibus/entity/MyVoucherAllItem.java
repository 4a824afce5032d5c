/*
 * Has no fields or methods beyond a no-argument constructor.
 */
package com.pridatra.ibus.entity;

public class MyVoucherAllItem {

	public MyVoucherAllItem() {
		super();
	}

}
