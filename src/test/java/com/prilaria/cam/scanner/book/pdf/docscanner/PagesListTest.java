/*
 * Checks that PagesList lists a folder's pages in numeric order and that tapping a row's button
 * loads that page into Global and opens CropImage.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class PagesListTest extends ScannerTestBase {

	@Test
	public void listsPagesInNumberOrderAndOpensOneForCropping() throws Exception {
		// PagesList reads DocScanner/<name> on external storage, not APP_FOLDER.
		File folder = new File(Environment.getExternalStorageDirectory(), "DocScanner/Memo");
		// The pages are written out of order, and their heights of 300, 200 and 100 tell them
		// apart later.
		writeJpeg(new File(folder, "scan_10"), 100, 300);
		writeJpeg(new File(folder, "scan_2"), 100, 200);
		writeJpeg(new File(folder, "scan_1"), 100, 100);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PagesList pages = new PagesList(activity);
		activity.setContentView(pages);
		pages.refreshPages("Memo");

		ListView list = (ListView) pages.findViewById(R.id.page_list_edit);
		assertEquals(View.VISIBLE, list.getVisibility());
		// Compared as text the order would be scan_1, scan_10, scan_2; numeric order puts scan_10
		// last.
		String[] order = { "scan_1", "scan_2", "scan_10" };
		for (int i = 0; i < order.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(order[i], ((TextView) row.findViewById(R.id.docname)).getText().toString());
		}

		// A row made for the first page is recycled for the second one.
		View recycled = list.getAdapter().getView(0, null, list);
		// A recycled view must be rebound to page 2, and the height of 200 confirms that scan_2
		// was loaded.
		list.getAdapter().getView(1, recycled, list).findViewById(R.id.do_it).performClick();
		Intent crop = shadowOf(activity).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		assertEquals(200, global.getBitmap().getHeight());
	}
}
