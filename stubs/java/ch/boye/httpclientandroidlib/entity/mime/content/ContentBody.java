/*
 * Stand-in for httpclientandroidlib's ContentBody: a part of a multipart body, an Apache httpmime
 * ContentBody.
 */
package ch.boye.httpclientandroidlib.entity.mime.content;

public interface ContentBody extends org.apache.http.entity.mime.content.ContentBody
{
}
