// Stands in for the navigation SDK's route-guide cache status: the pick type (1 via point, 2 end point).
package com.baidu.navisdk.ui.routeguide.model;

public class RGCacheStatus {

	public static int sPickPointType;
}
