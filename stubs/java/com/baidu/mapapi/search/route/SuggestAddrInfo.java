// Stand-in for the Baidu search SDK's SuggestAddrInfo: addresses suggested for an ambiguous route end.
package com.baidu.mapapi.search.route;

public class SuggestAddrInfo {
}
