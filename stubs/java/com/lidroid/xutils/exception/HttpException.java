// Stand-in for xUtils' HttpException: a failed request (I/O error or HTTP status of 300 and up).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
