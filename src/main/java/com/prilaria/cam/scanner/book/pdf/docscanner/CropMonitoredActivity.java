/*
 * Activity base that wires the camera and gallery buttons for adding another page. Each button
 * first saves the current page through Global as "Edited". The camera button then opens
 * AndroidCamera. The gallery button starts a system image picker, and onActivityResult turns the
 * picked item into a file path, decodes it into Global, saves it as "Original" and opens CropImage
 * for cropping. isEditMode is carried to the next screen as the "iseditmode" extra, and this
 * activity finishes once that screen is started.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.android.camera.MonitoredActivity;

import java.io.File;

public class CropMonitoredActivity extends MonitoredActivity {

	/**
	 * Request code that onActivityResult checks to recognise the gallery pick result.
	 */
	final int PHOTO_PICK_REQUEST = 1;
	
	public boolean isEditMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before the one call to the base onCreate.
		setTheme(R.style.Theme_Sherlock_Light); 
		super.onCreate(savedInstanceState);
	}
	
	
	/**
	 * Must be called after the content view is set, because it looks up ic_camera and ic_galary by
	 * id.
	 */
	public void setAddImageMethod() {
		
		findViewById(R.id.ic_camera).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Global.globalObj.savePage("Edited", null);
						Intent intent = new Intent(CropMonitoredActivity.this,
								AndroidCamera.class);
						if(isEditMode)
							intent.putExtra("iseditmode", true);
						startActivity(intent);
						finish();
					}
				});
		

		findViewById(R.id.ic_galary).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Global.globalObj.savePage("Edited", null);

						Intent photoPickerIntent = new Intent(
								Intent.ACTION_PICK);
						photoPickerIntent.setType("image/*");
						// The picker's answer comes back through onActivityResult with
						// PHOTO_PICK_REQUEST as its request code.
						startActivityForResult(photoPickerIntent,
								PHOTO_PICK_REQUEST);
					}
				});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK && requestCode == PHOTO_PICK_REQUEST) {
			Uri selectedImage = data.getData();
			// Resolves the picked content URI to a file path by reading the MediaStore DATA column
			// from the first row of the query.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving memory, and keeps
			// no alpha.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			Global.getInstance(getApplicationContext()).setBitmap(
					BitmapFactory.decodeFile(
							new File(picturePath).getAbsolutePath(),
							options));

			Global.globalObj.savePage("Original", null);
			cursor.close();
			
			Intent intent = new Intent(this, CropImage.class);
			intent.putExtra("crop", "true");
			intent.putExtra("return-data", true);
			
			if(isEditMode)
				intent.putExtra("iseditmode", true);
			
			startActivity(intent);
			finish();
		}

		// The base class still sees every result, including cancelled picks and other request
		// codes.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
