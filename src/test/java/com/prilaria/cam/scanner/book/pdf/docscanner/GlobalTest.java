/*
 * Unit checks on Global helpers and RectL. They cover the decode sample size, the sdcard and
 * dropbox status JSON across seeding, edits and a rename, the fixed thumbnail size, and the
 * ordering and containment of rectangles.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.opencv.core.Rect;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GlobalTest extends ScannerTestBase {

	@Test
	public void sampleSizeFitsTheLongerSideToTheLongerRequest() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = 3000;
		options.outHeight = 4000;
		// In integer division, 4000 / 120 and 3000 / 90 both give 33, and turning the bitmap gives
		// the same result.
		assertEquals(33, global.calculateInSampleSize(options, 90, 120));
		options.outWidth = 4000;
		options.outHeight = 3000;
		assertEquals(33, global.calculateInSampleSize(options, 90, 120));
		options.outWidth = 90;
		options.outHeight = 100;
		// A 90x100 bitmap is already within 90x120, so the sample size stays 1.
		assertEquals(1, global.calculateInSampleSize(options, 90, 120));
	}

	@Test
	public void statusJsonIsSeededPendingThenEditedAndRenamed() throws Exception {
		new File(Global.APP_FOLDER, "Memo_Books").mkdirs();
		new File(Global.APP_FOLDER, "Bill_Receipts").mkdirs();
		new File(Global.APP_FOLDER, "loose").mkdirs();
		// Only folders with an underscore are seeded, keyed by the name before it. loose is left
		// out, which leaves two pending entries.
		global.setStatusJson();
		JSONObject sdcard = global.statusJSon.getJSONObject("sdcard");
		assertEquals(2, sdcard.length());
		assertEquals("pending", sdcard.getString("Memo"));
		assertEquals("pending", global.statusJSon.getJSONObject("dropbox").getString("Bill"));

		global.DOC_FOLDER = "Memo_Books";
		// A null status removes the key, and the rename moves what is left. After setStatusJson
		// runs again, sdcard has neither name, while dropbox keeps uploaded under Note.
		global.modifyStatusJson("dropbox", null, "uploaded");
		global.modifyStatusJson("sdcard", null, null);
		global.modifyStatusJsonRename("Memo", "Note");
		global.setStatusJson();
		assertFalse(global.statusJSon.getJSONObject("sdcard").has("Memo"));
		assertFalse(global.statusJSon.getJSONObject("sdcard").has("Note"));
		assertEquals("uploaded", global.statusJSon.getJSONObject("dropbox").getString("Note"));
	}

	@Test
	public void thumbnailIsSquashedTo88() throws Exception {
		File page = writeJpeg(new File(Global.APP_FOLDER, "page.jpg"), 1000, 2000);
		// A 1000x2000 page comes out 88 by 88, so the aspect ratio is not kept.
		assertEquals(88, global.getResizedBitmap(page.getPath()).getWidth());
		assertEquals(88, global.getResizedBitmap(page.getPath()).getHeight());
	}

	@Test
	public void rectanglesSortLargestFirstAndTellContainment() {
		RectL big = new RectL(new Rect(0, 0, 100, 50));
		RectL small = new RectL(new Rect(10, 10, 20, 20));
		RectL middle = new RectL(new Rect(80, 0, 40, 40));
		List<RectL> rects = new ArrayList<RectL>(Arrays.asList(small, big, middle));
		// Rect takes x, y, width and height, so the areas are 5000, 1600 and 100, and the sort
		// puts the largest first.
		Collections.sort(rects);
		assertSame(big, rects.get(0));
		assertSame(middle, rects.get(1));
		assertTrue(big.include(small));
		assertTrue(big.include(big));
		assertFalse(small.include(big));
		// middle spans x from 80 to 120, past big's right edge at 100, so big does not include it.
		// big does include itself.
		assertFalse(big.include(middle));
	}
}
