/*
 * Keeps shared document state in one lazily created instance and does the file work for scanned
 * pages under APP_FOLDER. getInstance must run first, because it sets the folder, the context and
 * globalObj, and most instance methods go through globalObj. Pages are JPEGs named
 * Page_<pageno>.jpg in the Original, Edited and Thumbnail subfolders of DOC_FOLDER; savePage and
 * deletePage do their work on a new thread and report through progress callbacks. Sync status
 * lives in statusJSon, which is mirrored to statusjson.txt through writeFile and readFile and must
 * be loaded by setStatusJson before either modify method runs.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class Global {
	/**
	 * The shared instance: the first getInstance call creates it and every later call returns it.
	 */
	public static Global globalObj = null;
	/**
	 * getInstance replaces this with a path under external storage, so the starting value only
	 * counts before that call.
	 */
	public static String APP_FOLDER = "DocScanner";
	/**
	 * The current document's folder under APP_FOLDER; the part before its last underscore is its
	 * status key, e.g. Books_1700 gives Books.
	 */
	String DOC_FOLDER = "NewDoc";
	/**
	 * The number in the current page's file names; an Original save sets it from the clock, and
	 * Edited and Thumbnail files saved afterwards reuse it.
	 */
	long pageno = 0;

	/**
	 * When set, the next Original save keeps the current pageno, so it overwrites that page, and
	 * then clears the flag.
	 */
	boolean replace = false;

	static Context mContext = null;
	private Bitmap bitmapimg;
	/**
	 * Holds two maps, sdcard and dropbox, from a document key to a status string such as pending;
	 * it stays null until setStatusJson runs.
	 */
	JSONObject statusJSon = null;
	/**
	 * For documentprogress, savePage fires Preview's delete callbacks when this is set and its
	 * saving callbacks otherwise.
	 */
	boolean addpage = false;

	/**
	 * Keeps only the top 1280 rows of an image taller than 1400 pixels and scales what remains to
	 * 88 by 88, whatever its aspect ratio; e.g. a 1000x2000 image becomes 1000x1280, scaled by
	 * 0.088 and 0.06875.
	 */
	public Bitmap getResizedBitmap(String path) {
		Bitmap bm = BitmapFactory.decodeFile(path);

		int width = bm.getWidth();
		int height = bm.getHeight();

		if (height > 1400) {
			height = 1280;
		}

		int newWidth = 88;
		int newHeight = 88;

		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		Matrix matrix = new Matrix();

		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);
		return resizedBitmap;
	}

	/**
	 * Each call replaces mContext and APP_FOLDER and makes sure a private app directory exists;
	 * only after that does it reuse or create the instance.
	 */
	public static Global getInstance(Context aContext) {
		mContext = aContext;
		String path = Environment.getExternalStorageDirectory().toString();

        APP_FOLDER = path + "/Android/data/com.prilaria.cam.scanner.book.pdf.docscanner/files/";
		File dropBoxDir = Global.mContext.getDir("DocDirecTpRivete",
				Context.MODE_PRIVATE);
		dropBoxDir.mkdirs();

		globalObj = globalObj == null ? new Global() : globalObj;
		return globalObj;
	}

	/**
	 * @param statusvalue
	 *            null for remove
	 */
	public void modifyStatusJson(String statuskey, String foldername,
			String statusvalue) {
		// With no folder given, the key comes from DOC_FOLDER before its last underscore; if there
		// is no underscore, foldername stays null.
		if (foldername == null) {
			int underscoreindex = DOC_FOLDER.lastIndexOf('_');

			if (underscoreindex != -1) {
				foldername = DOC_FOLDER.substring(0, underscoreindex);
			}
		}

		try {
			// get throws JSONException when statuskey is missing; the catch below handles it, so
			// nothing is written.
			JSONObject sdordrop = (JSONObject) statusJSon.get(statuskey);

			if (statusvalue == null) {
				sdordrop.remove(foldername);
			} else {
				sdordrop.put(foldername, statusvalue);
			}

			statusJSon.put(statuskey, sdordrop);

			// Each change saves the whole status object to statusjson.txt at the app root.
			globalObj.writeFile(statusJSon.toString(), "", "statusjson");

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Moves a status entry from oldname to newname in both maps, overwriting any entry already
	 * under newname, then saves; a map without oldname stays unchanged.
	 */
	public void modifyStatusJsonRename(String oldname, String newname) {
		try {
			JSONObject sdcardjson = (JSONObject) statusJSon.get("sdcard");
			if (sdcardjson.has(oldname)) {
				String value = sdcardjson.getString(oldname);
				sdcardjson.remove(oldname);
				sdcardjson.put(newname, value);
			}

			statusJSon.put("sdcard", sdcardjson);

			// If the dropbox lookup fails, the save is skipped even though the sdcard map may
			// already be changed in memory.
			JSONObject dropboxjson = (JSONObject) statusJSon.get("dropbox");
			if (dropboxjson.has(oldname)) {
				String value = dropboxjson.getString(oldname);
				dropboxjson.remove(oldname);
				dropboxjson.put(newname, value);
			}

			statusJSon.put("dropbox", dropboxjson);

			globalObj.writeFile(statusJSon.toString(), "", "statusjson");

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads statuses from statusjson.txt; when the file is empty, it builds them by marking each
	 * document folder pending in both maps and saves the result.
	 */
	public void setStatusJson() {
		String statusjsonstr = globalObj.readFile("", "statusjson");

		// readFile gives an empty string when the file is new; if parsing fails, the error is only
		// printed and statusJSon keeps its previous value.
		if (!statusjsonstr.equals("")) {
			try {
				statusJSon = new JSONObject(statusjsonstr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			statusJSon = new JSONObject();

			JSONObject sdcardjson = new JSONObject();
			JSONObject dropboxjson = new JSONObject();

			File appDirectory = new File(APP_FOLDER + "/");
			File[] doclistfiles = appDirectory.listFiles();

			if (doclistfiles != null) {
				for (int i = 0; i < doclistfiles.length; i++) {
					if (doclistfiles[i].isDirectory()) {

						String filename = doclistfiles[i].getName();

						// Only directories with an underscore count, and folders with the same
						// prefix, such as Books_1 and Books_2, become a single Books key.
						int underscoreindex = filename.lastIndexOf('_');

						if (underscoreindex != -1) {
							try {
								sdcardjson.put(
										filename.substring(0, underscoreindex),
										"pending");
								dropboxjson.put(
										filename.substring(0, underscoreindex),
										"pending");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

			try {
				statusJSon.put("sdcard", sdcardjson);
				statusJSon.put("dropbox", dropboxjson);
			} catch (Exception e) {
				e.printStackTrace();
			}

			globalObj.writeFile(statusJSon.toString(), "", "statusjson");
		}
	}

	/**
	 * Recycles the previous bitmap before storing the new one, so nothing may draw the old one
	 * afterwards; passing null just frees it.
	 */
	public void setBitmap(Bitmap bm) {
		if (globalObj.bitmapimg != null) {
			globalObj.bitmapimg.recycle();
		}

		globalObj.bitmapimg = bm;
	}

	public Bitmap getBitmap() {
		return globalObj.bitmapimg;
	}

	/**
	 * Deletes the current page's three JPEGs on a new thread, so the call returns at once and only
	 * Preview's onEndDelete marks the end.
	 */
	public void deletePage() {

		Thread t = new Thread(new Runnable() {
			public void run() {
				Preview.progress.onStartDelete();
				String pagename;
				// delete edited file

				File appDirectory = new File(APP_FOLDER + "/" + DOC_FOLDER
						+ "/");

				pagename = "Edited/Page_" + pageno + ".jpg";

				File myFile = new File(appDirectory, pagename);
				// Missing files are skipped, and the delete result is only logged.
				if (myFile.exists()) {
					Log.e("", "DSC:Editedfiledelete" + myFile.delete());
				}

				pagename = "Original/Page_" + pageno + ".jpg";

				myFile = new File(appDirectory, pagename);
				if (myFile.exists()) {
					Log.e("", "DSC:Originalfiledelete" + myFile.delete());
				}

				pagename = "Thumbnail/Page_" + pageno + ".jpg";

				myFile = new File(appDirectory, pagename);
				if (myFile.exists()) {
					Log.e("", "DSC:Thumbnailfiledelete" + myFile.delete());
				}

				setBitmap(null);
				Preview.progress.onEndDelete();
			}
		});

		t.start();
	}

	public void savePage(final String type, final String progress) {

		Thread t = new Thread(new Runnable() {
			public void run() {
				if (progress != null) {
					if (progress.equals("inboxprogress")) {
						MainActivity.progress.onStartSaving();
					}
					if (progress.equals("documentprogress")) {
						if (addpage) {
							Preview.progress.onStartDelete();
						} else {
							Preview.progress.onStartSaving();
						}

					}
				}

				// With no bitmap, no file is written, but the start and end callbacks still fire.
				if (bitmapimg != null) {
					Log.e("", "GALLAERY:TYPE IS " + type + "pageno" + pageno);

					// Only an Original save starts a new page: pageno becomes the current time in
					// milliseconds, unless replace asks to overwrite the existing page.
					if (type.equals("Original")) {
						if (!replace) {
							pageno = System.currentTimeMillis();
						} else {
							replace = false;
						}
					}

					File appDirectory = new File(APP_FOLDER + "/"
							+ DOC_FOLDER + "/" + type + "/");
					appDirectory.mkdirs();

					String pagename = "Page_" + pageno + ".jpg";

					File myFile = new File(appDirectory, pagename);
					if (myFile.exists()) {

						myFile.delete();
					}

					// The stream is closed whether or not the write succeeds.
					try (OutputStream fOut = new FileOutputStream(myFile)) {

						Global.globalObj.bitmapimg.compress(
								Bitmap.CompressFormat.JPEG, 70, fOut);

						fOut.flush();

					} catch (Exception e) {
						e.printStackTrace();
					}

					// thumb
					if (type.equals("Edited")) {
						try {
							File icons = new File(APP_FOLDER + "/"
									+ DOC_FOLDER + "/Thumbnail/");
							icons.mkdirs();

							int thumbwidth = 90;
							int thumbheight = 120;

							BitmapFactory.Options o = new BitmapFactory.Options();
							// A bounds-only decode reads the saved file's size without loading
							// pixels, so a sample size can be chosen.
							o.inJustDecodeBounds = true;
							FileInputStream fis = new FileInputStream(myFile);
							BitmapFactory.decodeStream(fis, null, o);
							fis.close();
							int scale = calculateInSampleSize(o, thumbwidth,
									thumbheight);

							BitmapFactory.Options o2 = new BitmapFactory.Options();
							if (scale > 1) {
								o2.inSampleSize = scale;
							}
							o2.inPurgeable = true;
							// RGB_565 uses two bytes per pixel, half of ARGB_8888, which is enough
							// for an opaque JPEG.
							o2.inPreferredConfig = Bitmap.Config.RGB_565;

							Bitmap b = BitmapFactory
									.decodeFile(myFile.getPath(), o2);

							String pagename_tn = "Page_" + pageno + ".jpg";

							File myFile_tn = new File(icons, pagename_tn);
							if (myFile_tn.exists()) {

								myFile_tn.delete();
							}

							try (OutputStream fOut = new FileOutputStream(myFile_tn)) {

								b.compress(Bitmap.CompressFormat.JPEG, 70, fOut);

								fOut.flush();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}

				// The end callbacks match the start callbacks chosen above.
				if (progress != null) {
					if (progress.equals("inboxprogress")) {
						MainActivity.progress.onEndSaving();
					}
					if (progress.equals("documentprogress")) {
						if (addpage) {
							Preview.progress.onEndDelete();
						} else {
							Preview.progress.onEndSaving();
						}
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Compares the longer side with reqHeight and the shorter side with reqWidth, so orientation
	 * doesn't matter, and rounds the ratio on the side whose integer ratio is larger; e.g.
	 * 2480x3508 against 90x120 gives 29 versus 27, so the result is round(29.23) = 29. An image
	 * within both limits gives 1.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Longer and shorter side of the image
		final int height;
		final int width;

		if (options.outHeight < options.outWidth) {
			height = options.outWidth;
			width = options.outHeight;
		} else {
			height = options.outHeight;
			width = options.outWidth;
		}

		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if (height / reqHeight > width / reqWidth) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}
		return inSampleSize;
	}

	/**
	 * Deletes contents depth first, then the folder itself; it returns false when the path is
	 * missing or when something inside could not be deleted.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
		}
		return (path.delete());
	}

	/**
	 * Replaces the content of <filename>.txt in foldername, or in APP_FOLDER when foldername is
	 * blank, creating folders as needed; errors are only printed.
	 */
	public void writeFile(String result, String foldername, String filename) {
		try {
			File directory;
			if (!foldername.trim().equals("")) {
				directory = new File(APP_FOLDER + "/" + foldername
						+ "/");
			} else {
				directory = new File(APP_FOLDER + "/");
			}
			directory.mkdirs();

			File myFile = new File(directory, filename + ".txt");

			if (!myFile.exists()) {
				myFile.createNewFile();
			}

			// The stream opens in truncate mode, so the old content is dropped before the write.
			FileOutputStream fOut = new FileOutputStream(myFile);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			myOutWriter.append(result);

			myOutWriter.close();

			fOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the file's lines joined by newlines, or an empty string when the file is missing,
	 * empty or unreadable; a missing file is created empty.
	 */
	public String readFile(String foldername, String filename) {
		String aBuffer = "";
		try {
			File directory;
			if (!foldername.trim().equals("")) {
				directory = new File(APP_FOLDER + "/" + foldername
						+ "/");
			} else {
				directory = new File(APP_FOLDER + "/");
			}
			directory.mkdirs();

			File myFile = new File(directory, filename + ".txt");
			if (!myFile.exists()) {
				myFile.createNewFile();
			}
			FileInputStream fIn = new FileInputStream(myFile);
			BufferedReader myReader = new BufferedReader(new InputStreamReader(
					fIn));

			String aDataRow = "";

			while ((aDataRow = myReader.readLine()) != null) {
				aBuffer += aDataRow + "\n";
			}

			myReader.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// trim removes the last added newline along with any whitespace at either end of the file.
		return aBuffer.trim();
	}
}
