// Stands in for the navigation SDK's map observer interface: map events with their argument.
package com.baidu.navisdk.comapi.mapcontrol;

public interface BNMapObserver {

	int EVENT_SINGLE_TAP = 1;

	void update(int event, Object arg);
}
