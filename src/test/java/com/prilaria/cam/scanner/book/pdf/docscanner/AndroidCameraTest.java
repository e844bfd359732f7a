/*
 * Drives AndroidCamera under Robolectric through a tap to focus, a capture and the JPEG callback.
 * It checks the focus indicator, that capture is disarmed while a picture is pending, and that the
 * picture reaches Global with its sides swapped. It also checks that CropImage follows and that
 * the Original page file is written afterwards. The surface callbacks are called by hand with a
 * 320x480 size, because the test host has no real surface.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class AndroidCameraTest extends ScannerTestBase {

	@Test
	public void focusesThenCapturesARotatedOriginalForCropping() throws Exception {
		global.DOC_FOLDER = "Trip_Books";
		AndroidCamera camera = Robolectric.buildActivity(AndroidCamera.class).setup().get();
		View preview = camera.findViewById(R.id.camerapreview);
		SurfaceHolder holder = ((android.view.SurfaceView) preview).getHolder();
		camera.surfaceCreated(holder);
		camera.surfaceChanged(holder, 0, 320, 480);
		// Robolectric's holder has no Surface to show a preview on; a device's preview runs now.
		camera.camera.startPreview();
		camera.previewing = true;

		// The tap is sent only after the preview has its touch listener. An ACTION_UP should ask
		// the camera for autofocus, and a successful focus result shows the focused drawable in
		// the indicator.
		waitFor(() -> shadowOf(preview).getOnTouchListener() != null);
		long now = SystemClock.uptimeMillis();
		preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		assertTrue(shadowOf(camera.camera).hasRequestedAutoFocus());
		shadowOf(camera.camera).invokeAutoFocusCallback(true, camera.camera);
		ImageView indicator = (ImageView) camera.findViewById(R.id.focus_rectangle);
		assertEquals(R.drawable.focus_focused, shadowOf(indicator.getDrawable()).getCreatedFromResId());

		// The device hands the JPEG to the picture callback some time after focus is done; until
		// then a second tap on capture does nothing.
		Camera.PictureCallback process = camera.myPictureCallback_JPG;
		camera.myPictureCallback_JPG = (data, device) -> { };
		View capture = camera.findViewById(R.id.capture);
		capture.performClick();
		assertTrue(shadowOf(camera.camera).hasRequestedAutoFocus());
		shadowOf(camera.camera).invokeAutoFocusCallback(true, camera.camera);
		// Once the picture has been asked for, the capture button has no click listener left, so a
		// second tap cannot start another capture.
		assertFalse(capture.hasOnClickListeners());
		// The saved callback gets an 800x600 JPEG, and Global then holds a 600x800 bitmap, so
		// width and height are swapped for the page.
		process.onPictureTaken(jpeg(800, 600), camera.camera);

		assertEquals(600, global.getBitmap().getWidth());
		assertEquals(800, global.getBitmap().getHeight());
		Intent crop = shadowOf(camera).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		assertTrue(camera.isFinishing());
		// The Original file is waited for instead of asserted at once, because it may appear only
		// after the camera activity is already finishing.
		waitFor(() -> new File(Global.APP_FOLDER, "Trip_Books/Original/Page_" + global.pageno + ".jpg").exists());
	}
}
