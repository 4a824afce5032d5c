/*
 * Holds one network request's state for NetWorkProcess.processThread: callers set msgType, cls and
 * processNetWorkData, and that callback's prepareURL and parseResponseData get it back, reading
 * msgType and the parsed messageInfo. reset clears only msgType, rawMessage and errorInfo.
 */
package com.pridatra.ibus.messages;

import android.view.View;

import com.pridatra.ibus.interfaces.ISignRequestData;
import com.pridatra.ibus.network.TransWay;
import com.pridatra.ibus.tools.NetWorkProcess;

public class MessageParameter {

	
	public int activityType = 0;
	// 消息命令
	public int msgType = 0;
	// 原始消息信息
	public String rawMessage = "";
	// 错误信息
	public String errorInfo = "";
	
	// 网络数据处理接口
	public NetWorkProcess.ProcessNetWorkData processNetWorkData = null;
	
	//结果对象
	public ISignRequestData messageInfo = null;
	
	public View view = null;
	
	//网络传送方式
	public TransWay transWay = TransWay.GET;
	
	public String  enc = null;
	
	public Class<? extends ISignRequestData> cls;
	
	public boolean isJsonType = true;

	public MessageParameter() {

	}

	public void reset() {
		msgType = 0;
		rawMessage = "";
		errorInfo = "";
	}

}
