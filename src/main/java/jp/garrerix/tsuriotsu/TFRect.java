/*
 * Rectangle built from an origin point and a size; both are final references but their fields can
 * be changed in place.
 */
package jp.garrerix.tsuriotsu;

class TFRect {
	final TFPoint origin = new TFPoint();
	final TFSize size = new TFSize();

	TFRect() {
		origin.x = 0;
		origin.y = 0;
		// A -1 width and height, as in TFSize's default, mark an empty rectangle.
		size.w = -1;
		size.h = -1;
	}

	TFRect(float x, float y, float w, float h) {
		origin.x = x;
		origin.y = y;
		size.w = w;
		size.h = h;
	}

	/**
	 * Copies the numbers one by one, so the copy shares no point or size object with rect.
	 */
	TFRect(TFRect rect) {
		origin.x = rect.origin.x;
		origin.y = rect.origin.y;
		size.w = rect.size.w;
		size.h = rect.size.h;
	}
}
