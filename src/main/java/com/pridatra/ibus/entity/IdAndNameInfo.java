/*
 * Holds id, name, price and lineimg as read-only strings, plus a transient selected flag that
 * starts false. Only that flag can change, through setSelected.
 */
package com.pridatra.ibus.entity;

public class IdAndNameInfo {

	private String id;

	private String name;

	private String price;

	private String lineimg;

	private transient boolean selected;

	public IdAndNameInfo() {
		super();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPrice() {
		return price;
	}

	public String getLineimg() {
		return lineimg;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
