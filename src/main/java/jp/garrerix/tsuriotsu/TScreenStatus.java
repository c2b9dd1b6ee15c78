/*
 * Plain holder of screen, surface and canvas metrics; package code sets and reads the fields
 * directly, with no behaviour.
 */
package jp.garrerix.tsuriotsu;

class TScreenStatus {
	boolean wide;
	int smallestScreenWidthDp;
	int surfaceWidth;
	int surfaceHeight;
	int canvasWidth;
	int canvasHeight;
	int barSize;
	int top;
	int left;
	float density;
	float canvasScale;
	float magnification;
	int screenLayout;
	int screenWidth;
	int screenHeight;
	int densityDpi;
	boolean navigationBarHide;
	boolean multiWindow;
}
