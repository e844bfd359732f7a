/*
 * A screen for starting a document, with camera and gallery buttons and a tag picker. Tags are a
 * JSON string array in tags.txt at the app root, seeded with four defaults on first use; the
 * picker lists them, adds or deletes one, and writes the whole array back after each change.
 * Picking a tag closes the dialog and shows the tag in tagstr. Global.globalObj must already
 * exist, because every tag read and write goes through it.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class NewDocument extends AddActivity implements View.OnClickListener{
	TextView tagTextview = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies when the window and views are
		// built.
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.new_documet);
		
		// Both buttons report to this activity's onClick.
		findViewById(R.id.ic_camera).setOnClickListener(this);
		findViewById(R.id.ic_galary).setOnClickListener(this);
		
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		tagTextview = (TextView) findViewById(R.id.tagstr);
		
		
		findViewById(R.id.tag_option).setOnClickListener( new View.OnClickListener() {
			
			public void onClick(View v) {
				// get tags
				final Context mContext = NewDocument.this;
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.mngtag, null);
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

				alertDialog.setView(layout);

				final ListView tagslist = (ListView) layout.findViewById(R.id.tags_list);
				
				// An empty string means no tags are stored yet, which leads to the defaults below.
				String tagstr = Global.globalObj.readFile("", "tags");
				
				final ArrayList<String> tagsAlist = new ArrayList<String>();
				
				if(!tagstr.equals("")){
					try {
						JSONArray ja = new JSONArray(tagstr);
						
						for (int i = 0; i < ja.length(); i++) {
							tagsAlist.add(ja.getString(i));
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					// Saves the four default tags so that later reads find a stored array.
					JSONArray ja = new JSONArray();
					ja.put("UnGrouped");
					ja.put("Receipts");
					ja.put("BusinessCards");
					ja.put("Books");
					
					try {
						for (int i = 0; i < ja.length(); i++) {
							tagsAlist.add(ja.getString(i));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Global.globalObj.writeFile(ja.toString(), "", "tags");
				}
				
				// The adapter wraps tagsAlist itself, so list changes appear after
				// notifyDataSetChanged.
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(NewDocument.this,
						android.R.layout.simple_list_item_1, tagsAlist);
				tagslist.setAdapter(adapter);
				
				final AlertDialog mCategoryPopUpDialog = alertDialog.create();
				mCategoryPopUpDialog.show();
								
				layout.findViewById(R.id.add_tag).setOnClickListener( new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
										
						final EditText input = new EditText(NewDocument.this);
						input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
						
						new AlertDialog.Builder(NewDocument.this)
					    .setTitle("Enter tag to add")
					    .setView(input)
					    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton) {
					    	
					    	String value = input.getText().toString().trim();
					    	if(!value.equals("")){
					    		
					    		// Re-reads the stored array and appends the new tag without
					    		// checking for duplicates, so the same tag can be added twice.
					    		String tagstr = Global.globalObj.readFile("", "tags");
					    		
								try {
									JSONArray ja = new JSONArray(tagstr);
									
									ja.put(value);
									Global.globalObj.writeFile(ja.toString(), "", "tags");
									tagsAlist.add(value);
									adapter.notifyDataSetChanged();
									tagslist.smoothScrollToPosition(tagsAlist.size());
									
								} catch (JSONException e) {
									e.printStackTrace();
								}
					    		
					    	}
					    }
					    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton) {
					      // Canceled.
					    }
					    }).show();
					}
				});
				
				layout.findViewById(R.id.delete_tag).setOnClickListener( new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						
						AlertDialog.Builder builder = new AlertDialog.Builder(NewDocument.this);
						
						// This second adapter uses the same tagsAlist, so the chosen index which
						// points straight to the list entry.
						final ArrayAdapter<String> deleteAdapter = new ArrayAdapter<String>(NewDocument.this,
								android.R.layout.simple_list_item_1, tagsAlist);
						
						builder.setTitle("Select tag to delete");
						builder.setAdapter(deleteAdapter, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
								tagsAlist.remove(which);
								adapter.notifyDataSetChanged();
								
								// Rebuilds the stored array from the in-memory list after the
								// removal, replacing the file's content.
								JSONArray ja = new JSONArray();
								
						    	for (int i = 0; i < tagsAlist.size(); i++) {
									ja.put(tagsAlist.get(i));
								}
								
								Global.globalObj.writeFile(ja.toString(), "", "tags");					
								
							}
						});
						
						builder.create().show();
						
					}
				});
							

				tagslist.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						
						// The chosen tag is only shown on screen; this handler does not save it.
						mCategoryPopUpDialog.dismiss();
						tagTextview.setText(tagsAlist.get(position));
						
					}
					
				});
				
			}
		});
			
	}

	
}
