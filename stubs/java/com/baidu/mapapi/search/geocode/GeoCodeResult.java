// Stand-in for the Baidu search SDK's GeoCodeResult: the point found for an address (no forward geocoding is asked for).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
