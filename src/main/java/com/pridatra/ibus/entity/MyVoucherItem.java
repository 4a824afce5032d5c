/*
 * Holds num, price and date as read-only strings, plus a transient showNum counter that starts at
 * 0. The label getters wrap the strings: price "5" gives "5元", num "5" gives "(共5张)", and a null
 * field prints as "null".
 */
package com.pridatra.ibus.entity;

public class MyVoucherItem {

	private String num;

	private String price;

	private String date;

	private transient int showNum;

	public MyVoucherItem() {
		super();
	}

	public String getNum() {
		return num;
	}

	public String getPrice() {
		return price;
	}

	public String getDate() {
		return date;
	}

	public int getShowNum() {
		return showNum;
	}

	public void setShowNum(int showNum) {
		this.showNum = showNum;
	}

	public String getPriceLabel() {
		return price + "元";
	}

	public String getNumLabel() {
		return "(共" + num + "张)";
	}

}
