/*
 * Each symbol string pairs with the integer code of matching suffix; an instance stores one such
 * code plus a position and size.
 */
package jp.garrerix.tsuriotsu;

class Operator {
	static final String STRNEG = "neg";
	static final String STRNOT = "!";
	static final String STRINV = "~";
	static final int NEG = 1;
	static final int NOT = 2;
	static final int INV = 3;
	int operator;
	int pos;
	int size;
}
