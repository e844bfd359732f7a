/*
 * Builds the app's launcher activity under Robolectric and prints its title, its class, the
 * document count and every inbox row. A local Dropbox content server runs for the whole time and
 * is stopped in the finally block, even when launching fails.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.client2.android.DropboxContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The start, with Robolectric as the Android host: runs the Dropbox stand-in, launches the
 * manifest's launcher activity and prints what the inbox lists. Run only when named (README).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchInbox {

	@Test
	public void start() throws Exception {
		// The server keeps its content under target/dropbox.
		DropboxContentServer dropbox = new DropboxContentServer(new File("target/dropbox"));
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(context.getPackageName());
			// The first activity in this package that answers MAIN with LAUNCHER is taken, so the
			// launched class comes from the manifest rather than being named here.
			ResolveInfo launcher = context.getPackageManager().queryIntentActivities(main, 0).get(0);
			Activity inbox = Robolectric.buildActivity(
					Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
					.setup().get();
			// MainActivity sets a bare ListView as its content view, so the list is the first
			// child of the content frame.
			ListView list = (ListView) ((ViewGroup) inbox.findViewById(android.R.id.content)).getChildAt(0);
			System.out.println(inbox.getTitle() + " (" + launcher.activityInfo.name + "): "
					+ list.getCount() + " document(s)");
			for (int i = 0; i < list.getCount(); i++) {
				// Each row is built through the adapter with no recycled view, so getView inflates
				// a fresh inboxrow. The newlines between the name and the statuses are printed as
				// " | ".
				View row = list.getAdapter().getView(i, null, list);
				System.out.println(((TextView) row.findViewById(R.id.docname)).getText().toString()
						.replace("\n", " | "));
			}
		} finally {
			dropbox.stop();
		}
	}
}
