/*
 * Custom two-state slider drawn from three bitmaps: a woman background, a man background and a
 * sliding knob. onTouch stores the finger position in NowX and sets OnSlip and NowChoose, then
 * invalidates. onDraw picks the background by whether NowX is left of half the woman bitmap's
 * width. It writes the matching value into the static sex field, which every instance shares. The
 * knob follows the finger while sliding and snaps to Btn_On or Btn_Off on release.
 */
package com.pridatra.ibus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pridatra.ibus.R;

public class SlipButton extends View implements View.OnTouchListener {
	
	public static String sex = "男";

	private boolean enabled = true;
	public boolean NowChoose = false;
	
	private boolean OnSlip = false;
	/**
	 * NowX starts at 10000 so the first draw lands on the right half, showing the man background.
	 */
	public float DownX = 0.0f, NowX = 10000;

	private Rect Btn_On, Btn_Off;
	private Bitmap bg_woman,bg_man, slip_btn;

	public SlipButton(Context context) {
		super(context);
		init();

	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		
		bg_woman = BitmapFactory.decodeResource(getResources(),
				R.drawable.sex_woman);
		bg_man = BitmapFactory.decodeResource(getResources(),
				R.drawable.sex_man);
		slip_btn = BitmapFactory.decodeResource(getResources(), R.drawable.sex);

		// Btn_On is the knob at the left edge; Btn_Off puts it flush with the right edge of the
		// man background.
		Btn_On = new Rect(0, 0, slip_btn.getWidth(), slip_btn.getHeight());
		Btn_Off = new Rect(bg_man.getWidth() - slip_btn.getWidth(), 0,
				bg_man.getWidth(), slip_btn.getHeight());

		setOnTouchListener(this);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Matrix matrix = new Matrix();
		Paint paint = new Paint();
		float x; 
		
		if(NowX < bg_woman.getWidth()/2){
			canvas.drawBitmap(bg_woman, matrix, paint);
			sex = "女";
		}else {
			canvas.drawBitmap(bg_man, matrix, paint);
			sex = "男";
		}

		// While sliding, the knob is centred on the finger: with a knob 40 wide and NowX 100, x is
		// 80.
		if (OnSlip) {
			if (NowX >= bg_woman.getWidth())
				x = bg_woman.getWidth() - slip_btn.getWidth() / 2;
			else
				x = NowX - slip_btn.getWidth() / 2;
		} else {
			if (NowChoose)
				x = Btn_On.left;
			else
				x = Btn_Off.left;
		}

		// Clamping keeps the knob inside the background whatever the finger or snap position
		// gives.
		if (x < 0)
			x = 0;
		else if (x > bg_woman.getWidth() - slip_btn.getWidth())
			x = bg_woman.getWidth() - slip_btn.getWidth();

		canvas.drawBitmap(slip_btn, x, 0, paint);
	}

	public boolean onTouch(View v, MotionEvent event) {
		if (enabled) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				NowX = event.getX();
				break;
			case MotionEvent.ACTION_DOWN:
				// Returning false on a down outside the background refuses the gesture, so its
				// later move and up events are not delivered here.
				if (event.getX() > bg_woman.getWidth()
						|| event.getY() > bg_woman.getHeight())
					return false;
				OnSlip = true;
				DownX = event.getX();
				NowX = DownX;
				break;
			case MotionEvent.ACTION_UP:
				OnSlip = false;
				// Release in the left half sets NowChoose true (knob snaps left); the right half
				// sets it false.
				if (event.getX() >= (bg_woman.getWidth() / 2))
					NowChoose = false;
				else
					NowChoose = true;

				break;
			default:
				break;
			}
			invalidate();
			return true;
		} else
			return false;
	}
}
