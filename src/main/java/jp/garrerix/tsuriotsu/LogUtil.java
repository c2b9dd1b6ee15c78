/*
 * The log method accepts a message string and discards it, producing no output.
 */
package jp.garrerix.tsuriotsu;

public class LogUtil
{
	@SuppressWarnings("UnusedDeclaration")
	public static final void log(final String txt)
	{
	}
}
