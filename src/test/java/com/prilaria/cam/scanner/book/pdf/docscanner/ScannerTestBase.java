package com.prilaria.cam.scanner.book.pdf.docscanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Shared set-up: a fresh Global on this test's external storage, and the default uncaught
 * exception handler put back after screens that replace it with one that exits the process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScannerTestBase {

	Thread.UncaughtExceptionHandler previousHandler;
	Global global;

	@Before
	public void freshGlobal() {
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Global.globalObj = null;
		global = Global.getInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
	}

	/** A real JPEG of the given size, gray so that each page can be told apart by its size. */
	static byte[] jpeg(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY), "jpg", out);
		return out.toByteArray();
	}

	static File writeJpeg(File file, int width, int height) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), jpeg(width, height));
		return file;
	}

	/** A document folder in APP_FOLDER with Original, Edited and Thumbnail for each page. */
	File makeDoc(String folder, int width, int height, long... pagenos) throws IOException {
		File doc = new File(Global.APP_FOLDER, folder);
		for (long pageno : pagenos) {
			for (String type : new String[] { "Original", "Edited", "Thumbnail" }) {
				writeJpeg(new File(doc, type + "/Page_" + pageno + ".jpg"), width, height);
			}
		}
		return doc;
	}

	/** An InboxProgress that notes the name of each callback, from any thread. */
	static InboxProgress recorder(final List<String> calls) {
		return (InboxProgress) Proxy.newProxyInstance(InboxProgress.class.getClassLoader(),
				new Class<?>[] { InboxProgress.class }, (proxy, method, args) -> {
					calls.add(method.getName());
					return null;
				});
	}

	/** Answers the activity's gallery pick with a content Uri whose DATA column names picture. */
	static void pickFromGallery(Activity activity, final File picture) {
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri uri = Uri.parse("content://gallery.test/images/1");
		shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() {
				return true;
			}

			public int getColumnIndex(String column) {
				return column.equals(MediaStore.Images.Media.DATA) ? 0 : -1;
			}

			public String getString(int column) {
				return picture.getPath();
			}

			public void close() {
			}
		});
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** Presses a dialog's positive button; the dialog hands the click on through the looper. */
	static void clickPositive(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; worker threads go on meanwhile. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 10 s");
			}
			Thread.sleep(20);
		}
	}
}
