package com.pridatra.ibus.interfaces;

import android.view.View;

public interface Execute{
	/*例如：new Execute(){public void callBack(View v){//这里就是点击后执行的代码}}*/
	void callBack(View v);
}
