// Stand-in for xUtils' HttpRequest: holds the request method enum.
package com.lidroid.xutils.http.client;

public class HttpRequest {
	public enum HttpMethod {
		GET, POST
	}
}
