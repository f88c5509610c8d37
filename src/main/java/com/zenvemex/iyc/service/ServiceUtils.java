/*
 * Runs the app's HTTP requests on AsyncTask background threads and hands each result back on the
 * main thread through callback interfaces. Every performConnection overload fills in defaults and
 * reaches the seven-argument version. That version builds headers from the stored session and
 * device, writes either a URL-encoded form or a multipart body holding a recompressed image, and
 * reads the reply from the input or error stream. doInBackground passes the response text,
 * connection and exception to onPostExecute in a map. There, an error reply whose first error is
 * an expired access token triggers a session revalidation and a replay of the same request with
 * the same handler, while other invalid-grant errors clear stored user data first.
 */
package com.zenvemex.iyc.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.webkit.URLUtil;

import ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.FileBody;
import ch.boye.httpclientandroidlib.entity.mime.content.StringBody;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.model.gson.GsonApplication;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.util.RequestTemplate;
import com.zenvemex.iyc.util.RequestTemplateMedia;
import com.zenvemex.iyc.util.RequestTemplateMetadata;
import com.zenvemex.iyc.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class ServiceUtils {
    /**
     * Only POST and PUT cause a request body to be written; with any other method the parameters
     * map is not sent.
     */
    public final static String GET_METHOD = "GET";
    public final static String POST_METHOD = "POST";
    public final static String PUT_METHOD = "PUT";

    /**
     * Receives the reply body as a String or null, the connection used, and any exception caught
     * while sending or reading; all three are null when the task is cancelled or the status code
     * cannot be read.
     */
    public interface ConnectionCompletionHandler {
        void call(Object response, HttpURLConnection urlConnection, Exception exception);
    }
    /**
     * Reports only whether an operation succeeded; used here as the callback for session
     * revalidation.
     */
    public interface CompletionHandler {
        void call(boolean success);
    }
    /**
     * Reports success together with a server error object.
     */
    public interface CompletionHandlerWithError {
        void call(boolean success, GsonOpen010Error validateError);
    }

    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /**
     * Plain request without the access token: session defaults to false, and no template or media
     * is sent.
     */
    public static AsyncTask<Void, Void, HashMap<String, Object>> performConnection(final String urlString, final HashMap<String, String> parameters, final String method, final ConnectionCompletionHandler completionHandler) {
        return performConnection(urlString, parameters, false, method, completionHandler);
    }

    /**
     * Adds the session flag; with true, the stored access token is sent as a bearer Authorization
     * header.
     */
    public static AsyncTask<Void, Void, HashMap<String, Object>> performConnection(final String urlString, final HashMap<String, String> parameters, final boolean session, final String method, final ConnectionCompletionHandler completionHandler) {
        return performConnection(urlString, parameters, session, null, null, method, completionHandler);
    }

    /**
     * Form request whose body also carries the template's encoded metadata after the parameters.
     */
    public static AsyncTask<Void, Void, HashMap<String, Object>> performConnection(final String urlString, final HashMap<String, String> parameters, final boolean session, final RequestTemplate requestTemplate, final String method, final ConnectionCompletionHandler completionHandler) {
        return performConnection(urlString, parameters, session, null, requestTemplate, method, completionHandler);
    }

    /**
     * Multipart upload of the template's image plus the parameters, with no metadata.
     */
    public static AsyncTask<Void, Void, HashMap<String, Object>> performConnection(final String urlString, final HashMap<String, String> parameters, final boolean session, final RequestTemplateMedia requestTemplateMedia, final String method, final ConnectionCompletionHandler completionHandler) {
        return performConnection(urlString, parameters, session, requestTemplateMedia, null, method, completionHandler);
    }

    /**
     * Starts the task immediately and returns it; cancelling it makes onCancelled report all-null
     * values instead of a response. All arguments are final because the anonymous task and the
     * retry callback capture them and replay the call with identical values.
     */
    public static AsyncTask<Void, Void, HashMap<String, Object>> performConnection(final String urlString, final HashMap<String, String> parameters, final boolean session, final RequestTemplateMedia requestTemplateMedia, final RequestTemplate requestTemplate, final String method, final ConnectionCompletionHandler completionHandler) {
        return new AsyncTask<Void, Void, HashMap<String, Object>>() {
            @Override
            protected HashMap<String, Object> doInBackground(Void... params) {
                HttpURLConnection urlConnection = null;
                String response = null;
                Exception exception = null;

                try {
                    URL url = new URL(urlString);

                    if(url.getProtocol().toLowerCase().equals("https")) {
                        HttpsURLConnection https = (HttpsURLConnection)url.openConnection();
                        urlConnection = https;
                    }
                    else {
                        urlConnection = (HttpURLConnection)url.openConnection();
                    }

                    // Both limits are in milliseconds, so the connect and each read may each wait
                    // up to 30 seconds before an exception is recorded.
                    urlConnection.setConnectTimeout(30000);
                    urlConnection.setReadTimeout(30000);

                    try {
                        urlConnection.setRequestMethod(method);

                        GsonApplication application = ConfigurationService.loadServerPreferencesFromJson(ApplicationController.getApplication());

                        // The debug cookie is added only when the configured server name equals
                        // one of the three listed names exactly, with a case-sensitive match.
                        if (application.getName().equals("Dev Alpha Server") || application.getName().equals("Dev Bravo Server") || application.getName().equals("Dev Charlie Server")){
                            urlConnection.setRequestProperty("Cookie", "XDEBUG_SESSION=XDEBUG_PHPSTORM");
                        }

                        // Headers must be set here, before the body stream is opened, because
                        // request properties cannot be changed once the connection is established.
                        for(Map.Entry<String, String> header : getHeadersWithSession(session).entrySet()) {
                            urlConnection.setRequestProperty(header.getKey(), header.getValue());
                        }

                        // Multipart uploads skip this because their content type, including the
                        // part boundary, is added from the entity further down.
                        if(requestTemplateMedia == null) {
                            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        }

                        if(params != null && (method.equals(POST_METHOD) || method.equals(PUT_METHOD))) {
                                // setDoOutput is required before getOutputStream; a chunk length
                                // of 0 asks for the default chunk size, so the body is streamed
                                // without first computing its length.
                                urlConnection.setDoOutput(true);
                                urlConnection.setChunkedStreamingMode(0);

                            if(requestTemplateMedia == null) {
                                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                                writeStream(out, parameters, requestTemplate);
                                out.close();
                            }
                            else {
                                MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                                // Arguments are evaluated left to right, so getCompressedFile runs
                                // first and sets the template's type, which getType then reads as
                                // this part's MIME type.
                                FileBody bin = new FileBody(getCompressedFile(requestTemplateMedia), requestTemplateMedia.getType());
                                reqEntity.addPart("media", bin);

                                for(Map.Entry<String, String> parameter : parameters.entrySet()) {
                                    reqEntity.addPart(parameter.getKey(), new StringBody(parameter.getValue(), Charset.forName("UTF-8")));
                                }

                                if(requestTemplate != null) {
                                    for(RequestTemplateMetadata requestTemplateMetadata : requestTemplate.getMetadata()) {
                                        // A multivalue entry adds one part per value under the
                                        // same key; for example, values a and b produce two parts
                                        // sharing one field name.
                                        if(requestTemplateMetadata.isMultivalue()) {
                                            String key = requestTemplateMetadata.getEncodedKey();
                                            for(String value : requestTemplateMetadata.getValues()) {
                                                reqEntity.addPart(key, new StringBody(value, Charset.forName("UTF-8")));
                                            }
                                        }
                                        else {
                                            reqEntity.addPart(requestTemplateMetadata.getEncodedKey(), new StringBody(requestTemplateMetadata.getValue(), Charset.forName("UTF-8")));
                                        }
                                    }
                                }

                                // The entity's length and its Content-Type header, which carries
                                // the boundary separating the parts, are copied onto the
                                // connection before the body is written.
                                urlConnection.addRequestProperty("Content-length", reqEntity.getContentLength()+"");
                                urlConnection.addRequestProperty(reqEntity.getContentType().getName(), reqEntity.getContentType().getValue());

                                OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                                reqEntity.writeTo(os);
                                os.close();
                            }
                        }

                        InputStream in;
                        // Statuses of 400 and above are read from the error stream so the server's
                        // JSON error body reaches onPostExecute, since getInputStream throws for
                        // those statuses.
                        if(urlConnection.getResponseCode() < 400) {
                            in = new BufferedInputStream(urlConnection.getInputStream());
                        }
                        else {
                            in = new BufferedInputStream(urlConnection.getErrorStream());
                        }

                        response = readStream(in);

                    }
                    catch (Exception e) {
                        // A failure after the connection exists is stored and still returned, so
                        // the handler sees the connection alongside the exception.
                        exception = e;
                        e.printStackTrace();
                    } finally {
                        // disconnect runs even after a failure, yet the connection object is still
                        // passed on, and onPostExecute calls getResponseCode on it.
                        urlConnection.disconnect();
                    }
                }
                catch (Exception e) {
                    // Reached when the URL is malformed or opening fails; urlConnection may then
                    // be null, which sends onPostExecute straight to the handler.
                    exception = e;
                    e.printStackTrace();
                }

                // The map is the only channel between doInBackground and onPostExecute; these
                // three keys must match the reads below.
                HashMap<String, Object> responseResult = new HashMap<>();
                responseResult.put("response", response);
                responseResult.put("connection", urlConnection);
                responseResult.put("exception", exception);

                return responseResult;
            }

            @Override
            protected void onPostExecute(HashMap<String, Object> resultHash) {
                super.onPostExecute(resultHash);
                Object response = resultHash.get("response");
                HttpURLConnection urlConnection = (HttpURLConnection)resultHash.get("connection");
                Exception exception = (Exception)resultHash.get("exception");

                try {
                    // Only replies with status 400 or above are inspected for authentication
                    // errors, and everything else goes straight to the handler; an IOException
                    // from getResponseCode lands in the catch at the bottom.
                    if(urlConnection != null && urlConnection.getResponseCode() >= 400) {
                        ArrayList<GsonOpen010Error> errorList = null;
                        GsonOpen010Error error = null;
                        String stringResponse = (String)response;
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();

                        try {
                            // The body is first parsed as a JSON array of errors, and its first
                            // element is taken; if the body is a single object instead, array
                            // parsing throws and the fallback parses one object.
                            errorList = gson.fromJson(stringResponse, new TypeToken<ArrayList<GsonOpen010Error>>(){}.getType());

                            if(errorList.size() > 0) {
                                error = errorList.get(0);
                            }
                        }catch (Exception e){
                            error = gson.fromJson(stringResponse, GsonOpen010Error.class);
                        }

                        // invalid_grant with the expired-token description is the only case that
                        // is retried. Any other invalid_grant description, or a failed
                        // revalidation, clears stored user data and passes the original error
                        // reply on.
                        if(error!=null && error.error!=null && error.error.equals("invalid_grant")) {
                            if(error.error_description!=null && error.error_description.equals("The access token provided has expired.")) {
                                // Refresh the session and retry the same request
                                ConfigurationService.revalidateUser(new CompletionHandler() {
                                    @Override
                                    public void call(boolean success) {
                                        if(success) {
                                            // The retry starts a new task with the same handler,
                                            // so the caller receives the retried response from
                                            // that task rather than this one.
                                            performConnection(urlString, parameters, session, requestTemplateMedia, requestTemplate, method, completionHandler);
                                        }
                                        else {
                                            ApplicationUser.deleteData();
                                            if(!isCancelled() && completionHandler!=null) completionHandler.call(response, urlConnection, exception);
                                        }
                                    }
                                });
                            }
                            else {
                                ApplicationUser.deleteData();
                                if(!isCancelled() && completionHandler!=null) completionHandler.call(response, urlConnection, exception);
                            }
                        }
                        else {
                            if(!isCancelled() && completionHandler!=null) completionHandler.call(response, urlConnection, exception);
                        }
                    }
                    else {
                        if(!isCancelled() && completionHandler!=null) completionHandler.call(response, urlConnection, exception);
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // When the status code cannot be read, the handler receives three nulls, the
                    // same as for a cancelled request.
                    completionHandler.call(null, null, null);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();

                if(completionHandler!=null) completionHandler.call(null, null, null);
            }
        }.execute();
    }

    /**
     * Lines are joined with their terminators removed; for example, a body of "{\n}" is returned
     * as "{}".
     */
    public static String readStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder out = new StringBuilder();
        String line;
        while((line = reader.readLine()) != null) {
            out.append(line);
        }
        reader.close();
        return out.toString();
    }

    /**
     * Writes the form body as UTF-8: the encoded parameters, then "&" and the template's
     * pre-encoded metadata when present. For example, parameters {a=1} and metadata "m=x" give
     * "a=1&m=x".
     */
    private static void writeStream(OutputStream os, HashMap<String,String> parameters, RequestTemplate requestTemplate) throws IOException {
        String parametersString = null;

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        parametersString = getParametersString(parameters);

        if(requestTemplate != null) {
            String requestMetadata = requestTemplate.getRequestMetadataEncoded();
            if(requestMetadata!=null) {
                parametersString += "&";
                parametersString += requestMetadata;
            }
        }

        writer.write(parametersString);

        writer.flush();
        writer.close();
    }

    /**
     * Loads the image at half width and height (inSampleSize 2 keeps about one pixel in four), or
     * downloads it and saves it to the media store when the send path is a web URL, then writes it
     * as a JPEG at quality 50.
     */
    private static File getCompressedFile(RequestTemplateMedia requestTemplateMedia) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;

        Bitmap bitmap = BitmapFactory.decodeFile(requestTemplateMedia.getMedia_url_for_send(), options);

        if(URLUtil.isValidUrl(requestTemplateMedia.getMedia_url_for_send())) {
            bitmap = Utils.getBitmapFromURL(requestTemplateMedia.getMedia_url_for_send());
            requestTemplateMedia.setMedia_url(Utils.saveImageToMediaStore(bitmap, requestTemplateMedia.getMedia_url()));
        }


        if(bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            bitmap = BitmapFactory.decodeFile(requestTemplateMedia.getMedia_url_for_send(), options);
        }

        // The JPEG is written to the path getMedia_url_for_send returns after this change, and
        // that same path is used for the type lookup and for the returned File.
        requestTemplateMedia.setMedia_url(requestTemplateMedia.getMedia_url() + "temp.jpg");

        FileOutputStream out = new FileOutputStream(requestTemplateMedia.getMedia_url_for_send());
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out); //Medium quality
        bitmap.recycle();

        // The MIME type comes from the content resolver for that path and is stored on the
        // template, where the multipart part reads it as its content type.
        String type = ApplicationController.getApplication().getContentResolver().getType(Uri.parse(requestTemplateMedia.getMedia_url_for_send()));

        requestTemplateMedia.setType(type);

        return new File(requestTemplateMedia.getMedia_url_for_send());
    }

    /**
     * Joins entries with "&" and URL-encodes each key and value as UTF-8; for example, {"q": "a
     * b"} becomes "q=a+b". The order follows HashMap iteration, which is not fixed.
     */
    private static String getParametersString(HashMap<String, String> parameters) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for(Map.Entry<String, String> parameter : parameters.entrySet()) {
            if(first) {
                first = false;
            }
            else {
                result.append("&");
            }

            // Pre-encoded metadata is appended as is
            if(parameter.getKey().equals("REQUEST_METADATA_KEY")) {
                result.append(parameter.getValue());
            }
            else {
                // Encoding every other key and value keeps characters such as & or = inside a
                // value from splitting the field.
                result.append(URLEncoder.encode(parameter.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
            }
        }

        return result.toString();
    }

    /**
     * Reads the Android secure ID for this device, which is sent in the X-Device-ID header.
     */
    private static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Builds the headers fresh on each request, so a retry after revalidation reads the current
     * token. Authorization is added only when session is true and a token is stored; the agent,
     * device, API version, app version and language headers are always sent.
     */
    private static Map<String, String> getHeadersWithSession(boolean session) {
        Map<String, String> headers = new HashMap<String, String>();

        if(session) {
            String token = ApplicationUser.getAccessToken();
            if(token!=null) {
                headers.put("Authorization", "Bearer " + token);
            }
        }

        headers.put("User-Agent", "android");
        headers.put("X-Device-ID", getDeviceID(ApplicationController.getApplication().getApplicationContext()));
        headers.put("X-API-VERSION", "3");
        headers.put("X-APP-VERSION", "3.0.95");
        headers.put("Accept-Language", ApplicationController.getCurrentGsonLanguage().getValue());

        return headers;
    }

}
