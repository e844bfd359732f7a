/*
 * Callback that EffectsOnImage's Apply runs after storing its result in Global.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

public interface EffectCallBack {

	public void onApplyEffect();

}
