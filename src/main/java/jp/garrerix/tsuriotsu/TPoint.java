/*
 * Mutable integer x/y pair; the no-argument constructor starts at origin.
 */
package jp.garrerix.tsuriotsu;

class TPoint {
	int x;
	int y;
	TPoint() {
		x = y = 0;
	}
	TPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
