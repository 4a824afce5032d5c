/*
 * Gives subclasses the OrderBean passed in the launch intent's "sbus" extra.
 */
package com.pridatra.ibus;

import com.pridatra.ibus.entity.OrderBean;

public class SBusBaseFragment extends BaseActivity{
	
	//取出包去的单例订单数据
	protected OrderBean getSbusOrder() {
		OrderBean ssbusOrderBean = (OrderBean) getIntent().getExtras().getSerializable("sbus");
		return ssbusOrderBean;
	}
	
}
