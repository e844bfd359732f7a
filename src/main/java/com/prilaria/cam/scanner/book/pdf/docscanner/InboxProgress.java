/*
 * Declares progress callbacks; Global's save and delete threads call the saving and delete
 * start/end pairs.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

public interface InboxProgress {
	public void onStartSaving();

	public void onEndSaving();

	public void onStartDelete();

	public void onEndDelete();
	
	public void onSingleTab();
	
	public void onFinishEdit();
	
	public void onFinishSaveUpload();

}
