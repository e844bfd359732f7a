/*
 * Shows one document's pages in two modes, chosen by the last menu title kept in selected_menu. In
 * "Done" mode a WebView renders every preview image in one HTML table. "Edit" shows a ListView of
 * thumbnails from the document's Thumbnail folder, and tapping a row passes that page's Edited
 * image and page number through Global to CropImage. Other screens report saving and deleting
 * through the static progress callback, whose handlers refresh the list on the UI thread.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Preview extends AddActivity {

	/**
	 * Set in onCreate and called by other code; handlers that touch the adapter post that work
	 * with runOnUiThread, since the list may only change there.
	 */
	public static InboxProgress progress = null;

	List<SortedPage> filelist_edit = null;
	ListView pagelist = null;

	View pageview = null;
	View addpage = null;
	MyWebView mWebView = null;

	/**
	 * Title of the last chosen menu item: onCreateOptionsMenu shows the Done button for any value
	 * but "Done", and row taps act only when it is "Edit".
	 */
	String selected_menu = "Done";
	/**
	 * True between onStartSaving and onEndSaving; while set, row taps are ignored and the row
	 * whose page number equals Global's pageno shows its saving overlay.
	 */
	boolean saving = false;
	/**
	 * editdone records any edit during this screen's life and is reported to MainActivity on back.
	 * localeditdone marks edits since the WebView was last built, so Done rebuilds it only then.
	 */
	boolean editdone = false;
	boolean localeditdone = false;
	PageAdaptor pageada=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(MainActivity.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.overlay);
		findViewById(R.id.ic_camera).setOnClickListener(this);
		findViewById(R.id.ic_galary).setOnClickListener(this);
		
		progress = new InboxProgress() {

			public void onStartSaving() {
				saving = true;
				runOnUiThread(new Runnable() {

					public void run() {
                       pageada.notifyDataSetChanged();
					}
				});
			}

			public void onEndSaving() {
				saving = false;

				runOnUiThread(new Runnable() {

					public void run() {
						pageada.notifyDataSetChanged();

					}
				});

			}

			public void onFinishEdit() {

			}

			public void onStartDelete() {

				runOnUiThread(new Runnable() {

					public void run() {

						pageada.notifyDataSetChanged();

					}
				});
			
			}

			// Rereads the thumbnails. Once none remain, the whole document folder is deleted,
			// MainActivity is told and this screen closes; otherwise the list redraws.
			public void onEndDelete() {

				runOnUiThread(new Runnable() {

					public void run() {

						fetchPageToEdit();
						if (filelist_edit.size() == 0) {
							Global globalins = Global
									.getInstance(getApplicationContext());
							Global.deleteDirectory(new File(Global.APP_FOLDER + "/"
									+ globalins.DOC_FOLDER));
							MainActivity.progress.onEndDelete();
							finish();

						}

						else {
							pageada.notifyDataSetChanged();
						}
						if (Global.globalObj.addpage) {
							pagelist.setSelection(pagelist.getCount() - 1);
						}
					}
				});
			}

			public void onSingleTab() {
				if(getSupportActionBar().isShowing()){
					getSupportActionBar().hide();
				}
				else{
					getSupportActionBar().show();
				}

			}

			public void onFinishSaveUpload() {
				
			}

		};

		// Runs before the adapter is built because getCount reads filelist_edit, which this call
		// creates.
		fetchPageToEdit();

		mWebView = (MyWebView) findViewById(R.id.WebView);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);

		webSettings.setLoadWithOverviewMode(true);

		webSettings.setBuiltInZoomControls(true);

		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);

		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		loadWebView();

		pagelist = (ListView) findViewById(R.id.page_list_edit);
		addpage = findViewById(R.id.add_page);

		pageada = new PageAdaptor(getApplicationContext());
		pagelist.setAdapter(pageada);

		pageview = findViewById(R.id.add_page);

		pagelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				if (selected_menu.equals("Edit") && (!saving)) {

					editdone = true;
					localeditdone = true;
					Global.globalObj.addpage = false;

					// Rows list thumbnails, but editing uses the full image: each "Thumbnail" in
					// the path becomes "Edited", e.g. Doc_1/Thumbnail/page_3.jpg becomes
					// Doc_1/Edited/page_3.jpg.
					String filepath = filelist_edit.get(position).f.getPath()
							.replace("Thumbnail", "Edited");

					Log.e("", "edit it called filepath is " + filepath);

					Bitmap b = BitmapFactory.decodeFile(filepath);
					Global globalins = Global.getInstance(getApplicationContext());
					globalins.setBitmap(b);
					String filename =filelist_edit.get(position).f.getName();

					// The page number is the text between the last underscore and the last dot, so
					// page_12.jpg gives 12; a name of any other shape makes substring or parseLong
					// throw.
					int lastdot = filename.lastIndexOf('.');
					int lastus = filename.lastIndexOf('_');
					globalins.pageno = Long.parseLong(filename.substring(
							lastus + 1, lastdot));
					Intent intent = new Intent(Preview.this, CropImage.class);
					intent.putExtra("crop", "true");
					intent.putExtra("return-data", true);
					intent.putExtra("iseditmode", true);
					startActivity(intent);

				}

			}
		});

	}

	/**
	 * Menu items are told apart only by their titles, so a title changed here must also change in
	 * onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create options menu.

		if (!selected_menu.equals("Done"))
			menu.add("Done").setIcon(R.drawable.abs__ic_cab_done_holo_light)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		else {
			Global.globalObj.addpage = false;
			menu.add("Edit").setIcon(R.drawable.ic_compose_inverse)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			SubMenu subMenu1 = menu.addSubMenu("Action Item");
			subMenu1.add("Delete").setIcon(R.drawable.ic_menu_delete);
			subMenu1.add("Share").setIcon(R.drawable.ic_menu_share);
			subMenu1.add("PDF").setIcon(R.drawable.tab_icon_pdf_normal);
			MenuItem subMenu1Item = subMenu1.getItem();
			subMenu1Item.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_light);

			subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		}

		return true;
	}

	public void loadWebView() {

		// setfilelistpreview fills filelist_preview, which the loop below reads.
		setfilelistpreview();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int displayWidth = display.getWidth();

		String html = "<html><head><style type='text/css'><style>table,th,td{border:1px solid black;border-collapse:collapse;}th,td{hspace=\"2\"}th{text-align:left;}</style></head> <meta name='viewport' content='target-densitydpi=device-dpi,initial-scale=1,minimum-scale=1,user-scalable=yes'/><body style=\"margin: 0; padding: 0  width:100%; height: 100%; \"><table>";
		for (int i = 0; i < filelist_preview.size(); i++) {

			// The src value is unquoted, so spaces in the path become %20 to keep it one
			// attribute. Images are displayWidth - 4 px wide, e.g. 716 px on a 720 px screen.
			html += "<tr><th>"
					+ (i + 1)
					+ "</th></tr><tr><td><img  border=\"0\" margin:\"0\" padding:\"0\" src=file://"
					+ filelist_preview.get(i).f.getPath().replaceAll(" ",
							"%20") + " alt=\"File not available\" width=\""
					+ (displayWidth - 4) + "px\" ></td></tr>";

		}
		html += "</table></body>" + "</html>";
		mWebView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");

	}

	public boolean onOptionsItemSelected(MenuItem item) {

		// "Action Item" is the submenu's title; choosing it only opens the submenu and leaves
		// selected_menu unchanged. Delete, Share and PDF do become selected_menu, but they do not
		// invalidate the menu.
		if(!item.getTitle().toString().equals("Action Item")){
			
			selected_menu = item.getTitle().toString();
			

			// Edit hides the WebView and shows the list and add-page area; invalidateOptionsMenu
			// makes the menu show Done.
			if (selected_menu.equals("Edit")) {
				editdone = true;
				localeditdone = true;
				pagelist.setVisibility(View.VISIBLE);

				mWebView.setVisibility(View.GONE);

				addpage.setVisibility(View.VISIBLE);
				
				invalidateOptionsMenu();

			} else if (selected_menu.equals("Done")) {

				addpage.setVisibility(View.GONE);
				pagelist.setVisibility(View.GONE);

				if (localeditdone) {
					loadWebView();
					localeditdone = false;
				}

				mWebView.setVisibility(View.VISIBLE);
			
				invalidateOptionsMenu();

			}

			else if(selected_menu.equals("Delete")){
				Log.e("", "is it delete " + selected_menu);
				new AlertDialog.Builder(Preview.this)
				.setMessage(
						"Delete " + " this Document, Are You Sure?")
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int id) {
								Global globalins = Global
										.getInstance(getApplicationContext());

								// The delete runs inside the log call, which logs its result. It
								// removes the whole APP_FOLDER/DOC_FOLDER directory.
								Log.e("",
										"deleteddb.f.delete()"
												+ Global.deleteDirectory(new File(Global.APP_FOLDER
														+ "/" + globalins.DOC_FOLDER)));

								Intent inbox = new Intent(Preview.this,
										MainActivity.class);

								// CLEAR_TOP closes the activities above MainActivity when it is
								// already on the back stack, so back does not return here.
								inbox.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(inbox);

							}

						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {

							public void onClick(
									DialogInterface dialog, int id) {

							}
						}).create().show();
				

			}
			

			if (selected_menu.equals("Share") || selected_menu.equals("PDF")) {
				GeneratePdf gpdf = new GeneratePdf();
				gpdf.option = selected_menu;
				Global globalins = Global.getInstance(getApplicationContext()) ;
				String filename = globalins.DOC_FOLDER;
				// The name is DOC_FOLDER cut at its last underscore, e.g. My_Doc_5 gives My_Doc,
				// while the title shows My.
				int underscoreindex = filename.lastIndexOf('_');
				if (underscoreindex != -1)
					filename = filename.substring(0, underscoreindex);

				gpdf.setFileName(filename);
				gpdf.execute();

			}

		
		}
		return true;
	}

	/**
	 * Builds filelist_edit as a new list from the Thumbnail folder, sorted by SortedPage's own
	 * ordering; callers then notify the adapter, which reads the field afresh.
	 */
	public void fetchPageToEdit() {
		Global globalins = Global.getInstance(getApplicationContext());
		// The title cuts DOC_FOLDER at its first underscore, unlike the PDF name, which cuts at
		// the last. A folder name without an underscore is used whole.
		if (globalins.DOC_FOLDER.indexOf("_") != -1)
			setTitle(globalins.DOC_FOLDER.substring(0,
					globalins.DOC_FOLDER.indexOf("_")));
		else
			setTitle(globalins.DOC_FOLDER);
		File docfile = new File(Global.APP_FOLDER
				+ "/" + globalins.DOC_FOLDER + "/" + "Thumbnail" + "/");
		Log.e("", "docfile docfile.getAbsolutePath()" + docfile.getAbsolutePath());
		
		File[] files = docfile.listFiles();
		filelist_edit = new ArrayList<SortedPage>();

		for (int i = 0; i < files.length; i++) {
			SortedPage sf = new SortedPage(files[i]);
			filelist_edit.add(sf);
		}

		Collections.sort(filelist_edit);

	}

	protected void onPause() {
		super.onPause();
		mWebView.clearCache(true);

	}

	public void onBackPressed() {

		
		
		// Back first resets the mode to Done and refreshes the menu, then still finishes through
		// super.onBackPressed.
		if(!selected_menu.equals("Done")){
			selected_menu = "Done";
			invalidateOptionsMenu();
			

		}

		if (editdone)
			MainActivity.progress.onFinishEdit();

		super.onBackPressed();

	}

	protected void onResume() {
		super.onResume();

	}

	public void onClick(View v) {
		
		// The add-page flag is set on every click, before camera or gallery handling passes to
		// AddActivity.
		Global.globalObj.addpage = true;
		switch (v.getId()) {
	    case R.id.ic_camera:
	    	 Log.e("","ONCLICK:in preview CAMERA");
		    super.onClick(v);
		    break;
	    case R.id.ic_galary: 
	    	Log.e("","ONCLICK:in preview GALLERY");
		    super.onClick(v);
	    break;	
		default:
			break;
		}
		
	}

	class PageAdaptor extends BaseAdapter {

		LayoutInflater minflater = null;
		Context context = null;

		PageAdaptor(Context mcontext) {

			minflater = LayoutInflater.from(mcontext);
			context = mcontext;

		}

		public int getCount() {
			return filelist_edit.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {

				convertView = minflater.inflate(R.layout.pagerow, null);

				holder = new ViewHolder();

				holder.pageno = (TextView) convertView.findViewById(R.id.pageno);
				holder.pageimg = (ImageView) convertView
						.findViewById(R.id.docimg);

				holder.do_it = (ImageView) convertView
						.findViewById(R.id.do_it_img);
			
				holder.savingUI=(LinearLayout)convertView.findViewById(R.id.saving_ui);

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();

			}
			String filename = filelist_edit.get(position).f.getName();
			int lastdot = filename.lastIndexOf('.');
			int lastus = filename.lastIndexOf('_');

			// Only the row being saved shows the overlay: its file number must equal Global's
			// pageno, set when that row was tapped. INVISIBLE keeps the overlay's space, so the
			// row height does not change.
			if(saving && Global.globalObj.pageno == Long.parseLong(filename.substring(lastus + 1, lastdot)))
				{
				holder.savingUI.setVisibility(View.VISIBLE);
				}
			else{
				
				holder.savingUI.setVisibility(View.INVISIBLE);
				
			}
			
			holder.pageno.setText("" + (position + 1));

			holder.pageimg.setImageBitmap(BitmapFactory
					.decodeFile(filelist_edit.get(position).f.getPath()));

			return convertView;

		}

	}

	class ViewHolder {
		TextView pageno;
		ImageView pageimg;
		LinearLayout savingUI;

		ImageView delete_it;
		ImageView do_it;

	}
}
