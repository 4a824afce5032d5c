// Stand-in for the Baidu search SDK's DrivingRouteResult: the planned driving routes, or an error.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class DrivingRouteResult extends SearchResult {
	final List<DrivingRouteLine> routes = new ArrayList<DrivingRouteLine>();

	public List<DrivingRouteLine> getRouteLines() {
		return routes;
	}

	/** Addresses to choose from when an end was ambiguous; this planner never suggests any. */
	public SuggestAddrInfo getSuggestAddrInfo() {
		return null;
	}
}
