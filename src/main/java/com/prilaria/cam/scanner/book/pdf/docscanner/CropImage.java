package com.prilaria.cam.scanner.book.pdf.docscanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

/**
 * Crop screen for the page waiting in Global. The four TouchImage handles mark the page; Crop cuts
 * that quadrilateral out, the effect buttons open EffectsOnImage, Done saves the page as Edited.
 */
public class CropImage extends BaseActivityMo implements View.OnClickListener {

	/**
	 * Static, so EffectsOnImage reaches the CropImage that ran onCreate most recently.
	 */
	public static EffectCallBack effectcallback = null;

	TouchImage touchImage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			isEditMode = extras.getBoolean("iseditmode");
		}

		touchImage = (TouchImage) findViewById(R.id.crop_image);
		touchImage.setImageBitmap(Global.globalObj.getBitmap());

		effectcallback = new EffectCallBack() {
			public void onApplyEffect() {
				touchImage.setImageBitmap(Global.globalObj.getBitmap());
			}
		};

		setAddImageMethod();
		int[] buttons = { R.id.crop, R.id.bw, R.id.contrast, R.id.gray, R.id.reedit, R.id.done,
				R.id.delete_page };
		for (int i = 0; i < buttons.length; i++) {
			findViewById(buttons[i]).setOnClickListener(this);
		}
		// A page can only be deleted when it was opened from Preview's edit list.
		if (isEditMode) {
			findViewById(R.id.delete_page).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.crop:
			crop();
			break;
		case R.id.done:
			// A page of an open document reports to Preview, a new document's page to the inbox.
			if (isEditMode || Global.globalObj.addpage) {
				Global.globalObj.savePage("Edited", "documentprogress");
			} else {
				Global.globalObj.savePage("Edited", "inboxprogress");
			}
			finish();
			break;
		case R.id.delete_page:
			Global.globalObj.deletePage();
			finish();
			break;
		default:
			// The effect buttons carry their type ("bw", "contrast", "gray", "reedit") as tag.
			Intent effect = new Intent(this, EffectsOnImage.class);
			effect.putExtra("type", (String) v.getTag());
			startActivity(effect);
			break;
		}
	}

	/**
	 * Maps the handles from the view onto the bitmap and straightens the quadrilateral 1-2-3-4
	 * (top left, bottom left, bottom right, top right) into a rectangle as wide and as tall as its
	 * longer opposite sides.
	 */
	void crop() {
		float[] corners = { touchImage.point1.x, touchImage.point1.y, touchImage.point2.x,
				touchImage.point2.y, touchImage.point3.x, touchImage.point3.y,
				touchImage.point4.x, touchImage.point4.y };
		Matrix viewToBitmap = new Matrix();
		touchImage.getImageMatrix().invert(viewToBitmap);
		viewToBitmap.mapPoints(corners);

		int width = (int) Math.max(side(corners, 0, 3), side(corners, 1, 2));
		int height = (int) Math.max(side(corners, 0, 1), side(corners, 3, 2));
		float[] rectangle = { 0, 0, 0, height, width, height, width, 0 };
		Matrix straighten = new Matrix();
		straighten.setPolyToPoly(corners, 0, rectangle, 0, 4);

		Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(cropped).drawBitmap(Global.globalObj.getBitmap(), straighten,
				new Paint(Paint.FILTER_BITMAP_FLAG));
		Global.globalObj.setBitmap(cropped);
		touchImage.setImageBitmap(cropped);
	}

	private static double side(float[] corners, int from, int to) {
		return Math.hypot(corners[2 * to] - corners[2 * from],
				corners[2 * to + 1] - corners[2 * from + 1]);
	}
}
