// Stand-in for the Baidu location SDK's LocationClientOption: which providers, how often, and whether to add the address.
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	int scanSpan;
	boolean withAddress;

	public void setOpenGps(boolean open) {
		openGps = open;
	}

	/** Fixes are reported in the coordinates Android gives, whatever type is asked for. */
	public void setCoorType(String type) {
	}

	/** Milliseconds between fixes; below 1000 one fix only. */
	public void setScanSpan(int span) {
		scanSpan = span;
	}

	public void setAddrType(String type) {
		withAddress = "all".equals(type);
	}
}
