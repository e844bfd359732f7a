/*
 * Activity that applies one image effect to the bitmap held in Global and lets the user keep or
 * discard it; the effect is chosen by the "type" extra. onCreate starts GetEnancedImage, which
 * shows the current bitmap with a wait message. It then computes resultimg on a background thread
 * as greyscale, raised contrast, both, or a reload of the saved original page. When done, it
 * displays resultimg and enables Apply. Apply writes resultimg back to Global and notifies
 * CropImage.effectcallback before finishing. The report field is shared with TopExceptionHandler,
 * which records crashes.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;

public class EffectsOnImage extends Activity {

	ImageViewTouch imgvt = null;
	ProgressBar pb = null;
	/**
	 * Written by the background task and read by onPostExecute and the Apply listener; it stays
	 * null until the task assigns it.
	 */
	Bitmap resultimg = null;
	Button apply = null;
	LinearLayout effectDialog = null;
	/**
	 * Effect name from the "type" extra, one of "reedit", "bw", "contrast" or "gray"; stays null
	 * when the intent carries no extras.
	 */
	String effecttype = null;
	TextView effecttextView = null;
	String report = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Log uncaught exceptions and write them to a file
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
		setContentView(R.layout.singleimage);
		effecttextView = (TextView) findViewById(R.id.effecttext);
		imgvt = (ImageViewTouch) findViewById(R.id.imageviewtouch);
		pb = (ProgressBar) findViewById(R.id.progressBar1);
		imgvt.setSize(getResources().getDisplayMetrics().widthPixels,
				getResources().getDisplayMetrics().heightPixels);
		effectDialog = (LinearLayout) findViewById(R.id.effectsdialog);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			effecttype = extras.getString("type");
		}

		GetEnancedImage gsi = new GetEnancedImage();
		gsi.execute();
		apply = (Button) findViewById(R.id.apply);
		// Stays disabled until onPostExecute runs, so Apply cannot push a result into Global
		// before the task has produced one.
		apply.setEnabled(false);
		apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.globalObj.setBitmap(resultimg);
				// CropImage.effectcallback must already be assigned by CropImage; by the time it
				// runs, Global already holds the new bitmap.
				CropImage.effectcallback.onApplyEffect();
				finish();
			}
		});

		findViewById(R.id.cancel)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	/**
	 * @param src
	 *            -- source bitmap
	 * @param weight
	 *            -- sharpen weight
	 * @return bitmap -- converted bitmap
	 */
	public Bitmap sharpenImage(Bitmap src, double weight) {

		double[][] SharpConfig = new double[][] { { 0, -2, 0 },
				{ -2, weight, -2 }, { 0, -2, 0 } };

		ImageHelper convMatrix = new ImageHelper(3);
		convMatrix.applyConfig(SharpConfig);
		// Factor equals the sum of the kernel entries, weight plus four -2 neighbours; for
		// example, weight 11 gives 11 - 8 = 3.
		convMatrix.Factor = weight - 8;

		return ImageHelper.computeConvolution3x3(src, convMatrix);
	}

	/**
	 * @param original
	 *            --bitmap image
	 * @param Value
	 *            -- contrast value
	 * @return bitmap
	 */
	public Bitmap AdjustContrast(Bitmap original, float Value) {
		Bitmap newBitmap = Bitmap.createBitmap(original.getWidth(),
				original.getHeight(), original.getConfig());

		float contrast = (100 + Value);

		try {
			float normalizedPixel, newPixel, ratio;
			int A = 0, R = 0, G = 0, B = 0;
			int nPixel = 0;
			int[] oldPixels = new int[original.getWidth() * original.getHeight()];

			// With Value 50, contrast is 150, and squaring 1.5 gives ratio 2.25.
			ratio = contrast / 100.0f;
			ratio = ratio * ratio;

			original.getPixels(oldPixels, 0, original.getWidth(), 0, 0,
					original.getWidth(), original.getHeight());
			// Each pixel is rewritten in place and independently of the others, so walking the
			// array backwards gives the same result as walking it forwards.
			for (int i = oldPixels.length - 1; i >= 0; i--) {
				// The arithmetic shift keeps the alpha byte's sign, but shifting it back left by
				// 24 restores the same top byte.
				A = oldPixels[i] >> 24;
				R = (oldPixels[i] >> 16) & 0xFF;
				G = (oldPixels[i] >> 8) & 0xFF;
				B = oldPixels[i] & 0xFF;

				normalizedPixel = (float) R / 255.0f;
				// Stretches the channel around mid-grey. With ratio 2.25, R=100 gives
				// ((0.392-0.5)*2.25+0.5)*255, about 65.6, which is cast to 65. R=200 gives about
				// 290.6, which is clamped to 255.
				newPixel = ((normalizedPixel - 0.5f) * ratio) + 0.5f;
				newPixel = 255.0f * newPixel;

				R = (int) newPixel;
				if (R > 255)
					R = 255;
				if (R < 0)
					R = 0;

				normalizedPixel = (float) G / 255.0f;
				newPixel = ((normalizedPixel - 0.5f) * ratio) + 0.5f;
				newPixel = 255.0f * newPixel;

				G = (int) newPixel;
				if (G > 255)
					G = 255;
				if (G < 0)
					G = 0;

				normalizedPixel = (float) B / 255.0f;
				newPixel = ((normalizedPixel - 0.5f) * ratio) + 0.5f;
				newPixel = 255.0f * newPixel;

				B = (int) newPixel;
				if (B > 255)
					B = 255;
				if (B < 0)
					B = 0;

				nPixel = A << 24 | R << 16 | G << 8 | B;
				oldPixels[i] = nPixel;
			}

			newBitmap.setPixels(oldPixels, 0, original.getWidth(), 0, 0,
					original.getWidth(), original.getHeight());
		} catch (Exception e) {

		}

		return newBitmap;

	}

	/**
	 * @param b
	 *            -- bitmap
	 * @return gray scaled bitmap
	 */
	public Bitmap greyScaler(Bitmap b) {
		Bitmap grayscaleBitmap = Bitmap.createBitmap(b.getWidth(),
				b.getHeight(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(grayscaleBitmap);
		Paint paint = new Paint();
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 turns each pixel into a weighted luminance, so R, G and B come out equal.
		matrix.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		paint.setColorFilter(filter);
		canvas.drawBitmap(b, 0, 0, paint);
		return grayscaleBitmap;
	}

	public class GetEnancedImage extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			effectDialog.setVisibility(View.VISIBLE);
			effecttextView.setText("Please wait..");

			// Shows the unprocessed bitmap while the effect is being computed.
			imgvt.setImageBitmap(Global.globalObj.getBitmap());
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Bitmap bmtoprocessBitmap = Global.globalObj.getBitmap();

			// For "reedit", the result is the saved original page file: pageno 3 reads
			// APP_FOLDER/DOC_FOLDER/Original/Page_3.jpg. Calling mkdirs first makes sure that
			// folder exists.
			if (effecttype.equals("reedit")) {

				File appDirectory = new File(Global.APP_FOLDER + "/"
						+ Global.globalObj.DOC_FOLDER + "/Original/");
				appDirectory.mkdirs();
				String pagename = "Page_" + Global.globalObj.pageno + ".jpg";
				File file = new File(appDirectory, pagename); // bitmap path is
																// getting here
				resultimg = BitmapFactory.decodeFile(file.getAbsolutePath()); // converting
																				// to
																				// bitmap
																				// for
																				// re-edit
			}

			// These are separate ifs, but the type names differ, so at most one of them matches.
			// "bw" greyscales first and then raises contrast by 50. An unrecognised type leaves
			// resultimg null.
			if (effecttype.equals("bw"))
				resultimg = AdjustContrast(greyScaler(bmtoprocessBitmap),
						50.0f);

			if (effecttype.equals("contrast"))
				resultimg = AdjustContrast(bmtoprocessBitmap, 50.0f);

			if (effecttype.equals("gray"))
				resultimg = greyScaler(bmtoprocessBitmap);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			imgvt.setImageBitmap(resultimg);
			effectDialog.setVisibility(View.INVISIBLE);
			// Only now can Apply hand resultimg to Global.
			apply.setEnabled(true);
			super.onPostExecute(result);
		}
	}

	/**
	 * Builds a text report of the stack trace and any cause, logs it, writes it through Global,
	 * then closes the activity and ends the process, as the other screens' handlers do.
	 */
	public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

		public TopExceptionHandler(Activity app) {
			Thread.getDefaultUncaughtExceptionHandler();
		}

		@SuppressWarnings("static-access")
		public void uncaughtException(Thread t, Throwable e) {

			StackTraceElement[] arr = e.getStackTrace();
			// The assignment replaces any earlier report content rather than appending to it.
			report = e.toString() + "\n\n";
			report += "--------- Stack trace ---------\n\n";

			for (int i = 0; i < arr.length; i++) {
				report += "    " + arr[i].toString() + "\n";
			}
			report += "-------------------------------\n\n";

			// If the exception was thrown in a background thread inside
			// AsyncTask, then the actual exception can be found with getCause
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

			// The report is stored before finish and System.exit end the activity and the process.
			Global.globalObj.writeFile(report, "", "exception");

			finish();
			// The looper that threw is dead, so the process must end rather than stay frozen.
			System.exit(0);
		}
	};
}
