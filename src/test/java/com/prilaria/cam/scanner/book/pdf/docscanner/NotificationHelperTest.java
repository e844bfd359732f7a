/*
 * Checks that NotificationHelper shows one ongoing notification with a title and a percent text,
 * updates that same notification in place, and removes it on completion.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationHelperTest extends ScannerTestBase {

	@Test
	public void ongoingNotificationShowsPercentUntilCompleted() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowNotificationManager manager = shadowOf(
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		NotificationHelper helper = new NotificationHelper(context);

		// The second argument appears as the percent text, so 10 shows as "10%".
		helper.createNotification("Memo.pdf", 10);
		Notification shown = manager.getAllNotifications().get(0);
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("Memo.pdf", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("10%", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		helper.progressUpdate(55);
		// Still one notification, so the update replaced the first one instead of adding another.
		assertEquals(1, manager.size());
		assertEquals("55%", manager.getAllNotifications().get(0).extras
				.getCharSequence(Notification.EXTRA_TEXT).toString());

		helper.completed();
		// completed leaves no notification behind.
		assertEquals(0, manager.size());
	}
}
