/*
 * Wraps an OpenCV Rect so that area, corners, ordering and containment all read from the wrapped
 * rectangle. The inherited Rect fields keep the defaults set by super().
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

import org.opencv.core.Point;
import org.opencv.core.Rect;

class RectL extends Rect implements Comparable<RectL> {
	Rect r = null;

	@Override
	public double area() {
		return r.area();
	}

	public RectL(Rect r) {
		super();
		this.r = r;
	}

	@Override
	public Point tl() {
		return r.tl();
	}

	@Override
	public Point br() {
		return r.br();
	}

	@Override
	public int compareTo(RectL another) {

		// Largest area first: each area is truncated to int before subtracting, so comparing an
		// area of 20 against 50 gives 30 and places the smaller one later.
		return (int) another.area() - (int) area();
	}

	/**
	 * True when rl lies inside or equals this rectangle. An
	 * empty rectangle never contains another.
	 */
	public boolean include(RectL rl) {
		// Converts to left, top, right and bottom, e.g. x 2 and width 5 give left 2 and right 7.
		android.graphics.Rect r1 = new android.graphics.Rect(r.x,
				r.y, r.x + r.width, r.y + r.height);

		android.graphics.Rect r2 = new android.graphics.Rect(rl.r.x,
				rl.r.y, rl.r.x + rl.r.width, rl.r.y
						+ rl.r.height);

		if (r1.contains(r2))
			return true;

		return false;

	}

}
