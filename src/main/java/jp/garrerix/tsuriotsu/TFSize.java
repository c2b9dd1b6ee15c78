/*
 * Mutable float width and height; the no-argument form sets both to -1.
 */
package jp.garrerix.tsuriotsu;

class TFSize {
	float w; // 幅
	float h; // 高さ

	TFSize() {
		w = h = -1;
	}

	TFSize(float cx, float cy) {
		w = cx;
		h = cy;
	}
}
