/*
 * Sends one blocking HTTP request with HttpURLConnection and returns the reply body as text.
 * getDataFromNetwork encodes the params map as a form string, then appends it to the URL for GET
 * or writes it as the body for POST. It waits up to 15 seconds each to connect and to read, and
 * reads the reply in 4 KB chunks. Non-2xx replies and exceptions both come back as "", so callers
 * cannot tell an empty reply from a failure.
 */
package com.pridatra.ibus.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 同步的网络请求，只能在后台线程调用
 */
public class NetWork {

	public NetWork() {
	}

	/**
	 * GET sends the params as query string, POST as form body, both in charset enc (UTF-8 when
	 * null). Returns the trimmed reply body, or "" on any failure.
	 */
	public static String getDataFromNetwork(TransWay way, String url, Map<String, String> params, String enc) {
		String charset = enc == null ? "UTF-8" : enc;
		HttpURLConnection conn = null;
		try {
			StringBuilder query = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					if (query.length() > 0)
						query.append('&');
					// A null value is sent as an empty string, so the key still appears as "key=".
					query.append(URLEncoder.encode(e.getKey(), charset)).append('=')
							.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), charset));
				}
			}
			boolean post = way == TransWay.POST;
			String target = url;
			// A URL that already has a query gets the params after "&": "x?a=1" with b=2 becomes
			// "x?a=1&b=2".
			if (!post && query.length() > 0)
				target = url + (url.contains("?") ? "&" : "?") + query;
			conn = (HttpURLConnection) new URL(target).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (post) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
				OutputStream out = conn.getOutputStream();
				out.write(query.toString().getBytes(charset));
				out.close();
			}
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300)
				return "";
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1)
				buf.write(b, 0, n);
			in.close();
			return new String(buf.toByteArray(), charset).trim();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
