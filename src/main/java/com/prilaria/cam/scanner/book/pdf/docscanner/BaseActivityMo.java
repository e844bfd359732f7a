/*
 * Gives activities built on CropMonitoredActivity the same crash handling as BaseActivity.
 * Creating one sets a process-wide default handler that writes the exception, its frames and its
 * direct cause's frames to the log and to Global.globalObj.writeFile, then exits. A newer
 * activity's onCreate replaces the handler.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class BaseActivityMo extends CropMonitoredActivity {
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
			// Exits straight after the report is written, so no other handler runs for this
			// exception.
			System.exit(0);
		}
	}
}
