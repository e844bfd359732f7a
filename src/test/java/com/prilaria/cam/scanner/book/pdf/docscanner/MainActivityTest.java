/*
 * Drives the inbox screen over one document folder, Invoice_Receipts, which is created before each
 * test with pages 1000 and 2000 and a status file marking it saved on the SD card. The helpers
 * read a row's text, open a row's action dialog and pick an entry by index (0 export, 1 upload, 2
 * rename), and read statuses back from statusjson. The Dropbox tests point the session setting at
 * a port that was free a moment ago. Uploads succeed only when a DropboxContentServer is bound to
 * that port, and the @After clears the setting again.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.android.DropboxContentServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

public class MainActivityTest extends ScannerTestBase {

	/**
	 * Built only after the files below exist, so the list it shows reflects them.
	 */
	MainActivity inbox;
	ListView list;

	@Before
	public void prepareDocument() throws Exception {
		// Each page gets Original, Edited and Thumbnail JPEGs of 300x400; the row is named by the
		// part before the underscore, "Invoice".
		makeDoc("Invoice_Receipts", 300, 400, 1000L, 2000L);
		// An empty folder without an underscore; the first test expects it to add no row.
		new File(Global.APP_FOLDER, "nounderscore").mkdirs();
		// Invoice has no dropbox entry, which the row shows as "Dropbox: pending".
		global.writeFile("{\"sdcard\":{\"Invoice\":\"saved\"},\"dropbox\":{}}", "", "statusjson");
		inbox = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets work posted during setup finish before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) ((ViewGroup) inbox.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Asks the adapter for a fresh row, so the text is current even if the ListView was never laid
	 * out.
	 */
	String rowText(int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.docname))
				.getText().toString();
	}

	/**
	 * The menu item carries only a title, and the screens are expected to act on that title.
	 */
	static void clickMenu(android.app.Activity activity, String title) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem().setTitle(title));
	}

	/**
	 * Port 0 makes the system choose a free port; the socket closes at the end of the try, so a
	 * server can bind that port later, and with no server there the connection is refused.
	 */
	static void pointDropboxAtAFreePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			System.setProperty(AndroidAuthSession.SERVER_SETTING, "localhost:" + free.getLocalPort());
		}
	}

	@After
	public void clearDropboxSetting() {
		System.clearProperty(AndroidAuthSession.SERVER_SETTING);
	}

	/**
	 * optString gives "" when Invoice is absent, so a waitFor on it keeps polling instead of
	 * throwing.
	 */
	String status(String key) throws Exception {
		return new JSONObject(global.readFile("", "statusjson")).getJSONObject(key).optString("Invoice");
	}

	/**
	 * The row's do_it button opens a list dialog, and which is the index of the entry clicked.
	 */
	void chooseAction(int which) {
		list.getAdapter().getView(0, null, list).findViewById(R.id.do_it).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	@Test
	public void listsDocumentWithStatusesAndOpensPreview() throws Exception {
		assertEquals(1, list.getCount());
		assertEquals("Invoice\nSD card: saved\nDropbox: pending", rowText(0));
		assertNotNull(((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.docimg)).getDrawable());

		// The row shows the lowest page number, whatever order the folder lists its pages in.
		File thumbnails = new File(Global.APP_FOLDER, "Invoice_Receipts/Thumbnail");
		// Adds Page_500 to Page_9000 beside the existing Page_1000 and Page_2000; compared as text
		// "Page_1000.jpg" sorts before "Page_500.jpg", so the row must compare page numbers to
		// pick 500.
		for (long pageno = 500; pageno <= 9000; pageno += 500)
			writeJpeg(new File(thumbnails, "Page_" + pageno + ".jpg"), 30, 40);
		ImageView docimg = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.docimg);
		Bitmap resized = ((BitmapDrawable) docimg.getDrawable()).getBitmap();
		// Follows the scaled bitmap back to the bitmap it came from and then to the file that one
		// was decoded from.
		assertEquals(new File(thumbnails, "Page_500.jpg").getPath(),
				shadowOf(shadowOf(resized).getCreatedFromBitmap()).getCreatedFromPath());

		shadowOf(list).performItemClick(0);
		assertEquals(Preview.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
		// A row click records the chosen folder in Global before Preview opens.
		assertEquals("Invoice_Receipts", global.DOC_FOLDER);
	}

	@Test
	public void pageSavedForNewDocumentShowsUp() throws Exception {
		clickMenu(inbox, "New");
		assertEquals(NewDocument.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());

		// Simulates the new-document flow saving its first page through Global, with no activity
		// in between.
		global.DOC_FOLDER = "Fresh_Books";
		global.setBitmap(Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888));
		global.savePage("Edited", "inboxprogress");
		waitFor(() -> list.getCount() == 2);
		// Fresh has no entries in the status file, so both places show pending.
		assertEquals("Fresh\nSD card: pending\nDropbox: pending", rowText(0));
	}

	@Test
	public void lastPageDeletedRemovesStatusesAndRow() throws Exception {
		global.DOC_FOLDER = "Invoice_Receipts";
		// The folder is removed directly, and the inbox's static callback is then told that the
		// delete has ended.
		Global.deleteDirectory(new File(Global.APP_FOLDER, "Invoice_Receipts"));
		MainActivity.progress.onEndDelete();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getCount());
		assertFalse(global.readFile("", "statusjson").contains("Invoice"));
	}

	@Test
	public void exportWritesPdfAndMarksSaved() throws Exception {
		// Deleted first, so the length check proves this export wrote it.
		File pdf = new File("/mnt/sdcard/SmartScanner/Invoice.pdf");
		pdf.delete();
		// Statuses start empty, so a "saved" mark can come only from this export.
		global.writeFile("{\"sdcard\":{},\"dropbox\":{}}", "", "statusjson");
		global.setStatusJson();
		chooseAction(0);
		waitFor(() -> status("sdcard").equals("saved"));
		assertTrue(pdf.length() > 0);
		assertTrue(rowText(0).contains("SD card: saved"));
	}

	@Test
	public void uploadStoresPdfInDropboxAndMarksUploaded() throws Exception {
		pointDropboxAtAFreePort();
		File folder = Files.createTempDirectory("dropbox").toFile();
		DropboxContentServer server = new DropboxContentServer(folder);
		try {
			chooseAction(1);
			// "progress" is already stored when the action returns, before the upload thread ends.
			assertEquals("progress", status("dropbox"));
			waitFor(() -> status("dropbox").equals("uploaded"));
			// The upload must send exactly the bytes of the PDF written to the SD card folder.
			assertArrayEquals(Files.readAllBytes(new File("/mnt/sdcard/SmartScanner/Invoice.pdf").toPath()),
					Files.readAllBytes(new File(folder, "Invoice.pdf").toPath()));
			assertTrue(inbox.inprogressUploads.isEmpty());
		} finally {
			server.stop();
		}
	}

	@Test
	public void uploadWithServerDownFails() throws Exception {
		// Nothing listens on the port, so the upload fails with a network error.
		pointDropboxAtAFreePort();
		chooseAction(1);
		waitFor(() -> status("dropbox").equals("failed,try again"));
		assertEquals("Network error.  Try again.", ShadowToast.getTextOfLatestToast());
		assertTrue(rowText(0).contains("Dropbox: failed,try again"));
	}

	@Test
	public void pdfThatCannotBeMadeIsNeitherExportedNorUploaded() throws Exception {
		pointDropboxAtAFreePort();
		File pdf = new File("/mnt/sdcard/SmartScanner/Invoice.pdf");
		File edited = new File(Global.APP_FOLDER, "Invoice_Receipts/Edited");
		// Three bytes that are not a JPEG, placed as page 3000, make PDF building fail.
		Files.write(new File(edited, "Page_3000.jpg").toPath(), new byte[] { 1, 2, 3 });
		chooseAction(0);
		waitFor(() -> status("sdcard").equals("failed,try again"));
		assertEquals("PDF error.  Try again.", ShadowToast.getTextOfLatestToast());

		// No page folder, so no PDF at all.
		Global.deleteDirectory(edited);
		pdf.delete();
		// With the Edited folder gone the upload fails before any PDF file is written.
		chooseAction(1);
		waitFor(() -> status("dropbox").equals("failed,try again"));
		assertFalse(pdf.exists());
	}

	@Test
	public void renameMovesFolderAndStatuses() throws Exception {
		global.modifyStatusJson("dropbox", "Invoice", "uploaded");
		// A name of only spaces leaves the folder where it is.
		renameFirstRow("  ");
		assertTrue(new File(Global.APP_FOLDER, "Invoice_Receipts").isDirectory());

		// The tag suffix _Receipts is kept, and both status entries move from Invoice to Bill.
		renameFirstRow("Bill");

		assertFalse(new File(Global.APP_FOLDER, "Invoice_Receipts").exists());
		assertTrue(new File(Global.APP_FOLDER, "Bill_Receipts/Edited/Page_1000.jpg").exists());
		JSONObject statuses = new JSONObject(global.readFile("", "statusjson"));
		assertEquals("saved", statuses.getJSONObject("sdcard").getString("Bill"));
		assertEquals("uploaded", statuses.getJSONObject("dropbox").getString("Bill"));
		assertFalse(statuses.getJSONObject("sdcard").has("Invoice"));
		assertEquals("Bill\nSD card: saved\nDropbox: uploaded", rowText(0));

		// Onto a name in use the folder stays where it is, and so do both documents' statuses.
		makeDoc("Zeta_Receipts", 30, 40, 1L);
		global.modifyStatusJson("sdcard", "Zeta", "pending");
		renameFirstRow("Zeta");
		assertTrue(new File(Global.APP_FOLDER, "Bill_Receipts/Edited/Page_1000.jpg").exists());
		statuses = new JSONObject(global.readFile("", "statusjson"));
		assertEquals("saved", statuses.getJSONObject("sdcard").getString("Bill"));
		assertEquals("pending", statuses.getJSONObject("sdcard").getString("Zeta"));
	}

	/**
	 * Entry 2 of the action dialog opens a dialog whose view is the EditText for the new name.
	 */
	void renameFirstRow(String name) {
		chooseAction(2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		clickPositive(dialog);
	}
}
