/*
 * A LinearLayout subclass with no added behaviour; the two-argument constructor lets it be
 * inflated from XML.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ManageTag extends  LinearLayout{
	
	
	public ManageTag(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ManageTag(Context context) {
		super(context);
	}

}
