/*
 * Stand-in for httpclientandroidlib's Header (a repackaged Apache HttpCore): a header name and value.
 */
package ch.boye.httpclientandroidlib;

public interface Header
{
	String getName();

	String getValue();
}
