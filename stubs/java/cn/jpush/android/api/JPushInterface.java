// Stand-in for JPush's JPushInterface: no push service here, so binding an alias does nothing.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
	}
}
