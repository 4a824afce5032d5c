package com.pridatra.ibus.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast that may be made and shown from any thread; it always shows on the main thread. Any
 * duration other than 0 (LENGTH_SHORT) shows long.
 */
public class MyToast {

	private final Context context;
	private final CharSequence text;
	private final int duration;

	private MyToast(Context context, CharSequence text, int duration) {
		this.context = context;
		this.text = text;
		this.duration = duration == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
	}

	public static MyToast makeText(Context ctx, CharSequence text, int duration) {
		return new MyToast(ctx, text, duration);
	}

	public static MyToast makeText(Context ctx, int resId, int duration) {
		return new MyToast(ctx, ctx.getText(resId), duration);
	}

	public void show() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, duration).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
