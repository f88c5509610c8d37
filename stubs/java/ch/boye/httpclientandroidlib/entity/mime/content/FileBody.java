/*
 * Stand-in for httpclientandroidlib's FileBody: a file part of a multipart body, Apache httpmime's
 * FileBody.
 */
package ch.boye.httpclientandroidlib.entity.mime.content;

import java.io.File;

@SuppressWarnings("deprecation")
public class FileBody extends org.apache.http.entity.mime.content.FileBody implements ContentBody
{
	public FileBody(File file, String mimeType)
	{
		super(file, mimeType);
	}
}
