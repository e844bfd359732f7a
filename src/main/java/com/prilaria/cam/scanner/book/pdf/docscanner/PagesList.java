/*
 * Shows the pages of one scanned document as a list inside an inflated overlay layout.
 * refreshPages reads every entry of the document's folder on external storage and wraps each entry
 * in a SortedFile. It orders them by the number after the last underscore, then tells the adapter
 * to redraw. Each row shows the file name and a resized image, and its edit icon stores the
 * decoded file in the Global singleton before opening CropImage. Only the one-argument constructor
 * creates the list and adapter, so refreshPages needs a view built that way.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PagesList extends LinearLayout {

	Context mContext =null;
	/**
	 * Shared by refreshPages and PageAdaptor; it is cleared and refilled in place, so the adapter
	 * always reads the same list object.
	 */
	List<SortedFile> filelist=null;
	PageAdaptor pageAdaptor=null;
	
	public PagesList(Context context) {
		super(context);
		Log.e("","Pages list called..");
		mContext = context;
		
		LayoutInflater inflater = (LayoutInflater)(mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)) ;
		inflater.inflate(R.layout.overlay, this, true);
		
	
		ListView pagelist =(ListView)findViewById(R.id.page_list_edit);
		// overlay keeps the list hidden until Preview's Edit; this view is there to show it.
		pagelist.setVisibility(View.VISIBLE);
		filelist = new ArrayList<SortedFile>();
		pageAdaptor = new PageAdaptor(mContext);
		pagelist.setAdapter(pageAdaptor);
	}

	public PagesList(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	
	public void refreshPages(String DocName){
		
		

		String absolutePFpath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		// Pages live in <external storage>/DocScanner/<DocName>/, e.g. DocName "Bill" gives
		// .../DocScanner/Bill/.
		String edited = absolutePFpath + "/DocScanner/" + DocName + "/";
		

		File docfile = new File(edited);

		File[] files = docfile.listFiles();
	
		filelist.clear();

		for (int i = 0; i < files.length; i++) {
			SortedFile sf = new SortedFile(files[i]);
			filelist.add(sf);
		}

		// Sorting uses SortedFile.compareTo, so page_2 comes before page_10 even though it sorts
		// after it as text.
		Collections.sort(filelist);
		
		pageAdaptor.notifyDataSetChanged();
		
	}
	
	class PageAdaptor extends BaseAdapter {

		LayoutInflater minflater = null;
		Context context = null;

		PageAdaptor(Context mcontext) {

			minflater = LayoutInflater.from(mcontext);
			context = mcontext;

		}

		public int getCount() {
			return filelist.size();
		}

		/**
		 * getItem and getItemId carry no data; rows are found by their position in filelist.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {

				convertView = minflater.inflate(R.layout.inboxrow, null);

				holder = new ViewHolder();

				holder.pagename = (TextView) convertView
						.findViewById(R.id.docname);
				holder.pageimg = (ImageView) convertView
						.findViewById(R.id.docimg);

				holder.do_it = (ImageView) convertView
						.findViewById(R.id.do_it);

				holder.do_it.setOnClickListener(
						new View.OnClickListener() {
					
							public void onClick(View v) {
								
								Log.e("","edit it called");
								
								// The decoded page is handed to CropImage through the Global
								// singleton, not through the intent. The row's current position
								// is its tag, since rows are recycled.
								Bitmap b = BitmapFactory
										.decodeFile(filelist
												.get((Integer) v.getTag()).f
												.getPath());
								Global.getInstance(mContext).setBitmap(b);
								Intent intent = new Intent(mContext,
										CropImage.class);
								intent.putExtra("crop", "true");

								intent.putExtra("return-data", true);
								mContext.startActivity(intent);
								
								
							}
						});

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();

			}

			holder.do_it.setTag(position);
			holder.pagename.setText(filelist.get(position).filename);

	
			 // The row image comes from Global's resized copy of the file, not the full decode
			 // used for editing.
			 holder.pageimg.setImageBitmap(Global.globalObj.getResizedBitmap(filelist.get(position).f
						.getPath())); 


			return convertView;

		}

	}

	
	/**
	 * Pairs a page file with the number taken from its name, which is its sort key.
	 */
	public class SortedFile implements Comparable<SortedFile> {
		String filename = null;
		int pos = 0;
		File f = null;

		public SortedFile(File f) {
			this.f = f;
			String fname = f.getName();
			filename = fname;
			int lastus = fname.lastIndexOf('_');
			// Everything after the last underscore must be digits, else parseInt throws: "scan_7"
			// gives 7. A name with no underscore is parsed whole, since lastIndexOf returns -1.
			pos = Integer.parseInt(fname.substring(lastus + 1));

		}

		@Override
		public int compareTo(SortedFile another) {
			// Ascending by pos: 3 against 7 gives -4, so page 3 comes first.
			return this.pos - another.pos;
		}

	}
	
	class ViewHolder {
		TextView pagename;
		ImageView pageimg;

		ImageView delete_it;
		ImageView do_it;

	}
}
