/*
 * Exercises the screen that starts a document: a blank name with the camera, the tags dialog, and
 * a named document started from a gallery pick. Each path sets Global's DOC_FOLDER from the name
 * and tag and then starts the next screen.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class NewDocumentTest extends ScannerTestBase {

	NewDocument newdoc = Robolectric.buildActivity(NewDocument.class).setup().get();

	/**
	 * The add_tag button opens a second dialog; typing into its EditText and pressing OK adds the
	 * tag.
	 */
	void addTag(AlertDialog tags, String tag) {
		tags.findViewById(R.id.add_tag).performClick();
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(input).getView()).setText(tag);
		clickPositive(input);
	}

	@Test
	public void blankNameGetsDocMillisAndTheCameraStarts() {
		newdoc.findViewById(R.id.ic_camera).performClick();
		// A blank name becomes "Doc" plus digits, and the empty tag leaves the folder name ending
		// in an underscore.
		assertTrue(global.DOC_FOLDER, global.DOC_FOLDER.matches("Doc \\d+_"));
		assertEquals(AndroidCamera.class.getName(),
				shadowOf(newdoc).getNextStartedActivity().getComponent().getClassName());
		assertTrue(newdoc.isFinishing());
	}

	@Test
	public void tagsAreSeededAddedDeletedAndPicked() throws Exception {
		newdoc.findViewById(R.id.tag_option).performClick();
		AlertDialog tags = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) tags.findViewById(R.id.tags_list);
		// Opening the dialog for the first time writes these four default tags.
		assertEquals("[\"UnGrouped\",\"Receipts\",\"BusinessCards\",\"Books\"]", global.readFile("", "tags"));

		// A tag of only spaces is not added: the count reaches 5 only through Travel.
		addTag(tags, "   ");
		addTag(tags, "Travel");
		assertEquals(5, list.getAdapter().getCount());
		assertTrue(global.readFile("", "tags").endsWith("\"Books\",\"Travel\"]"));

		tags.findViewById(R.id.delete_tag).performClick();
		// Item 0 removes UnGrouped, so Receipts moves to index 0 and Travel to index 3.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		JSONArray saved = new JSONArray(global.readFile("", "tags"));
		assertEquals(4, saved.length());
		assertEquals("Receipts", saved.getString(0));
		assertEquals("Travel", saved.getString(3));

		// Position 3 is Travel after the delete, and picking it fills the tag field.
		shadowOf(list).performItemClick(3);
		assertEquals("Travel", ((TextView) newdoc.findViewById(R.id.tagstr)).getText().toString());
	}

	@Test
	public void galleryPictureBecomesTheFirstPage() throws Exception {
		((EditText) newdoc.findViewById(R.id.doc_name_input)).setText(" Trip ");
		((TextView) newdoc.findViewById(R.id.tagstr)).setText("Books");
		newdoc.findViewById(R.id.ic_galary).performClick();
		// " Trip " is trimmed and joined to the tag with an underscore.
		assertEquals("Trip_Books", global.DOC_FOLDER);

		pickFromGallery(newdoc, writeJpeg(new File(Global.APP_FOLDER, "picked.jpg"), 300, 500));
		// The 300x500 pick is loaded at full size.
		assertEquals(500, global.getBitmap().getHeight());
		assertEquals(CropImage.class.getName(),
				shadowOf(newdoc).getNextStartedActivity().getComponent().getClassName());
		assertTrue(newdoc.isFinishing());
		// The Original copy is written on another thread under the page number Global chose, hence
		// the wait.
		waitFor(() -> new File(Global.APP_FOLDER, "Trip_Books/Original/Page_" + global.pageno + ".jpg").exists());
	}
}
