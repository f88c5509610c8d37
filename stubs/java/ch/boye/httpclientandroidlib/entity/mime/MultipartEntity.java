/*
 * Stand-in for httpclientandroidlib's MultipartEntity: hands on to Apache httpmime's
 * org.apache.http.entity.mime.MultipartEntity, so the body written is real multipart/form-data.
 */
package ch.boye.httpclientandroidlib.entity.mime;

import java.io.IOException;
import java.io.OutputStream;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.entity.mime.content.ContentBody;

/**
 * Unlike the library class, it implements no HttpEntity: only addPart, getContentLength,
 * getContentType and writeTo are offered.
 */
@SuppressWarnings("deprecation")
public class MultipartEntity
{
	private final org.apache.http.entity.mime.MultipartEntity entity;

	public MultipartEntity(HttpMultipartMode mode)
	{
		entity = new org.apache.http.entity.mime.MultipartEntity(mode.mode);
	}

	public void addPart(String name, ContentBody contentBody)
	{
		entity.addPart(name, contentBody);
	}

	public long getContentLength()
	{
		return entity.getContentLength();
	}

	public Header getContentType()
	{
		final org.apache.http.Header header = entity.getContentType();
		return new Header()
		{
			@Override
			public String getName()
			{
				return header.getName();
			}

			@Override
			public String getValue()
			{
				return header.getValue();
			}
		};
	}

	public void writeTo(OutputStream out) throws IOException
	{
		entity.writeTo(out);
	}
}
