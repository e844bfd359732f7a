/*
 * Installs a crash handler for the whole process when an activity built on this class is created.
 * On an uncaught exception it builds a text report of the exception, its stack trace and its
 * direct cause, logs it, passes it to Global.globalObj.writeFile and exits the process. Each
 * onCreate replaces the default handler, so the most recently created activity's handler is the
 * one in use.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockActivity;

public class BaseActivity extends SherlockActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
	}

	String	report	= "";

	public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {
		public TopExceptionHandler(Activity app) {
			Thread.getDefaultUncaughtExceptionHandler();
		}

		public void uncaughtException(Thread t, final Throwable e) {

			StackTraceElement[] arr = e.getStackTrace();
			report = e.toString() + "\n\n";
			report += "--------- Stack trace ---------\n\n";
			for (int i = 0; i < arr.length; i++) {
				report += "    " + arr[i].toString() + "\n";
			}
			report += "-------------------------------\n\n";

			report += "--------- Cause ---------\n\n";
			// Only one level of cause is followed; deeper causes are left out of the report.
			Throwable cause = e.getCause();
			if (cause != null) {
				report += cause.toString() + "\n\n";
				arr = cause.getStackTrace();
				for (int i = 0; i < arr.length; i++) {
					report += "    " + arr[i].toString() + "\n";
				}
			}
			report += "-------------------------------\n\n";
			Log.e("Report ::", "Report" + report);
			Global.globalObj.writeFile(report, "", "exception");
			System.exit(0);
		}
	}
}
