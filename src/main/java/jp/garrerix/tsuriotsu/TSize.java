/*
 * Holds a width and height; the no-argument constructor sets both to -1.
 */
package jp.garrerix.tsuriotsu;

class TSize {
	int w;
	int h;
	TSize(){
		w = -1;
		h = -1;
	}
	TSize(int w,int h){
		this.w = w;
		this.h = h;
	}
}
