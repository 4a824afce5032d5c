// Stands in for the navigation SDK's jar-resource helper: inflates and serves resources through the app's own.
package com.baidu.navisdk.util.jar;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class JarUtils {

	private static Resources resources;

	public static View inflate(Activity activity, int layoutId, ViewGroup root) {
		resources = activity.getApplication().getResources();
		return LayoutInflater.from(activity).inflate(layoutId, root);
	}

	public static Resources getResources() {
		return resources;
	}
}
