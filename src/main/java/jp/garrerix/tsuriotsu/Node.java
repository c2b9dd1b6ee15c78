/*
 * Binary tree node holding expression text, with left and right child links defaulting to null.
 */
package jp.garrerix.tsuriotsu;

class Node {
	String expression;
	Node left, right;
}
