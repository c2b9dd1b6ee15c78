/*
 * Integer rectangle of origin and size; the copy constructor copies values instead of sharing the
 * other rectangle's point and size.
 */
package jp.garrerix.tsuriotsu;

class TRect {
	final TPoint origin = new TPoint();
	final TSize size = new TSize();			// size.w == size.h == -1 is default.
	
	TRect() {
		origin.x = origin.y = 0;
		size.w = size.h = -1;
	}
	
	TRect(int x, int y, int w, int h) {
		origin.x = x;
		origin.y = y;
		size.w = w;
		size.h = h;
	}

	TRect(TRect r) {
		origin.x = r.origin.x;
		origin.y = r.origin.y;
		size.w = r.size.w;
		size.h = r.size.h;
	}
	
}
