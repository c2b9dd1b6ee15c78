/*
 * Public class with no members or behaviour.
 */
package jp.garrerix.tsuriotsu;

public class TScreenShot {
}
