/*
 * Stand-in for httpclientandroidlib's HttpMultipartMode: the multipart modes, handed on to
 * org.apache.http.entity.mime.HttpMultipartMode of Apache httpmime.
 */
package ch.boye.httpclientandroidlib.entity.mime;

public enum HttpMultipartMode
{
	BROWSER_COMPATIBLE(org.apache.http.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE);

	final org.apache.http.entity.mime.HttpMultipartMode mode;

	HttpMultipartMode(org.apache.http.entity.mime.HttpMultipartMode mode)
	{
		this.mode = mode;
	}
}
