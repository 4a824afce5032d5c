// Stand-in for xUtils' RequestParams: query-string and body parameters (text or File).
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
	/** Name/value pairs; body values are String or File. */
	public final List<Object[]> query = new ArrayList<Object[]>();
	public final List<Object[]> body = new ArrayList<Object[]>();

	public void addQueryStringParameter(String name, String value) {
		query.add(new Object[] { name, value });
	}

	public void addBodyParameter(String name, String value) {
		body.add(new Object[] { name, value });
	}

	public void addBodyParameter(String name, File file) {
		body.add(new Object[] { name, file });
	}
}
