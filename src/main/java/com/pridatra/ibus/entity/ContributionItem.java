/*
 * Holds one contribution entry (a count, a points value and a type code) and formats that entry as
 * Chinese display text.
 */
package com.pridatra.ibus.entity;

public class ContributionItem {
	
    private String num;
    
    private String points;

    private String type;
    
    public ContributionItem() {
		super();
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getPoints() {
		// Wraps points in a label: a points value of "5" gives "积分5分". A null points value prints
		// as "null".
		return "积分"+points+"分";
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getUseInfo(){
		String info = "";
		// type must be a decimal integer string; null or any other text throws
		// NumberFormatException. A code outside 1 to 6 leaves the label empty.
		int typeNum = Integer.parseInt(type);
		switch (typeNum) {
		case 1:
			info = "乘车";
			break;
		case 2:
			info = "逾期";
			break;
		case 3:
			info = "下载客户端";
			break;
		case 4:
			info = "推荐客户购票";
			break;
		case 5:
			info = "购买代金券";
			break;
		case 6:
			info = "兑换奖品";
			break;

		default:
			break;
		}
		// Appends the count, so type "1" with num "3" gives "乘车3次".
		info = info + num + "次";
		return info;
	}
}
