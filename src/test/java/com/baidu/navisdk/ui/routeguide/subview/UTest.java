/*
 * Checks what a confirmed pick leaves in viaPoints and endPoint for each pick type. Three picks
 * run in a row over one cleared object, so each assertion also shows what earlier picks left. Type
 * 3 records nothing. Type 1 adds one via point. Type 2 sets the end point without adding a via
 * point, so the size stays 1.
 */
package com.baidu.navisdk.ui.routeguide.subview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UTest {

	@Test
	public void confirmRecordsTappedPointAsViaOrEndPoint() {
		com.baidu.navisdk.ui.routeguide.a.b guide = com.baidu.navisdk.ui.routeguide.a.b.a();
		guide.viaPoints.clear();
		guide.endPoint = null;
		UExample.pick(3, 10, 20);
		assertTrue(guide.viaPoints.isEmpty());
		assertNull(guide.endPoint);
		UExample.pick(1, 100, 200);
		assertEquals(1, guide.viaPoints.size());
		assertEquals(116301000, guide.viaPoints.get(0).getLongitudeE6());
		assertEquals(39988000, guide.viaPoints.get(0).getLatitudeE6());
		assertNull(guide.endPoint);
		UExample.pick(2, 30, 40);
		assertEquals(116300300, guide.endPoint.getLongitudeE6());
		assertEquals(39989600, guide.endPoint.getLatitudeE6());
		assertEquals(1, guide.viaPoints.size());
	}
}
