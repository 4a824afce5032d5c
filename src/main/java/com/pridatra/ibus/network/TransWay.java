/*
 * The two HTTP transfer methods a request can use: GET or POST.
 */
package com.pridatra.ibus.network;

/**
 *	传输方式 
 *
 */
public enum TransWay {
	GET,POST
}
