/*
 * Mutable float x/y point; the no-argument form starts at (0, 0).
 */
package jp.garrerix.tsuriotsu;

class TFPoint {
	float x;
	float y;

	TFPoint() {
		x = 0;
		y = 0;
	}

	TFPoint(float ax, float ay) {
		x = ax;
		y = ay;
	}
}
