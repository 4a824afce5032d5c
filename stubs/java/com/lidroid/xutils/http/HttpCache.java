// Stand-in for xUtils' HttpCache: GET response bodies by URL until they expire.
package com.lidroid.xutils.http;

import java.util.HashMap;
import java.util.Map;

/**
 * No size bound or LRU eviction here, unlike xUtils' HttpCache.
 */
public class HttpCache {
	private final Map<String, String> bodies = new HashMap<String, String>();
	private final Map<String, Long> expiries = new HashMap<String, Long>();

	public synchronized String get(String url) {
		Long expiry = expiries.get(url);
		return expiry != null && expiry > System.currentTimeMillis() ? bodies.get(url) : null;
	}

	public synchronized void put(String url, String body, long expiryMillis) {
		bodies.put(url, body);
		expiries.put(url, System.currentTimeMillis() + expiryMillis);
	}

	public synchronized void clear() {
		bodies.clear();
		expiries.clear();
	}
}
