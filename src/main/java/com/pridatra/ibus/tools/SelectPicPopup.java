/*
 * Lets the user pick the camera or the gallery and starts the matching activity for a result.
 * onActivityResult turns what comes back into a Bitmap: the camera thumbnail from the extras, or
 * the picked image decoded through decode. It then scales the bitmap so its longer side is at most
 * MAX_SIDE and returns it in the "data" extra before finishing. If no bitmap is obtained,
 * setResult is never called.
 */
package com.pridatra.ibus.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.pridatra.ibus.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * 选择头像：拍照或从相册选取，结果以 Bitmap extra "data" 返回；取消则 RESULT_CANCELED
 */
public class SelectPicPopup extends Activity implements View.OnClickListener {

	private static final int TAKE_PHOTO = 1;
	private static final int PICK_PHOTO = 2;
	// The picture travels in the result Intent, so it is kept small.
	private static final int MAX_SIDE = 300;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_dialog);
		findViewById(R.id.btn_take_photo).setOnClickListener(this);
		findViewById(R.id.btn_pick_photo).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo:
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
			break;
		case R.id.btn_pick_photo:
			Intent pick = new Intent(Intent.ACTION_PICK);
			pick.setType("image/*");
			startActivityForResult(pick, PICK_PHOTO);
			break;
		default:
			// Any click that is not on one of the two photo buttons closes the screen; in this
			// layout that is the cancel button.
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap bitmap = null;
		// A cancelled or empty reply leaves bitmap null, so the screen finishes with no result
		// set.
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == TAKE_PHOTO && data.getExtras() != null) {
				// Without an output file the camera returns its thumbnail as "data".
				bitmap = data.getExtras().getParcelable("data");
			} else if (requestCode == PICK_PHOTO && data.getData() != null) {
				try {
					bitmap = decode(data.getData());
				} catch (IOException e) {
					// A read failure is only logged, and the screen then finishes as if nothing
					// had been picked.
					e.printStackTrace();
				}
			}
		}
		if (bitmap != null) {
			// The scale is capped at 1 so that small images are never enlarged. For example, a
			// 640x480 photo gives 300/640 = 0.46875 and becomes 300x225, while a 64x48 one keeps
			// scale 1 and stays 64 wide.
			float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
			// Math.max(1, ...) keeps each side at least one pixel when a very thin image would
			// otherwise round down to zero.
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
					Math.max(1, (int) (bitmap.getHeight() * scale)), true);
			setResult(RESULT_OK, new Intent().putExtra("data", bitmap));
		}
		finish();
	}

	private Bitmap decode(Uri uri) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the dimensions and allocates no pixels. It consumes the
		// stream, so a second stream is opened for the real decode.
		options.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		// The ratio comes from the bounds pass and is rounded down by the decoder to a power of
		// two. For example, a 1000x750 image gives 3, which becomes 2, so the image decodes 500
		// wide and onActivityResult then scales it to 300.
		options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / MAX_SIDE);
		options.inJustDecodeBounds = false;
		in = getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		return bitmap;
	}
}
