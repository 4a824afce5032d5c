// Stands in for the navigation SDK's route plan node: records where the node came from (4 = picked on the map).
package com.baidu.navisdk.model.datastruct;

public class RoutePlanNode {

	public int from;

	public void setFrom(int from) {
		this.from = from;
	}
}
