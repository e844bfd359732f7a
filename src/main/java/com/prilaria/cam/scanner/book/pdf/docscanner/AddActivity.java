/*
 * Builds a PDF from a document's edited page images, then opens, shares, exports or uploads it to
 * Dropbox, and also starts new pages from the camera or the gallery. onClick sets Global's
 * DOC_FOLDER from the name and tag fields before opening the camera or a gallery picker. A picked
 * image is decoded into Global, saved as "Original" and passed on to CropImage. GeneratePdf runs
 * generatePdf off the UI thread, which lists the folder's Edited pages, orders them by the number
 * in their names and writes each one scaled to an A4 page. Upload and export results are recorded
 * with Global.modifyStatusJson, and MainActivity.progress is told after each status change.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code that onActivityResult matches to recognise the gallery pick started in onClick.
	 */
	final int PHOTO_PICK_REQUEST = 1;
	/**
	 * Filled by setfilelistpreview and read by generatePdf, which calls it first.
	 */
	List<SortedPage> filelist_preview = null;
	/**
	 * Absolute path of the last PDF written by generatePdf; the Share branch of onPostExecute
	 * reads it.
	 */
	String pdffilepath = null;
	/**
	 * Set to the same SmartScanner path by both onPreExecute and generatePdf; the Dropbox upload
	 * reads its name and length.
	 */
	File pdfF = null;
	/**
	 * Document names with a pending Dropbox upload; onPostExecute removes the name once an upload
	 * attempt ends.
	 */
	ArrayList<String> inprogressUploads = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies when the window is created.
		this.setTheme(com.actionbarsherlock.R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
	}
	/**
	 * Lists the Edited folder under the current DOC_FOLDER and sorts it by page timestamp. If the
	 * folder is missing, listFiles returns null and the loop throws; a file name without a numeric
	 * '_…' part throws in SortedPage. generatePdf catches both and reports failure.
	 */
	public void setfilelistpreview()
	{
		Global globalins = Global.getInstance(getApplicationContext());
		File root = new File(Global.APP_FOLDER+"/"+globalins.DOC_FOLDER+"/"+"Edited/");
		
		File[] files = root.listFiles();
		filelist_preview = new ArrayList<SortedPage>();
		for(int i=0;i<files.length;i++)
		{
			SortedPage sf = new SortedPage(files[i]);
			filelist_preview.add(sf);
		}
	    Collections.sort(filelist_preview);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks fall through to super without any other handling.
		if (resultCode == RESULT_OK) {
			if (requestCode == PHOTO_PICK_REQUEST) {
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				// Resolves the content Uri to a file path through the MediaStore DATA column.
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
	        	BitmapFactory.Options o = new BitmapFactory.Options();
	        	// RGB_565 takes 2 bytes per pixel instead of the 4 of ARGB_8888, which halves the
	        	// bitmap's memory.
	        	o.inPreferredConfig = Bitmap.Config.RGB_565;
	    		Global.getInstance(getApplicationContext()).setBitmap(BitmapFactory.decodeFile(new File(picturePath).getAbsolutePath(),o));	
	    		Global.globalObj.savePage("Original", null);
    			cursor.close();
    			Intent cropview = new Intent(this, CropImage.class);
    			cropview.putExtra("crop", "true");
    			cropview.putExtra("return-data", true);
    			startActivity(cropview);
    			
    			// The activity stays open when Global.globalObj.addpage is true.
    			if(Global.globalObj.addpage != true)
    				finish();
    		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Before execute, the caller must set option and docfilename, since onPreExecute already calls
	 * option.equals. For uploads it must also set setApi. The options checked are "PDF", "Share",
	 * "Export to SDCard" and "Upload to Dropbox".
	 */
	public class GeneratePdf extends AsyncTask <Void , Void , Void> {

		private DropboxAPI<?> mApi;
		String option=null;
		String mErrorMsg = null;
		String docfilename = null;

		void setApi(DropboxAPI<?> api) {
			mApi = api;
		}
		
		void setFileName (String filename) {
			docfilename = filename;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			File root = new File("/mnt/sdcard/SmartScanner");
			root.mkdir();
			pdfF = new File(root , docfilename+".pdf");

			// The "progress" status is written on the UI thread before the background work starts.
			if(option.equals("Upload to Dropbox")) {
				Global.globalObj.modifyStatusJson("dropbox",docfilename,"progress");
				MainActivity.progress.onFinishSaveUpload();
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			boolean showit=false;
			// The viewer is opened only for the "PDF" option.
			if(this.option.equals("PDF")) {
			showit=true;
			}
			// Nothing is shared, exported or uploaded when the PDF could not be made.
			if (!generatePdf(showit,this.docfilename)) {
				mErrorMsg = "PDF error.  Try again.";
			} else if(this.option.equals("Upload to Dropbox")) {
				try {
					FileInputStream fis = new FileInputStream(pdfF);
					String path = pdfF.getName();
					// The file goes under its bare name and replaces any Dropbox file of the same
					// name; its length comes from pdfF after generatePdf has written it.
					mRequest = mApi.putFileOverwriteRequest(path, fis, pdfF.length(),
					new ProgressListener() {
	                    	@Override
	                    	public long progressInterval() {
	                        	// onProgress is called at most every 500 ms, and it ignores the
	                        	// values.
	                        	return 500;
	                    	}
							@Override
							public void onProgress(long bytes, long total) {
							}
	                	});

	            	if (mRequest != null) {
	                	mRequest.upload();
	            	}

	        	} catch (DropboxUnlinkedException e) {
	            	// This session wasn't authenticated properly or user unlinked
	            	mErrorMsg = "This app wasn't authenticated properly.";
	        	} catch (DropboxFileSizeException e) {
	            	// File size too big to upload via the API
	            	mErrorMsg = "This file is too big to upload";
	        	} catch (DropboxPartialFileException e) {
	            	// The operation was canceled
	            	mErrorMsg = "Upload canceled";
	        	} catch (DropboxServerException e) {
	            	// Server-side exception; the status code gets no special handling here
	            	if (e.error == DropboxServerException._401_UNAUTHORIZED) {
	                	// Unauthorized
	            	} else if (e.error == DropboxServerException._403_FORBIDDEN) {
	                	// Not allowed to access this
	            	} else if (e.error == DropboxServerException._404_NOT_FOUND) {
	                	// Path not found
	            	} else {
	                	// Something else
	            	}
	            	// The server's user-facing message is preferred, and the raw error text is
	            	// used when it is missing.
	            	mErrorMsg = e.body.userError;
	            	if (mErrorMsg == null) {
	                	mErrorMsg = e.body.error;
	            	}
	        	} catch (DropboxIOException e) {
	            	mErrorMsg = "Network error.  Try again.";
	        	} catch (DropboxParseException e) {
	            	mErrorMsg = "Dropbox error.  Try again.";
	        	} catch (DropboxException e) {
	            // Unknown error
	            	mErrorMsg = "Unknown error.  Try again.";
	        	} catch (FileNotFoundException e) {
	        		mErrorMsg = "PDF not found.  Try again.";
       			} catch (IOException e) {
       				mErrorMsg = "IOException.";
       			}
	  		}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void arg) {
			
			// Sharing needs a successful run, because pdffilepath is set during doInBackground.
			if(this.option.equals("Share") && mErrorMsg == null) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("application/pdf");
				share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				Uri uri = Uri.parse("file://"+pdffilepath);
				share.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(share, "Share via"));
			}
			if(this.option.equals("Upload to Dropbox")) {
				inprogressUploads.remove(this.docfilename);
			}
			
			 // An upload or export error is recorded against its own status; Share and PDF only
			 // show it.
			 if (mErrorMsg != null && !(mErrorMsg.equals("")) ) {
                 // A null or empty message counts as success.
                 Toast error = Toast.makeText(getApplicationContext(), mErrorMsg, Toast.LENGTH_LONG);
                 error.show();
                 if(option.equals("Upload to Dropbox"))
                     Global.globalObj.modifyStatusJson("dropbox",docfilename,"failed,try again");
                 else if(option.equals("Export to SDCard"))
                     Global.globalObj.modifyStatusJson("sdcard",docfilename,"failed,try again");
                 MainActivity.progress.onFinishSaveUpload();

             } else if(option.equals("Export to SDCard")) {
                 // For export, success only means the PDF was written to the SmartScanner folder.
                 Global.globalObj.modifyStatusJson("sdcard",docfilename,"saved");
                 MainActivity.progress.onFinishSaveUpload();
             } else if(option.equals("Upload to Dropbox")) {
                 Global.globalObj.modifyStatusJson("dropbox",docfilename,"uploaded");
                 MainActivity.progress.onFinishSaveUpload();
             }

		}
	}
	
	/**
	 * Returns false when the pages could not be read, or the PDF not written or shown.
	 */
	public boolean generatePdf(boolean showit,String docfilename)  {
		try {
			// Reading the folder again here lets the PDF match the pages on disk at this moment;
			// its exceptions go to the catch below.
			setfilelistpreview();

			File root = new File("/mnt/sdcard/SmartScanner");
			root.mkdir();

			pdfF = new File(root , docfilename+".pdf");
			pdffilepath = pdfF.getAbsolutePath();
			
			// A4 with zero margins lets each image fill its page.
			Document document = new Document(PageSize.A4 , 0, 0, 0, 0);				
		 	PdfWriter.getInstance(document, new FileOutputStream(pdffilepath));
			document.open();
			for(int i=0;i< filelist_preview.size();i++)
			{
				Image img = Image.getInstance(filelist_preview.get(i).f.getAbsolutePath());
					
				float widthreq = PageSize.A4.getWidth();
				// The image is fitted to the page width, and to the height if that would overflow.
				// Example: A4 is 595×842 points, so a 1000×2000 image gives 595/1000×2000 = 1190 >
				// 842. It then gets height 842 and width 842/2000×1000 = 421.
				float heightreq = PageSize.A4.getWidth()/img.getWidth()*img.getHeight();
				if(heightreq > PageSize.A4.getHeight())
				{
					heightreq = PageSize.A4.getHeight();
					widthreq = PageSize.A4.getHeight()/img.getHeight()*img.getWidth();
				}
						
				img.scaleAbsoluteWidth(widthreq);
				img.scaleAbsoluteHeight(heightreq);
		
				// Pages are added in ascending timestamp order; each scaled image fits one page.
				document.add(img);	     
			} 

			document.close();	
			// NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
			if(showit) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(pdfF), "application/pdf");
				i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(i);
			}
			return true;
		} catch (Exception e) {	
			 e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public void onClick(View view) {

		int viewId = view.getId();
		Global globalins = Global.getInstance(getApplicationContext());
		switch(viewId) {

			case R.id.ic_camera:
				Log.e("", "ONCLICK:in add activity camera ");
				// The name field is only looked up, not required. A blank name becomes "Doc " plus
				// the current millis. The folder becomes "<name>_<tag>", for example "Bills" and
				// "home" give "Bills_home".
				if (findViewById(R.id.doc_name_input) != null) {
					EditText docname = ((EditText)findViewById(R.id.doc_name_input));
					if(docname.getText().toString().trim().equals("")) {
						docname.setText("Doc "+System.currentTimeMillis());
					}
					
					globalins.DOC_FOLDER = docname.getText().toString().trim()+"_"+((TextView)findViewById(R.id.tagstr)).getText().toString().trim();
					
				}	
				Intent cameraview = new Intent(this, AndroidCamera.class);
				// REORDER_TO_FRONT brings an existing AndroidCamera instance forward rather than
				// stacking another one.
				cameraview.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	
				startActivity(cameraview);
				
				if(Global.globalObj.addpage != true)
    				finish();
				break;
	
			case R.id.ic_galary:
				Log.e("", "ONCLICK:in add activity galery ");
				if (findViewById(R.id.doc_name_input) != null) {
					EditText docname = ((EditText)findViewById(R.id.doc_name_input));
					if(docname.getText().toString().trim().equals("")) {
						docname.setText("Doc "+System.currentTimeMillis());
					}
					
					globalins.DOC_FOLDER = ((EditText)findViewById(R.id.doc_name_input)).getText().toString().trim()+"_"+((TextView)findViewById(R.id.tagstr)).getText().toString().trim();
					
				}	
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				// The chosen image comes back through onActivityResult with PHOTO_PICK_REQUEST.
				startActivityForResult(photoPickerIntent, PHOTO_PICK_REQUEST);
				break;
	
		}
	}

	/**
	 * Upload request built in doInBackground; it stays null until an upload is prepared.
	 */
	private DropboxAPI.UploadRequest mRequest;

	// Orders pages by the timestamp between the last '_' and the last '.' of the file name
	class SortedPage implements Comparable{

	    public File f;
	    public long t;

	    /**
	     * The timestamp is the text between the last '_' and the last '.'. For example,
	     * "scan_1500.jpg" has '_' at 4 and '.' at 9, so substring(5, 9) gives 1500. A name with no
	     * dot throws StringIndexOutOfBoundsException, and a non-numeric part throws
	     * NumberFormatException.
	     */
	    public SortedPage(File file){
	        this.f = file;
	        String filename = f.getName();
	        int lastdot = filename.lastIndexOf('.');
	        int lastus = filename.lastIndexOf('_');
	        this.t = Long.parseLong(filename.substring(lastus+1, lastdot));
	    }

	    @Override
	    public int compareTo(Object o) {
	        long u = ((SortedPage) o).t;
	        // Comparing explicitly avoids the overflow that subtracting two longs and casting to
	        // int could cause.
	        return t < u ? -1
	               : t == u  ? 0
	               : 1;
	    }
	}
}
