/*
 * Checks EffectsOnImage in four ways. Contrast is previewed in its image view and then either
 * cancelled, which leaves Global's page and the callback untouched, or applied, which stores the
 * result and calls CropImage.effectcallback. Reedit reloads the Original file of the current page,
 * and sharpening goes through ImageHelper's 3x3 convolution. The default uncaught-exception
 * handler writes a crash report and ends the process. open returns only after apply has become
 * enabled, and the tests read resultimg after that.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EffectsOnImageTest extends ScannerTestBase {

	EffectsOnImage open(String type) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EffectsOnImage.class);
		intent.putExtra("type", type);
		EffectsOnImage effects = Robolectric.buildActivity(EffectsOnImage.class, intent).setup().get();
		waitFor(() -> effects.apply.isEnabled());
		return effects;
	}

	/**
	 * Builds a bitmap from the colours, one row per width entries. The height is colors.length /
	 * width, so the count should be a multiple of width.
	 */
	static Bitmap pixels(int width, int... colors) {
		Bitmap bitmap = Bitmap.createBitmap(width, colors.length / width, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(colors, 0, width, 0, 0, width, colors.length / width);
		return bitmap;
	}

	@Test
	public void contrastIsPreviewedThenAppliedOrCancelled() throws Exception {
		List<String> calls = new CopyOnWriteArrayList<String>();
		// The static callback is swapped for a recorder, so apply's call is seen without any
		// CropImage.
		CropImage.effectcallback = () -> calls.add("applied");
		Bitmap page = pixels(2, Color.rgb(100, 100, 100), Color.rgb(200, 200, 200));
		global.setBitmap(page);

		EffectsOnImage cancelled = open("contrast");
		cancelled.findViewById(R.id.cancel).performClick();
		assertTrue(cancelled.isFinishing());
		assertSame(page, global.getBitmap());
		assertTrue(calls.isEmpty());

		EffectsOnImage effects = open("contrast");
		assertSame(effects.resultimg, ((BitmapDrawable) effects.imgvt.getDrawable()).getBitmap());
		// +50 contrast squares the ratio to 2.25 around mid-gray: 100 gives 65, 200 clamps to 255.
		assertEquals(Color.rgb(65, 65, 65), effects.resultimg.getPixel(0, 0));
		// Traced with mid-gray 128: (100 - 128) * 2.25 + 128 = 65, and (200 - 128) * 2.25 + 128 =
		// 290, which is over 255.
		assertEquals(Color.rgb(255, 255, 255), effects.resultimg.getPixel(1, 0));
		effects.apply.performClick();
		assertSame(effects.resultimg, global.getBitmap());
		assertEquals(List.of("applied"), calls);
	}

	@Test
	public void reeditReloadsTheOriginalPage() throws Exception {
		global.DOC_FOLDER = "Memo_Books";
		global.pageno = 9;
		// The 120x90 Original of page 9 differs from the 30x30 bitmap in Global, so the result's
		// size shows which of the two reedit loaded.
		writeJpeg(new File(Global.APP_FOLDER, "Memo_Books/Original/Page_9.jpg"), 120, 90);
		global.setBitmap(Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888));
		EffectsOnImage effects = open("reedit");
		assertEquals(120, effects.resultimg.getWidth());
		assertEquals(90, effects.resultimg.getHeight());
	}

	@Test
	public void sharpenConvolvesInnerPixelsThroughImageHelper() {
		int ten = Color.rgb(10, 10, 10);
		Bitmap src = pixels(3, ten, ten, ten, ten, Color.rgb(40, 40, 0), ten, ten, ten, ten);
		// weight 11: (11 * 40 - 2 * 4 * 10) / 3 = 120 and (0 - 80) / 3 clamps to 0; borders stay.
		Bitmap sharp = new EffectsOnImage().sharpenImage(src, 11);
		assertEquals(Color.rgb(120, 120, 0), sharp.getPixel(1, 1));
		// Border pixels are copied from the source, because computeConvolution3x3 walks x and y
		// only from 1 to size - 2.
		assertEquals(ten, sharp.getPixel(0, 0));

		Bitmap bright = pixels(3, 0, 0, 0, 0, Color.rgb(100, 100, 100), 0, 0, 0, 0);
		// The centre gives 11 * 100 / 3, about 367, which is clamped to 255 in each channel.
		assertEquals(Color.rgb(255, 255, 255), new EffectsOnImage().sharpenImage(bright, 11).getPixel(1, 1));
	}

	@Test
	public void crashReportIsWrittenWithStackTraceAndCause() throws Exception {
		global.setBitmap(Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888));
		EffectsOnImage effects = open("contrast");
		// The handler ends the process once the report is written; here the exit is stopped.
		System.setSecurityManager(new SecurityManager() {
			// Every other permission is allowed, so only the exit is stopped.
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The default handler is called directly with a wrapped exception, so that both the
			// outer trace and its cause end up in the report.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
					new RuntimeException("outer", new IllegalStateException("inner")));
			fail("the process goes on");
		} catch (SecurityException exit) {
			assertEquals("exit 0", exit.getMessage());
		} finally {
			System.setSecurityManager(null);
		}

		String report = global.readFile("", "exception");
		assertTrue(report.startsWith("java.lang.RuntimeException: outer"));
		// Stack frames follow a heading and are indented four spaces. The first frame is this test
		// class, because the exception was created here.
		assertTrue(report.contains("--------- Stack trace ---------\n\n    com.prilaria.cam.scanner.book.pdf.docscanner.EffectsOnImageTest"));
		assertTrue(report.contains("--------- Cause ---------\n\njava.lang.IllegalStateException: inner"));
		// Besides writing the report, the handler finishes the activity.
		assertTrue(effects.isFinishing());
	}
}
