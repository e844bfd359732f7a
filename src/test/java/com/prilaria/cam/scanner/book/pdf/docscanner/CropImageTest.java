/*
 * Exercises CropImage on the page bitmap held in the shared Global. It covers straightening a
 * quadrilateral set through the handles, an effect round trip through EffectsOnImage back via the
 * static effectcallback, and Done saving the page and reporting to the inbox or to Preview
 * depending on edit mode. It also covers page deletion and the camera and gallery buttons. Each
 * test seeds Global's folder, page number and bitmap before the activity is built, because
 * onCreate puts Global's bitmap into the view straight away.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CropImageTest extends ScannerTestBase {

	/**
	 * Holds the callback names recorded by recorder. It is copy-on-write because the save and
	 * delete callbacks may be called from another thread while the test reads the list.
	 */
	List<String> calls = new CopyOnWriteArrayList<String>();

	CropImage open(boolean editMode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImage.class);
		intent.putExtra("crop", "true");
		intent.putExtra("return-data", true);
		// CropImage.onCreate reads only iseditmode. When that extra is absent, getBoolean gives
		// false, so open(false) stands for a new document's page.
		if (editMode) {
			intent.putExtra("iseditmode", true);
		}
		return Robolectric.buildActivity(CropImage.class, intent).setup().get();
	}

	@Test
	public void cropStraightensTheQuadrilateral() {
		global.setBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
		CropImage crop = open(false);
		assertEquals(View.GONE, crop.findViewById(R.id.delete_page).getVisibility());

		// Handles 1-2-3-4 on the bitmap at (50,0) (0,200) (300,200) (250,0), shown in the view.
		float[] corners = { 50, 0, 0, 200, 300, 200, 250, 0 };
		// Bitmap points are mapped to view coordinates through the image matrix, because crop()
		// inverts that same matrix to get back to bitmap coordinates.
		crop.touchImage.getImageMatrix().mapPoints(corners);
		TouchImage.Point[] handles = { crop.touchImage.point1, crop.touchImage.point2,
				crop.touchImage.point3, crop.touchImage.point4 };
		for (int i = 0; i < 4; i++) {
			handles[i].x = corners[2 * i];
			handles[i].y = corners[2 * i + 1];
		}
		crop.findViewById(R.id.crop).performClick();

		// Width from the longer of top (200) and bottom (300), height from the longer side (206).
		assertEquals(300, global.getBitmap().getWidth(), 1);
		assertEquals(206, global.getBitmap().getHeight(), 1);
		// crop() also hands the new bitmap to the view, so the view shows the very object that
		// Global holds.
		assertSame(global.getBitmap(), ((BitmapDrawable) crop.touchImage.getDrawable()).getBitmap());
	}

	@Test
	public void appliedEffectReachesThePage() throws Exception {
		global.setBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		CropImage crop = open(false);
		// onClick's default branch sends the view's tag as the type extra, so the bw button
		// arrives as "bw".
		crop.findViewById(R.id.bw).performClick();
		Intent effect = shadowOf(crop).getNextStartedActivity();
		assertEquals(EffectsOnImage.class.getName(), effect.getComponent().getClassName());
		assertEquals("bw", effect.getStringExtra("type"));

		EffectsOnImage effects = Robolectric.buildActivity(EffectsOnImage.class, effect).setup().get();
		waitFor(() -> effects.apply.isEnabled());
		// Apply stores the result in Global and calls CropImage.effectcallback, which reloads the
		// crop view from Global. That is why the same bitmap is in both places.
		effects.apply.performClick();
		assertSame(effects.resultimg, global.getBitmap());
		assertSame(effects.resultimg, ((BitmapDrawable) crop.touchImage.getDrawable()).getBitmap());
	}

	@Test
	public void doneSavesNewDocumentPageForTheInbox() throws Exception {
		// With edit mode off, Done reports to MainActivity.progress unless Global.addpage is set,
		// so the recorder is hung there.
		MainActivity.progress = recorder(calls);
		global.DOC_FOLDER = "Memo_Books";
		global.setBitmap(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888));
		// The Original page is written first, with no progress callback, and the test waits until
		// the Original folder can be listed.
		global.savePage("Original", null);
		waitFor(() -> new File(Global.APP_FOLDER, "Memo_Books/Original").list() != null);
		CropImage crop = open(false);
		crop.findViewById(R.id.done).performClick();
		waitFor(() -> calls.contains("onEndSaving"));

		// onStartSaving comes before onEndSaving. Done writes an Edited page and a Thumbnail under
		// the same page number.
		assertEquals("onStartSaving", calls.get(0));
		String page = "Page_" + global.pageno + ".jpg";
		assertTrue(new File(Global.APP_FOLDER, "Memo_Books/Edited/" + page).exists());
		assertTrue(new File(Global.APP_FOLDER, "Memo_Books/Thumbnail/" + page).exists());
		assertTrue(crop.isFinishing());
	}

	@Test
	public void editModeSavesForPreviewAndDeletesThePage() throws Exception {
		// In edit mode Done reports to Preview.progress instead. Page 5 of the prepared document
		// is the page that is deleted later.
		Preview.progress = recorder(calls);
		File doc = makeDoc("Memo_Books", 300, 400, 5L);
		global.DOC_FOLDER = "Memo_Books";
		global.pageno = 5;
		global.setBitmap(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888));
		CropImage crop = open(true);
		crop.findViewById(R.id.done).performClick();
		waitFor(() -> calls.contains("onEndSaving"));
		assertEquals("onStartSaving", calls.get(0));

		// The first CropImage finished after Done, so a second one is opened. In edit mode its
		// delete button is visible.
		crop = open(true);
		assertEquals(View.VISIBLE, crop.findViewById(R.id.delete_page).getVisibility());
		crop.findViewById(R.id.delete_page).performClick();
		waitFor(() -> calls.contains("onEndDelete"));
		// Deleting removes page 5 from each of the Original, Edited and Thumbnail folders.
		for (String type : new String[] { "Original", "Edited", "Thumbnail" }) {
			assertFalse(new File(doc, type + "/Page_5.jpg").exists());
		}
		assertTrue(crop.isFinishing());
	}

	@Test
	public void cameraAndGalleryButtonsSaveThePageAndTakeTheNext() throws Exception {
		global.DOC_FOLDER = "Memo_Books";
		global.pageno = 7;
		global.setBitmap(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888));
		CropImage crop = open(true);
		// The camera button starts AndroidCamera still in edit mode, and page 7 is saved, with its
		// Thumbnail appearing some time later.
		crop.findViewById(R.id.ic_camera).performClick();
		Intent camera = shadowOf(crop).getNextStartedActivity();
		assertEquals(AndroidCamera.class.getName(), camera.getComponent().getClassName());
		assertTrue(camera.getBooleanExtra("iseditmode", false));
		waitFor(() -> new File(Global.APP_FOLDER, "Memo_Books/Thumbnail/Page_7.jpg").exists());
		crop = open(true);
		crop.findViewById(R.id.ic_galary).performClick();
		// The picked 300x500 picture becomes Global's bitmap, and a new edit-mode CropImage is
		// started for it while this one finishes. Its Original is written under the page number
		// that is current after the pick.
		pickFromGallery(crop, writeJpeg(new File(Global.APP_FOLDER, "picked.jpg"), 300, 500));
		assertEquals(500, global.getBitmap().getHeight());
		Intent next = shadowOf(crop).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("iseditmode", false));
		assertTrue(crop.isFinishing());
		waitFor(() -> new File(Global.APP_FOLDER, "Memo_Books/Original/Page_" + global.pageno + ".jpg").exists());
	}
}
