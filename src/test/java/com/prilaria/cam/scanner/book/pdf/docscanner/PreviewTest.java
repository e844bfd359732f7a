/*
 * Opens Preview on Trip_Books with pages 1000 (300x400) and 20000 (200x600). Inbox callbacks go to
 * a recorder instead of the real inbox. The tests cover the HTML page view and its tap-to-toggle
 * bar, edit mode with its saving overlay and cropping, adding a page from the gallery, deleting
 * pages and whole documents, and the PDF that is viewed or shared. Work done on other threads is
 * awaited with waitFor.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PreviewTest extends ScannerTestBase {

	/**
	 * Thread-safe, because the recorder may be called from worker threads while the test reads it.
	 */
	List<String> inboxCalls = new CopyOnWriteArrayList<String>();
	File doc;
	Preview preview;
	ListView pages;

	@Before
	public void openDocument() throws Exception {
		doc = makeDoc("Trip_Books", 300, 400, 1000L);
		// A second call on the same folder adds page 20000 next to page 1000.
		makeDoc("Trip_Books", 200, 600, 20000L);
		global.DOC_FOLDER = "Trip_Books";
		// Deletions now report to the recorder, so the tests can check which callbacks ran.
		MainActivity.progress = recorder(inboxCalls);
		preview = Robolectric.buildActivity(Preview.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		pages = (ListView) preview.findViewById(R.id.page_list_edit);
	}

	View row(int position) {
		return pages.getAdapter().getView(position, null, pages);
	}

	@Test
	public void pagesShowNumberedInPageOrderAndATapTogglesTheBar() {
		// The HTML loaded into the WebView numbers each page in a header cell placed before that
		// page's image.
		String html = shadowOf(preview.mWebView).getLastLoadDataWithBaseURL().data;
		int first = html.indexOf("<th>1</th>");
		int second = html.indexOf("<th>2</th>");
		assertTrue(first < html.indexOf("Page_1000.jpg"));
		assertTrue(html.indexOf("Page_1000.jpg") < second);
		assertTrue(second < html.indexOf("Page_20000.jpg"));
		// The title is the folder name up to the underscore.
		assertEquals("Trip", preview.getTitle().toString());

		// The first tap hides the action bar and the second shows it again; idleFor runs any
		// delayed handler work.
		for (boolean showing : new boolean[] { false, true }) {
			long now = SystemClock.uptimeMillis();
			preview.mWebView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
			preview.mWebView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(showing, preview.getSupportActionBar().isShowing());
		}
	}

	@Test
	public void documentWithoutUnderscoreIsTitledByItsWholeName() throws Exception {
		makeDoc("Memo", 30, 40, 5L);
		global.DOC_FOLDER = "Memo";
		// With no underscore the whole folder name becomes the title.
		assertEquals("Memo", Robolectric.buildActivity(Preview.class).setup().get().getTitle().toString());
	}

	@Test
	public void editListsPagesWithSavingOverlayAndOpensOneForCropping() {
		// Edit swaps the web view for the page list and shows the add_page controls.
		MainActivityTest.clickMenu(preview, "Edit");
		assertEquals(View.VISIBLE, pages.getVisibility());
		assertEquals(View.GONE, preview.mWebView.getVisibility());
		assertEquals(View.VISIBLE, preview.findViewById(R.id.add_page).getVisibility());
		assertEquals("2", ((TextView) row(1).findViewById(R.id.pageno)).getText().toString());

		// The saving overlay appears only on the row whose page number equals Global's pageno,
		// here page 2.
		global.pageno = 20000;
		Preview.progress.onStartSaving();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.saving_ui).getVisibility());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.saving_ui).getVisibility());
		Preview.progress.onEndSaving();

		shadowOf(pages).performItemClick(0);
		Intent crop = shadowOf(preview).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		assertTrue(crop.getBooleanExtra("iseditmode", false));
		// Tapping row 0 opens edit-mode cropping and sets pageno to that page's number.
		assertEquals(1000, global.pageno);

		MainActivityTest.clickMenu(preview, "Done");
		assertEquals(View.GONE, pages.getVisibility());
		assertEquals(View.VISIBLE, preview.mWebView.getVisibility());
	}

	@Test
	public void pageAddedFromTheGalleryJoinsTheListAtTheEnd() throws Exception {
		MainActivityTest.clickMenu(preview, "Edit");
		preview.findViewById(R.id.ic_camera).performClick();
		assertEquals(AndroidCamera.class.getName(),
				shadowOf(preview).getNextStartedActivity().getComponent().getClassName());

		preview.findViewById(R.id.ic_galary).performClick();
		pickFromGallery(preview, writeJpeg(new File(Global.APP_FOLDER, "picked.jpg"), 300, 500));
		// Unlike NewDocument, Preview stays open after a gallery pick.
		assertFalse(preview.isFinishing());
		Intent crop = shadowOf(preview).getNextStartedActivity();
		// The picked image is saved as a third Original page on another thread.
		waitFor(() -> new File(doc, "Original").list().length == 3);

		Robolectric.buildActivity(CropImage.class, crop).setup().get().findViewById(R.id.done).performClick();
		waitFor(() -> pages.getAdapter().getCount() == 3);
		// After cropping is done the new page joins the list, and the last row, index 2, is
		// selected.
		assertEquals(2, pages.getSelectedItemPosition());
	}

	@Test
	public void deletingTheLastPageDeletesTheDocumentAndTellsTheInbox() throws Exception {
		global.pageno = 1000;
		global.deletePage();
		waitFor(() -> pages.getAdapter().getCount() == 1);
		// Deleting one of two pages leaves the folder in place.
		assertTrue(doc.exists());
		global.pageno = 20000;
		global.deletePage();
		waitFor(() -> preview.isFinishing());
		assertFalse(doc.exists());
		// Removing the last page removes the folder, closes Preview and reports onEndDelete to the
		// inbox.
		assertTrue(inboxCalls.contains("onEndDelete"));
	}

	@Test
	public void deleteConfirmedRemovesTheDocumentAndReturnsToTheInbox() {
		MainActivityTest.clickMenu(preview, "Delete");
		clickPositive(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(doc.exists());
		Intent inbox = shadowOf(preview).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), inbox.getComponent().getClassName());
		// Only FLAG_ACTIVITY_CLEAR_TOP is set, so the inbox comes back on top of the task.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, inbox.getFlags());
	}

	@Test
	public void pdfHasOneA4PagePerPageInOrderAndIsShownOrShared() throws Exception {
		File pdf = new File("/mnt/sdcard/SmartScanner/Trip.pdf");
		pdf.delete();
		MainActivityTest.clickMenu(preview, "PDF");
		// The PDF is built on another thread, and the viewer starts only when it is done.
		waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(preview).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());

		PdfReader reader = new PdfReader(pdf.getPath());
		assertEquals(2, reader.getNumberOfPages());
		int[] widths = { 300, 200 };
		for (int page = 1; page <= 2; page++) {
			assertEquals(PageSize.A4.getWidth(), reader.getPageSize(page).getWidth(), 0.1);
			assertEquals(PageSize.A4.getHeight(), reader.getPageSize(page).getHeight(), 0.1);
			PdfDictionary images = reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
			PdfStream image = images.getAsStream(images.getKeys().iterator().next());
			// The first image on each page has the width of the source page, so 300 then 200
			// proves the page order.
			assertEquals(widths[page - 1], image.getAsNumber(PdfName.WIDTH).intValue());
		}
		// 300x400 fills the A4 width; 200x600 would be too tall, so it fills the height instead.
		assertTrue(new String(reader.getPageContent(1)).contains("595 0 0 793.33"));
		assertTrue(new String(reader.getPageContent(2)).contains("280.67 0 0 842"));

		MainActivityTest.clickMenu(preview, "Share");
		waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);
		// Share sends ACTION_SEND wrapped in another intent's EXTRA_INTENT, carrying a file Uri of
		// the same PDF.
		Intent share = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("file://" + pdf.getPath(), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}
}
