/*
 * Adapts one city entry to ContactItemInterface. The list's index and search go through
 * getItemForIndex, which returns fullName, while each row shows getDisplayInfo, which returns
 * nickName. All three fields are set once in the constructor and never change.
 */
package com.pridatra.ibus.temp;

import com.pridatra.ibus.view.ContactItemInterface;

/**
 * 城市列表的一行：中文名、拼音（索引和搜索用）、城市id
 */
public class CityItemInfo implements ContactItemInterface {

	private String nickName;
	private String fullName;
	private String id;

	public CityItemInfo(String nickName, String fullName, String id) {
		super();
		this.nickName = nickName;
		this.fullName = fullName;
		this.id = id;
	}

	@Override
	public String getItemForIndex() {
		return fullName;
	}

	@Override
	public String getDisplayInfo() {
		return nickName;
	}

	@Override
	public String getItemId() {
		return id;
	}

	public String getNickName() {
		return nickName;
	}

	public String getFullName() {
		return fullName;
	}
}
