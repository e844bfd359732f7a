package com.prilaria.cam.scanner.book.pdf.docscanner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session.AccessType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The inbox and the program's start: one row per document folder with its thumbnail and its SD
 * card and Dropbox status. A tapped row opens Preview; a row's do_it offers export, upload and
 * rename.
 */
public class MainActivity extends AddActivity {

	public static int THEME = R.style.Theme_Sherlock_Light;

	/**
	 * Static, so Global, Preview and GeneratePdf reach the inbox from any screen and thread.
	 */
	public static InboxProgress progress = null;

	// The Dropbox session in use links itself in startAuthentication, so the keys are not checked.
	final static private String APP_KEY = "app_key";
	final static private String APP_SECRET = "app_secret";

	DropboxAPI<AndroidAuthSession> mApi = null;
	List<File> doclist = new ArrayList<File>();
	DocAdaptor docada = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every callback may come from a worker thread, so views change only on the UI thread.
		progress = new InboxProgress() {

			public void onStartSaving() {
				runOnUiThread(new Runnable() {
					public void run() {
						getSupportActionBar().setSubtitle("Saving page...");
					}
				});
			}

			public void onEndSaving() {
				refreshDocs();
			}

			public void onStartDelete() {

			}

			// Preview deleted the last page of DOC_FOLDER, and with it the document.
			public void onEndDelete() {
				Global.globalObj.modifyStatusJson("sdcard", null, null);
				Global.globalObj.modifyStatusJson("dropbox", null, null);
				refreshDocs();
			}

			public void onSingleTab() {

			}

			public void onFinishEdit() {
				refreshDocs();
			}

			public void onFinishSaveUpload() {
				refreshDocs();
			}
		};

		Global.getInstance(getApplicationContext()).setStatusJson();

		mApi = new DropboxAPI<AndroidAuthSession>(new AndroidAuthSession(new AppKeyPair(
				APP_KEY, APP_SECRET), AccessType.APP_FOLDER));

		ListView doclistview = new ListView(this);
		setContentView(doclistview);
		docada = new DocAdaptor(this);
		doclistview.setAdapter(docada);
		doclistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Global.globalObj.DOC_FOLDER = doclist.get(position).getName();
				startActivity(new Intent(MainActivity.this, Preview.class));
			}
		});
	}

	/**
	 * The list is read again whenever the inbox comes to the front, e.g. after a new document or a
	 * deleted one.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refreshDocs();
	}

	public void refreshDocs() {
		runOnUiThread(new Runnable() {
			public void run() {
				getSupportActionBar().setSubtitle(null);
				doclist.clear();
				File[] files = new File(Global.APP_FOLDER).listFiles();
				if (files != null) {
					Arrays.sort(files);
					for (int i = 0; i < files.length; i++) {
						if (files[i].isDirectory() && files[i].getName().lastIndexOf('_') != -1) {
							doclist.add(files[i]);
						}
					}
				}
				docada.notifyDataSetChanged();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("New").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle().toString().equals("New")) {
			// NewDocument closes once the camera or the gallery takes over.
			Global.globalObj.addpage = false;
			startActivity(new Intent(this, NewDocument.class));
		}
		return true;
	}

	/**
	 * Export to SDCard and Upload to Dropbox run a GeneratePdf on the document's Edited pages.
	 * Rename moves the folder and its statuses.
	 */
	void showDocActions(final File docfolder) {
		final String foldername = docfolder.getName();
		final String docname = foldername.substring(0, foldername.lastIndexOf('_'));
		final String tag = foldername.substring(foldername.lastIndexOf('_') + 1);
		final String[] actions = { "Export to SDCard", "Upload to Dropbox", "Rename" };

		new AlertDialog.Builder(this).setTitle(docname)
				.setItems(actions, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						if (actions[which].equals("Rename")) {
							renameDoc(docfolder, docname, tag);
							return;
						}
						GeneratePdf gpdf = new GeneratePdf();
						gpdf.option = actions[which];
						gpdf.setFileName(docname);
						if (gpdf.option.equals("Upload to Dropbox")) {
							// One upload per document at a time.
							if (inprogressUploads.contains(docname)) {
								return;
							}
							if (!mApi.getSession().isLinked()) {
								mApi.getSession().startAuthentication(MainActivity.this);
							}
							inprogressUploads.add(docname);
							gpdf.setApi(mApi);
						}
						Global.globalObj.DOC_FOLDER = foldername;
						gpdf.execute();
					}
				}).create().show();
	}

	void renameDoc(final File docfolder, final String docname, final String tag) {
		final EditText input = new EditText(this);
		input.setText(docname);

		new AlertDialog.Builder(this).setTitle("Enter new name").setView(input)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString().trim();
						if (!value.equals("")) {
							if (docfolder.renameTo(new File(Global.APP_FOLDER, value + "_" + tag)))
								Global.globalObj.modifyStatusJsonRename(docname, value);
							refreshDocs();
						}
					}
				}).setNegativeButton("Cancel", null).show();
	}

	class DocAdaptor extends BaseAdapter {

		LayoutInflater minflater = null;

		DocAdaptor(Context mcontext) {
			minflater = LayoutInflater.from(mcontext);
		}

		public int getCount() {
			return doclist.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = minflater.inflate(R.layout.inboxrow, null);
			}
			final File docfolder = doclist.get(position);
			String foldername = docfolder.getName();
			String docname = foldername.substring(0, foldername.lastIndexOf('_'));

			Global globalins = Global.globalObj;
			((TextView) convertView.findViewById(R.id.docname)).setText(docname
					+ "\nSD card: " + globalins.statusJSon.optJSONObject("sdcard").optString(docname, "pending")
					+ "\nDropbox: " + globalins.statusJSon.optJSONObject("dropbox").optString(docname, "pending"));

			ImageView docimg = (ImageView) convertView.findViewById(R.id.docimg);
			File[] pages = new File(docfolder, "Thumbnail").listFiles();
			if (pages != null && pages.length > 0) {
				List<SortedPage> sorted = new ArrayList<SortedPage>();
				for (File page : pages)
					sorted.add(new SortedPage(page));
				docimg.setImageBitmap(globalins.getResizedBitmap(Collections.min(sorted).f.getPath()));
			} else {
				docimg.setImageBitmap(null);
			}

			convertView.findViewById(R.id.do_it).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDocActions(docfolder);
				}
			});
			return convertView;
		}
	}
}
