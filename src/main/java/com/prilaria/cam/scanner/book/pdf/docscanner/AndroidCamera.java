/*
 * Runs a full-screen camera preview for capturing one document page, then hands the JPEG on to
 * cropping. The surface callbacks drive the camera's life: surfaceCreated opens it, surfaceChanged
 * configures it once and starts the preview, and surfaceDestroyed stops and releases it. A
 * two-finger pinch on the preview steps the zoom, and lifting a finger starts autofocus. The
 * capture button sets a flag so that the shared FocusContinuously callback takes the picture when
 * focus ends. The JPEG callback decodes and rotates the image, stores it through Global, releases
 * the camera and starts CropImage.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AndroidCamera extends Activity implements SurfaceHolder.Callback {

	Camera camera;
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;

	/**
	 * Set true only after camera.startPreview succeeds, and false whenever the camera is released;
	 * touch-up autofocus is only requested while it is true.
	 */
	boolean previewing = false;
	/**
	 * Guards the one-time size setup in initPreview; startPreview does nothing until it is true.
	 */
	private boolean cameraConfigured = false;

	/**
	 * Kept in a field so that a failed save can put the same listener back on the capture button.
	 */
	private View.OnClickListener takepic = null;

	// Indicates the state of auto-focus.
	private static final int FOCUS_NOT_STARTED = 0;
	private static final int FOCUSING = 1;

	private static final int FOCUSING_SNAP_ON_FINISH = 2;

	private static final int FOCUS_SUCCESS = 3;

	private static final int FOCUS_FAIL = 4;

	/**
	 * Holds one of the FOCUS_ constants; updateFocusIndicator reads it to pick the focus rectangle
	 * image.
	 */
	private int mFocusState = FOCUS_NOT_STARTED;

	private ImageView mFocusRectangle;

	PointF start = new PointF();

	final int NONE = 0;

	final int DRAG = 1;

	final int ZOOM = 2;

	/**
	 * DRAG after one finger goes down, ZOOM once a second finger lands more than 10 px away, and
	 * NONE again when any finger lifts; only ZOOM lets ACTION_MOVE change the zoom.
	 */
	int mode = NONE;

	/**
	 * Captured once at ACTION_POINTER_DOWN, and every later move compares against this fixed
	 * value, so the zoom direction depends on whether the fingers are now farther apart or closer
	 * than when the pinch began.
	 */
	float oldDist = 0;

	/**
	 * Straight-line distance between pointers 0 and 1, so it is only called while at least two
	 * pointers are down; fingers at (0,0) and (30,40) give 50.
	 */
	private float spacing(MotionEvent event) {

		float x = event.getX(0) - event.getX(1);

		float y = event.getY(0) - event.getY(1);

		return FloatMath.sqrt(x * x + y * y);

	}

	/**
	 * Throttles zooming: each pinch move adds one, and a zoom step happens only once the count
	 * exceeds 5. Starting from 2, the fourth move reaches 6 and zooms; the step-zoom path then
	 * resets it to 0, so six more moves are needed for the next step.
	 */
	int loopcount = 2;

	Camera.Size previewSize = null;

	Camera.Size pictureSize = null;

	Camera.PictureCallback myPictureCallback_RAW = null;

	Camera.PictureCallback myPictureCallback_JPG = null;

	Camera.ShutterCallback myShutterCallback = null;

	/**
	 * One callback serves both touch-triggered focus and capture; its takePicAfterFocus flag
	 * decides whether a focus result also fires the shutter.
	 */
	FocusContinuously myAutoFocusCallback = new FocusContinuously();

	/**
	 * Static, so it keeps counting across instances of this activity for the life of the process.
	 */
	public static int snapcount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);


		setContentView(R.layout.cameraview);

		mFocusRectangle = (ImageView) findViewById(R.id.focus_rectangle);

		// The state is still FOCUS_NOT_STARTED here, which falls to the default branch and shows
		// the focusing image.
		updateFocusIndicator();



		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			snapcount += 1;

		}

		surfaceView = (SurfaceView) findViewById(R.id.camerapreview);
		Thread touchSetup = new Thread( new Runnable() {
			public void run() {
				surfaceView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
							// Masking strips the pointer-index bits, so a second finger's down and
							// up events match ACTION_POINTER_DOWN and ACTION_POINTER_UP.
							switch (event.getAction() & MotionEvent.ACTION_MASK) {

							case MotionEvent.ACTION_DOWN:

								start.set(event.getX(), event.getY());

								mode = DRAG;

								break;

							case MotionEvent.ACTION_POINTER_DOWN:

								oldDist = spacing(event);

								// A spacing of 10 px or less is too small to measure a pinch, so
								// mode stays DRAG and moves are ignored.
								if (oldDist > 10f) {

									mode = ZOOM;

								}

								break;

							case MotionEvent.ACTION_UP:

							case MotionEvent.ACTION_POINTER_UP:

								// Lifting any finger starts autofocus, once the preview runs, and
								// ends the gesture.
								if (previewing)
									setCameraFocus(myAutoFocusCallback);

								mode = NONE;

								break;

							case MotionEvent.ACTION_MOVE:

								if (mode == ZOOM) {

									float newDist = spacing(event);

									if (newDist > 10f) {

										loopcount++;

										float scale = newDist / oldDist;

										Log.e("", "scale is" + scale);

										Log.e("",
												"oldDist* is"
														+ (newDist - oldDist)
														+ "cou" + loopcount);

										// Parameters are read again on each move so that getZoom
										// reflects the current level.
										Camera.Parameters p = camera
												.getParameters();
										float distdiff = (newDist - oldDist);
										// The sign picks the direction: oldDist 100 and newDist
										// 140 give +40, one step in.
										if (loopcount > 5) {
											if (distdiff > 0) {

												// zoom in

												if (p.getZoom() < p
														.getMaxZoom()) {

													// Smooth-zoom failures are swallowed, and this path
													// does not reset loopcount, so each further move
													// tries another step.
													if (p.isSmoothZoomSupported()) {

														try {

															camera.startSmoothZoom(p
																	.getZoom() + 1);

														} catch (Exception e) {

														}

													} else if (p
															.isZoomSupported()) {

														p.setZoom(p.getZoom() + 1);

														// setCameraParameters prints, rather than throws, if
														// the camera rejects the new zoom.
														setCameraParameters(p);

														loopcount = 0;

													}

												}

											} else {

												// zoom out

												if (p.getZoom() > 0) {

													if (p.isSmoothZoomSupported()) {

														try {

															camera.startSmoothZoom(p
																	.getZoom() - 1);

														} catch (Exception e) {

														}

													} else if (p
															.isZoomSupported()) {

														p.setZoom(p.getZoom() - 1);

														setCameraParameters(p);

														loopcount = 0;

													}

												}

											}
										}
									}

								}

								break;

							}

							// Returning true keeps the gesture's later moves and pointer events
							// coming to this listener.
							return true; // indicate event was handled

						}

					});
			}
			});touchSetup.start();
							

		surfaceHolder = surfaceView.getHolder();

		surfaceHolder.addCallback(this);

		// Up to this API level a camera preview surface must be set to push buffers; later levels
		// handle it themselves.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)

			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		ImageView capture = (ImageView) findViewById(R.id.capture);
		// 160 out of 255 leaves the button partly see-through over the preview.
		capture.setAlpha(160);
		// takePicture is given the shutter, raw and JPEG callbacks; of the three, only the JPEG
		// one does any work.
		myShutterCallback = new Camera.ShutterCallback() {

			@Override
			public void onShutter() {

			}

		};

		myPictureCallback_RAW = new Camera.PictureCallback() {

			@Override
			public void onPictureTaken(byte[] data, Camera cam) {

			}

		};
		myPictureCallback_JPG = new Camera.PictureCallback() {

			@Override
			public void onPictureTaken(byte[] data, Camera cam) {
				try {

					BitmapFactory.Options options = new BitmapFactory.Options();

					options.inSampleSize = 1;

					// Decoded at full size; RGB_565 uses 2 bytes per pixel instead of 4, halving
					// the bitmap's memory.
					options.inPreferredConfig = Bitmap.Config.RGB_565;

					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
							data.length, options);

					Matrix matrix = new Matrix();
					matrix.postRotate(90);

					// A wider-than-tall image is turned 90 degrees to portrait, so 1280x960
					// becomes 960x1280; portrait images are kept as they are.
					if (bitmap.getWidth() > bitmap.getHeight()) {

						bitmap = Bitmap.createBitmap(bitmap, 0, 0,
								bitmap.getWidth(), bitmap.getHeight(), matrix,
								true);

					}

					Global.getInstance(getApplicationContext()).setBitmap(
							bitmap);
					
					Global.globalObj.savePage("Original", null);
					
					// The camera is released before leaving, and nulling the field keeps
					// surfaceDestroyed from releasing it a second time.
					camera.stopPreview();
					camera.release();
					camera = null;
					previewing = false;
					Intent cropintent = new Intent(AndroidCamera.this,
							CropImage.class);

					cropintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					cropintent.putExtra("crop", "true");
					cropintent.putExtra("return-data", true);
					// The edit-mode flag is passed on to the crop screen only when this activity
					// was started with it set to true.
					Bundle extras = getIntent().getExtras();
					if(extras != null){
						if (extras.getBoolean("iseditmode")) {
							cropintent.putExtra("iseditmode", true);
						}
					}

					startActivity(cropintent);
					finish();

				} catch (Exception e) {

					e.printStackTrace();

					// The shot is lost: the user is told, and the preview and the capture button
					// come back for another try.
					Toast.makeText(getApplicationContext(),
							"The picture could not be saved. Please try again.",
							Toast.LENGTH_SHORT).show();
					// A retry is possible only if the failure came before the camera was released
					// above.
					if (camera != null) {
						startPreview();
						findViewById(R.id.capture).setOnClickListener(takepic);
					}

				}

			}

		};
		takepic = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Pinch zoom and tap focus are switched off once a capture begins.
				if (surfaceView != null) {
					surfaceView.setOnTouchListener(null);
				}
				Camera.Parameters p = camera.getParameters();

				// Flash is set to auto only where supported; the 500 ms pause runs on the UI
				// thread whenever any flash mode is listed, even without auto.
				if (p.getSupportedFlashModes() != null
						&& p.getSupportedFlashModes().size() > 0) {
					if (p.getSupportedFlashModes().contains(
							Camera.Parameters.FLASH_MODE_AUTO)) {
						p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
						setCameraParameters(p);
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Stops a second capture while focus, shutter and the JPEG are pending. Only a shot
				// that could not be saved puts the listener back.
				findViewById(R.id.capture).setOnClickListener(null);
				// the picture is taken once auto-focus has finished
				myAutoFocusCallback.takePicAfterFocus = true;
				setCameraFocus(myAutoFocusCallback);

			}

		};

		findViewById(R.id.capture).setOnClickListener(takepic);
	}

	/**
	 * The focusing states and FOCUS_NOT_STARTED share the focusing image, while success and
	 * failure each have their own; it does nothing if the layout has no focus rectangle.
	 */
	private void updateFocusIndicator() {

		if (mFocusRectangle == null)

			return;

		if (mFocusState == FOCUSING || mFocusState == FOCUSING_SNAP_ON_FINISH) {

			mFocusRectangle.setImageResource(R.drawable.focus_focusing);

		} else if (mFocusState == FOCUS_SUCCESS) {

			mFocusRectangle.setImageResource(R.drawable.focus_focused);

		} else if (mFocusState == FOCUS_FAIL) {

			mFocusRectangle.setImageResource(R.drawable.focus_focus_failed);

		} else {

			mFocusRectangle.setImageResource(R.drawable.focus_focusing);

		}

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Runs on every surface change: the sizes are set only the first time, but the preview
		// display is bound again and the flash is turned off each time.
		initPreview(width, height);
		startPreview();

	}

	private void startPreview() {
		try{
			
		// Quietly does nothing if the camera is missing or not configured, for example after
		// initPreview released it because setPreviewDisplay failed.
		if (cameraConfigured && camera != null) {

			camera.startPreview();

			previewing = true;

		}
		}catch(RuntimeException e){
			
			Toast.makeText(getApplicationContext(),
					"NumReceipt app cannot access your camera hardware. Please check, if your device camera is working or restart your device.." , Toast.LENGTH_SHORT).show();
			finish();

	    e.printStackTrace();

		}catch (Exception e) {

			e.printStackTrace();

		}

	}

	private void initPreview(int width, int height) {

		// Needs the camera opened by surfaceCreated and a live surface.
		if (camera != null && surfaceHolder.getSurface() != null) {

			try {

				camera.setPreviewDisplay(surfaceHolder);

			} catch (Throwable t) {

				Log.e("PreviewDemo-surfaceCallback",
						"Exception in setPreviewDisplay()", t);

				Toast.makeText(AndroidCamera.this, t.getMessage(),
						Toast.LENGTH_LONG).show();

				// Releasing and nulling the camera here makes startPreview skip.
				camera.release();

				camera = null;

				return;

			}
			Camera.Parameters p = camera.getParameters();
			// The flash stays off during the preview; takepic switches it to auto for the shot.
			if (p.getSupportedFlashModes() != null
					&& p.getSupportedFlashModes().size() > 0) {
				if (p.getSupportedFlashModes().contains(
						Camera.Parameters.FLASH_MODE_OFF)) {
					p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					setCameraParameters(p);
				}
			}
			if (!cameraConfigured && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

				Camera.Parameters parameters = camera.getParameters();

				previewSize = getBestPreviewSize(width, height, parameters);

				pictureSize = getSmallestPictureSize(parameters);

				// With no preview size nothing is set, yet the camera is still marked configured,
				// so the defaults stay.
				if (previewSize != null) {

					parameters.setPreviewSize(previewSize.width,
							previewSize.height);

					if (pictureSize != null) {
						parameters.setPictureSize(pictureSize.width,
								pictureSize.height);

					}

					setCameraParameters(parameters);

				}

				cameraConfigured = true;

			}

		}

	}

	/**
	 * Returns the supported preview size with the largest pixel area, and the earliest listed wins
	 * a tie; 1920x1080 (2,073,600 pixels) beats 1280x720. The list must not be empty.
	 */
	private Camera.Size getBestPreviewSize(int width, int height,
			Camera.Parameters parameters) {

		Camera.Size result = null;

		List<Camera.Size> psl = parameters.getSupportedPreviewSizes();

		result = psl.get(0);

		for (int i = 1; i < psl.size(); i++) {

			if ((psl.get(i).width * psl.get(i).height) > (result.width * result.height)) {

				result = psl.get(i);

			}

		}

		return result;

	}

	/**
	 * Sorts preview and picture sizes widest first and returns the first preview size within the
	 * 1280 limit that is also a supported picture size, or null if there is none.
	 */
	private Camera.Size getBestPreviewandPictureSize(int width, int height,
			Camera.Parameters parameters) {

		Camera.Size result = null;

		// start get best preview

		List<Camera.Size> psl = parameters.getSupportedPreviewSizes();

		ArrayList<PictureSize> previewSizes = new ArrayList<PictureSize>();

		for (int i = 0; i < psl.size(); i++) {

			PictureSize item = new PictureSize();

			item.cs = psl.get(i);

			previewSizes.add(item);

		}

		Collections.sort(previewSizes);

		// end get best preview

		// start get best picture

		List<Camera.Size> psl2 = parameters.getSupportedPictureSizes();

		ArrayList<PictureSize> pictureSizes = new ArrayList<PictureSize>();

		for (int i = 0; i < psl2.size(); i++) {

			PictureSize item = new PictureSize();

			item.cs = psl2.get(i);

			pictureSizes.add(item);

		}

		Collections.sort(pictureSizes);

		// end get best picture
		boolean isnotfound = true;
		for (int i = 0; i < previewSizes.size(); i++) {

			result = previewSizes.get(i).cs;

			// A size is skipped only when both sides exceed 1280, so 1920x1080 still passes.
			if ((result.width > 1280 && result.height > 1280)) {

				continue;

			}

			for (int j = 0; j < pictureSizes.size(); j++) {

				Camera.Size pic = pictureSizes.get(j).cs;

				if (pic.height == result.height) {

					if (pic.width == result.width) {

						isnotfound = false;

						break;

					}

				}

			}

			// A match ends the search too, so result stays the matching preview size.
			if (!isnotfound)
				break;

		}
		// A match is saved under "ImgRes" in the "Settings" preferences, for example as
		// "H:W:720*1280"; without a match nothing is stored.
		if(!isnotfound){
			SharedPreferences mSettings = getSharedPreferences(
					"Settings", MODE_PRIVATE);
			SharedPreferences.Editor editor = mSettings.edit();
			editor.putString("ImgRes", "H:W:" + result.height + "*"
					+ result.width);
			editor.commit();
		}else{
			result = null;
		}

		return result;

	}

	/**
	 * Walks the picture sizes widest first and returns the first whose longer side is at most
	 * 1280, the widest one within that bound. From 2592x1944, 1600x1200, 1280x960 and 640x480 it
	 * returns 1280x960; if none fits, the loop ends on the narrowest size and returns that.
	 */
	private Camera.Size getSmallestPictureSize(Camera.Parameters parameters) {

		Camera.Size result = null;

		List<Camera.Size> sizes = parameters.getSupportedPictureSizes();

		ArrayList<PictureSize> pictureSizes = new ArrayList<PictureSize>();

		for (int i = 0; i < sizes.size(); i++) {

			PictureSize item = new PictureSize();

			item.cs = sizes.get(i);

			pictureSizes.add(item);

		}

		Collections.sort(pictureSizes);

		for (int i = 0; i < pictureSizes.size(); i++) {

			result = pictureSizes.get(i).cs;
			if(result.height < result.width) {
				if (result.width > 1280)
					continue;
			}
			else {
				if (result.height > 1280)
					continue;
			}
			break;

		}
		// Overwrites "ImgRes" with the chosen size on every call.
		SharedPreferences mSettings = getSharedPreferences(
				"Settings", MODE_PRIVATE);
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putString("ImgRes", "H:W:" + result.height + "*"
				+ result.width);
		editor.commit();

		return result;

	}

	class PictureSize implements Comparable<PictureSize> {

		Camera.Size cs = null;

		@Override
		public int compareTo(PictureSize another) {

			// Sorts by width, widest first: 1920 against 1280 gives -640, so 1920 comes first.
			// Heights are not compared, and because Collections.sort is stable, equal widths keep
			// their list order.
			return (another.cs.width - cs.width);

		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		try {

			// Opens the first back-facing camera; a RuntimeException, thrown when it is busy or
			// unavailable, shows a message and closes the screen.
			camera = Camera.open();
			
		}catch(RuntimeException e){
			Toast.makeText(getApplicationContext(),
					"NumReceipt app cannot access your camera hardware. Please check, if your device camera is working or restart your device.." , Toast.LENGTH_SHORT).show();
			finish();

	    e.printStackTrace();

		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		if (camera != null) {

			// The preview stops before release, and nulling camera makes later startPreview and
			// release calls skip.
			camera.stopPreview();

			clearFocusState();

			camera.release();

			camera = null;

			previewing = false;

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return false;

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent returnIntent = new Intent();

		// Items whose titles lack "Scan" return result code 2 with the title under "menu" and
		// close the camera; "Scan" items leave it open.
		if (!(item.getTitle().toString().contains("Scan"))) {

			returnIntent.putExtra("menu", item.getTitle().toString());

			setResult(2, returnIntent);

			finish();

		}

		return true;

	}

	class FocusContinuously implements Camera.AutoFocusCallback {

		/**
		 * Set by takepic and cleared once the picture is requested, so later touch-focus results
		 * do not fire the shutter again.
		 */
		boolean takePicAfterFocus = false;

		@Override
		public void onAutoFocus(boolean success, Camera cam) {

			if (takePicAfterFocus) {

				// Uses the activity's camera field rather than cam, and requests the picture
				// whether focus succeeded or failed.
				camera.takePicture(myShutterCallback, myPictureCallback_RAW,
						myPictureCallback_JPG);

				takePicAfterFocus = false;

			}

			if (success) {

				mFocusState = FOCUS_SUCCESS;

			} else {

				mFocusState = FOCUS_FAIL;

			}

			updateFocusIndicator();

		}

	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();

	}

	private void clearFocusState() {

		mFocusState = FOCUS_NOT_STARTED;

		updateFocusIndicator();

	}

	public void setCameraFocus(Camera.AutoFocusCallback autoFocus) {

		// Shows the focusing state before autoFocus starts; the result arrives later in the
		// callback, which sets success or failure. camera must not be null.
		mFocusState = FOCUSING;

		updateFocusIndicator();

		camera.autoFocus(autoFocus);

	}

	/**
	 * An exception from setParameters, such as an unsupported value, is printed and ignored, so
	 * the camera keeps its previous settings.
	 */
	private void setCameraParameters(Camera.Parameters params) {
		try {
			camera.setParameters(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
