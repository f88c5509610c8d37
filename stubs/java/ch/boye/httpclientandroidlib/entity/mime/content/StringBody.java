/*
 * Stand-in for httpclientandroidlib's StringBody: a text part of a multipart body, Apache httpmime's
 * StringBody (text/plain, US-ASCII for the one-argument constructor, as in the library).
 */
package ch.boye.httpclientandroidlib.entity.mime.content;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

@SuppressWarnings("deprecation")
public class StringBody extends org.apache.http.entity.mime.content.StringBody implements ContentBody
{
	public StringBody(String text) throws UnsupportedEncodingException
	{
		super(text);
	}

	public StringBody(String text, Charset charset) throws UnsupportedEncodingException
	{
		super(text, charset);
	}
}
