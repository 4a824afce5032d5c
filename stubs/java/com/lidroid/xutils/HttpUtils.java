// Stand-in for xUtils' HttpUtils: a small HTTP client over HttpURLConnection; requests run off the main thread, callbacks on it.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpCache;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;

public class HttpUtils {
	/** GET response bodies by full URL, shared by all clients. */
	public static final HttpCache sHttpCache = new HttpCache();
	private long cacheExpiry = 60 * 1000;

	public HttpUtils configCurrentHttpCacheExpiry(long expiryMillis) {
		cacheExpiry = expiryMillis;
		return this;
	}

	public void send(HttpMethod method, String url, RequestCallBack<String> callBack) {
		send(method, url, new RequestParams(), callBack);
	}

	/**
	 * Unlike xUtils, whose send returns an HttpHandler that can cancel the request and whose
	 * requests share a thread pool, this send returns nothing and starts a new thread for each
	 * request.
	 */
	public void send(final HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		callBack.onStart();
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			try {
				final String body = execute(method, url, params);
				// onLoading is never called here, whereas xUtils reports upload and download
				// progress through it; the callback only ever gets onStart and then one of
				// onSuccess or onFailure.
				main.post(() -> callBack.onSuccess(new ResponseInfo<String>(body)));
			} catch (final Exception e) {
				main.post(() -> callBack.onFailure(new HttpException(e.toString(), e), e.getMessage()));
			}
		}).start();
	}

	private String execute(HttpMethod method, String url, RequestParams params) throws IOException {
		String query = encode(params.query);
		if (!query.isEmpty())
			url += (url.contains("?") ? "&" : "?") + query;
		if (method == HttpMethod.GET && sHttpCache.get(url) != null)
			return sHttpCache.get(url);
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(15000);
		c.setReadTimeout(30000);
		if (method == HttpMethod.POST) {
			c.setDoOutput(true);
			boolean multipart = false;
			for (Object[] p : params.body)
				multipart |= p[1] instanceof File;
			String boundary = "----xutils" + System.nanoTime();
			c.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=" + boundary
					: "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				if (multipart)
					writeMultipart(out, params, boundary);
				else
					out.write(encode(params.body).getBytes("UTF-8"));
			}
		}
		int status = c.getResponseCode();
		if (status >= 300)
			throw new IOException("HTTP " + status + " " + c.getResponseMessage());
		String type = c.getContentType();
		String charset = type != null && type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).trim() : "UTF-8";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				bytes.write(buffer, 0, n);
		}
		String body = bytes.toString(charset);
		if (method == HttpMethod.GET)
			sHttpCache.put(url, body, cacheExpiry);
		return body;
	}

	private static String encode(Iterable<Object[]> pairs) throws IOException {
		StringBuilder s = new StringBuilder();
		for (Object[] p : pairs)
			s.append(s.length() == 0 ? "" : "&").append(URLEncoder.encode((String) p[0], "UTF-8")).append('=')
					.append(URLEncoder.encode(p[1] == null ? "" : (String) p[1], "UTF-8"));
		return s.toString();
	}

	private static void writeMultipart(OutputStream out, RequestParams params, String boundary) throws IOException {
		for (Object[] p : params.body) {
			StringBuilder head = new StringBuilder("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
					.append(p[0]).append('"');
			if (p[1] instanceof File) {
				File file = (File) p[1];
				String type = URLConnection.guessContentTypeFromName(file.getName());
				head.append("; filename=\"").append(file.getName()).append("\"\r\nContent-Type: ")
						.append(type != null ? type : "application/octet-stream").append("\r\n\r\n");
				out.write(head.toString().getBytes("UTF-8"));
				Files.copy(file.toPath(), out);
			} else {
				head.append("\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").append(p[1] == null ? "" : p[1]);
				out.write(head.toString().getBytes("UTF-8"));
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
	}
}
