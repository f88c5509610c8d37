/*
 * Wraps a city-service web API for the current jurisdiction: it loads services, requests,
 * comments, news categories and alerts, sends new requests, media, comments and
 * follow/support/complaint actions, and posts system notifications built from push payload
 * bundles. Each network method builds a URL with Open010Service and hands it to
 * ServiceUtils.performConnection together with an anonymous callback. That callback parses the
 * JSON body with Gson, writes the result into the matching entity class (Service, Request,
 * RequestComment, Alert and so on) and then reports to a CompletionHandlerWithError as a success
 * flag plus an optional server error. Except for loadJurisdictionDetails, which takes its
 * jurisdiction as an argument, the requests are made for
 * ApplicationController.getCurrentJurisdiction(). The alert and comment notification builders
 * first refresh data through loadAlerts or loadMyRequests/loadFollowingRequests, so a notification
 * is posted only after its data has been stored locally.
 */
package com.zenvemex.iyc.service;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.URLUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.alert.AlertViewNotificationActivity;
import com.zenvemex.iyc.activity.alert.AlertsViewActivity;
import com.zenvemex.iyc.activity.request.RequestViewActivity;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.database.entity.AlertCategory;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.RequestComment;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.database.entity.ServiceMetadata;
import com.zenvemex.iyc.model.gson.GsonAlert;
import com.zenvemex.iyc.model.gson.GsonAlertCategory;
import com.zenvemex.iyc.model.gson.GsonCategory;
import com.zenvemex.iyc.model.gson.GsonJurisdiction;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.model.gson.GsonRequest;
import com.zenvemex.iyc.model.gson.GsonRequestComment;
import com.zenvemex.iyc.model.gson.GsonRequestMedia;
import com.zenvemex.iyc.model.gson.GsonService;
import com.zenvemex.iyc.model.gson.GsonServiceMetadataAux;
import com.zenvemex.iyc.util.RequestTemplate;
import com.zenvemex.iyc.util.RequestTemplateMedia;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Its operations are all static, so callers use them directly on the class without going through
 * getInstance.
 */
public class JurisdictionService
{
    /**
     * These four offsets are added to an id's hashCode to form notification ids and, for request
     * and comment notifications, PendingIntent request codes, so that different kinds of
     * notification get different numbers. For example, the id "42" has hashCode 1662, which gives
     * 101662 for a request, 201662 for a comment and 801662 for an alert.
     */
    private static final int NOTIFICATION_REQUEST = 100000;
    private static final int NOTIFICATION_REQUEST_COMMENT = 200000;
    private static final int NOTIFICATION_NOTICE = 300000;
    private static final int NOTIFICATION_ALERT = 800000;
    /**
     * Created eagerly when the class is initialised, so getInstance needs no locking and always
     * returns this same object.
     */
    private static final JurisdictionService ourInstance = new JurisdictionService();
    private Jurisdiction jurisdiction;

    /**
     * Returns the single shared instance. The constructor is private, so no other instance can be
     * created.
     */
    public static JurisdictionService getInstance()
    {
        return ourInstance;
    }

    /**
     * Kept private so that ourInstance stays the only instance.
     */
    private JurisdictionService()
    {
    }

    /**
     * Fetches the details of the given jurisdiction, which need not be the current one, and merges
     * them into that object in place. The handler receives true only when a 200 reply with a
     * non-empty body was parsed. A reply of 501 or above is passed on as a parsed
     * GsonOpen010Error. Any other status, or any exception, gives false with no error.
     */
    public static void loadJurisdictionDetails(Jurisdiction jurisdiction,
                                               final ServiceUtils.CompletionHandlerWithError completionHandler)
    {
        // Unlike the other loaders, this URL comes from the argument's id, not from
        // ApplicationController's current jurisdiction.
        String url = Open010Service.getJurisdictionDetailsURL(jurisdiction.getJurisdiction_id());

        ServiceUtils.performConnection(url, null, "GET", new ServiceUtils.ConnectionCompletionHandler()
        {
            @Override
            public void call(Object data, HttpURLConnection conn, Exception error)
            {
                try
                {
                    GsonBuilder builder = new GsonBuilder();
                    // SimpleDateFormat's Z pattern expects the zone as a sign and four digits with
                    // no colon, such as +0100. A date written any other way makes fromJson throw,
                    // and the catch below turns that into (false, null).
                    builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                    Gson gson = builder.create();

                    String jsonData = (String) data;
                    GsonJurisdiction result = null;

                    // Both the status and the body are checked, so a 200 reply with an empty body
                    // is treated as a failure: result stays null and the handler later gets false.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && !jsonData.isEmpty())
                    {
                        result = gson.fromJson(jsonData, GsonJurisdiction.class);
                        // The existing Jurisdiction is updated in place, so anything already
                        // holding this object sees the new details without reloading it.
                        jurisdiction.updateWithData(result);
                    }
                    else
                    {
                        // Only statuses of 501 and above carry a body that is parsed as a server
                        // error. A 404 or a plain 500 falls to the logging branch and ends as
                        // (false, null).
                        if (conn.getResponseCode() >= 501)
                        {
                            GsonOpen010Error serverError = gson.fromJson(jsonData, new TypeToken<GsonOpen010Error>()
                            {
                            }.getType());
                            // The server sends the error code as text. If it is not numeric,
                            // parseInt throws NumberFormatException, which the catch reports as
                            // (false, null).
                            serverError.code = Integer.parseInt(serverError.error);
                            // Returns straight away so that the generic result call at the end
                            // does not report this failure a second time.
                            completionHandler.call(false, serverError);
                            return;
                        }
                        else
                        {
                            // Logs at most the last 1000 characters of the response
                            Log.d(ApplicationController.TAG, "" + conn.getResponseCode() + jsonData.substring(Math.max(0,
                                    jsonData.length() - 1000), jsonData.length()));
                        }
                    }

                    // Here result is non-null only if the 200 branch parsed a body, so a parse
                    // that returned null also reports false.
                    if (completionHandler != null)
                        completionHandler.call(result != null, null);
                }
                catch (Exception ex)
                {
                    // Any exception ends here, including a null body (isEmpty throws) or a failed
                    // response read, and the caller sees (false, null).
                    ex.printStackTrace();
                    if (completionHandler != null)
                        completionHandler.call(false, null);
                }
            }
        });
    }

    /**
     * Downloads the service catalogue for the current jurisdiction, starts a background load of
     * each valid service icon and stores the list with Service.loadBulkData. The handler reports
     * whether a list was parsed.
     */
    public static void loadServices(final ServiceUtils.CompletionHandlerWithError completionHandler)
    {
        // The jurisdiction is read once and captured, so the reply is stored under the
        // jurisdiction that was current when the call was made, even if the current one has
        // changed by the time the reply arrives.
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        // Without a current jurisdiction nothing is sent, and the handler is called synchronously
        // on the caller's thread before this method returns. On the normal path it is called later
        // from the connection callback.
        if (jurisdiction == null)
        {
            if (completionHandler != null)
                completionHandler.call(false, null);

        }
        else
        {
            String url = Open010Service.getServicesURL(jurisdiction.getJurisdiction_id());

            // This overload takes no extra boolean, the same as loadJurisdictionDetails and
            // loadNewsCategories. Most of the other calls in this class pass true as an additional
            // argument.
            ServiceUtils.performConnection(url, null, "GET", new ServiceUtils.ConnectionCompletionHandler()
            {
                @Override
                public void call(Object data, HttpURLConnection conn, Exception error)
                {
                    try
                    {
                        List<GsonService> gsonServices = null;
                        String jsonData = (String) data;
                        GsonBuilder builder = new GsonBuilder();
                        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                        Gson gson = builder.create();

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && !jsonData.isEmpty())
                        {
                            // The anonymous TypeToken subclass keeps the generic type
                            // ArrayList<GsonService> at runtime, which Gson needs in order to
                            // build GsonService elements instead of plain maps.
                            Type type = new TypeToken<ArrayList<GsonService>>()
                            {
                            }.getType();
                            gsonServices = gson.fromJson(jsonData, type);
                            for (final GsonService service : gsonServices)
                            {
                                // Each icon is guarded on its own and its failure ignored, so one
                                // bad entry does not stop the remaining icons or the bulk save
                                // below.
                                try
                                {
                                    // Only strings that URLUtil accepts as URLs are fetched. Null,
                                    // empty or relative icon values are skipped.
                                    if (URLUtil.isValidUrl(service.getService_icon()))
                                    {
                                        // One AsyncTask is started per icon, so the icon loads do
                                        // not block this callback and the bulk save.
                                        new AsyncTask<Void, Void, Void>()
                                        {
                                            protected Void doInBackground(Void... params)
                                            {
                                                // The bitmap returned by loadImageSync is discarded.
                                                // The call only makes ImageLoader fetch the image.
                                                ImageLoader.getInstance().loadImageSync(service.getService_icon());

                                                return null;
                                            }
                                        }.execute();
                                    }
                                }
                                catch (Exception e)
                                {

                                }
                            }


                            // Runs right after the icon tasks are started, without waiting for
                            // them, so services are saved before their icons have finished
                            // loading.
                            Service.loadBulkData(gsonServices, jurisdiction);
                        }
                        else if (conn.getResponseCode() >= 501)
                        {
                            // Same error path as in loadJurisdictionDetails: statuses of 501 and
                            // above are parsed into GsonOpen010Error and returned immediately,
                            // with the numeric code filled in from the error text.
                            GsonOpen010Error serverError = gson.fromJson(jsonData, new TypeToken<GsonOpen010Error>() {}.getType());
                            serverError.code = Integer.parseInt(serverError.error);
                            completionHandler.call(false, serverError);
                            return;
                        }

                        // A non-200 reply below 501 leaves gsonServices null and reports false
                        // without an error object.
                        if (completionHandler != null)
                            completionHandler.call(gsonServices != null, null);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    /**
     * Fetches the attribute list for one service and stores it with ServiceMetadata.loadBulkData.
     * It reports success only when the reply names the same service_code as the service passed in.
     */
    public static void loadServiceMetadata(final Service service, final ServiceUtils.CompletionHandlerWithError completionHandler)
    {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        if (jurisdiction == null)
        {
            if (completionHandler != null)
                completionHandler.call(false, null);
        }
        else
        {
            // The URL is built from both the service code and the current jurisdiction id.
            String url = Open010Service.getServicesMetadataURL(service.getService_code(), jurisdiction
                    .getJurisdiction_id());

            ServiceUtils.performConnection(url, null, "GET", new ServiceUtils.ConnectionCompletionHandler()
            {
                @Override
                public void call(Object data, HttpURLConnection conn, Exception error)
                {
                    try
                    {
                        String jsonData = (String) data;
                        GsonBuilder builder = new GsonBuilder();
                        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                        Gson gson = builder.create();
                        GsonServiceMetadataAux metadataAux = null;

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && !jsonData.isEmpty())
                        {
                            metadataAux = gson.fromJson(jsonData, GsonServiceMetadataAux.class);
                            // A reply for a different service_code is dropped: metadataAux is
                            // reset to null, nothing is stored and the handler gets false even
                            // though the status was 200.
                            if (service.getService_code().equals(metadataAux.service_code))
                                ServiceMetadata.loadBulkData(metadataAux.attributes, service);
                            else
                                metadataAux = null;
                        }
                        else if (conn.getResponseCode() >= 501)
                        {
                            GsonOpen010Error serverError = gson.fromJson(jsonData, new TypeToken<GsonOpen010Error>() {}.getType());
                            serverError.code = Integer.parseInt(serverError.error);
                            completionHandler.call(false, serverError);
                            return;
                        }

                        // True only when metadata for this service was parsed and stored.
                        if (completionHandler != null)
                            completionHandler.call(metadataAux != null, null);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    /**
     * Loads the public request list for the current jurisdiction and returns the AsyncTask that
     * performs the call, so a caller can keep or cancel it. It returns null when there is no
     * current jurisdiction, and in that case the handler has already been called with false.
     */
    public static AsyncTask<Void, Void, HashMap<String, Object>> loadRequests(final ServiceUtils
                                                                                      .CompletionHandlerWithError
                                                                                      completionHandler)
    {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        // Stays null on the no-jurisdiction path, so callers must check it before using it.
        AsyncTask<Void, Void, HashMap<String, Object>> task = null;

        if (jurisdiction == null)
        {
            if (completionHandler != null)
                completionHandler.call(false, null);

        }
        else
        {
            String url = Open010Service.getRequestsURL(jurisdiction.getJurisdiction_id());

            // This overload of performConnection returns its AsyncTask, which is why this loader,
            // unlike the others, can hand the running call back to the caller.
            task = ServiceUtils.performConnection(url, null, true, "GET", new ServiceUtils.ConnectionCompletionHandler()
            {
                @Override
                public void call(Object data, HttpURLConnection conn, Exception error)
                {
                    try
                    {
                        ArrayList<GsonRequest> gsonRequests = null;
                        String jsonData = (String) data;
                        GsonBuilder builder = new GsonBuilder();
                        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                        Gson gson = builder.create();

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && !jsonData.isEmpty())
                        {
                            Type type = new TypeToken<ArrayList<GsonRequest>>()
                            {
                            }.getType();
                            gsonRequests = gson.fromJson(jsonData, type);
                            // The parsed list is stored against the captured jurisdiction before
                            // the update time is recorded, so the timestamp is set only after a
                            // successful save.
                            Request.loadBulkData(gsonRequests, jurisdiction);

                            // Reached only on a 200 reply with a body. A failed or error reply
                            // leaves the recorded update time unchanged.
                            ApplicationController.setRequestsUpdatedDate(false);
                        }
                        else if (conn.getResponseCode() >= 501)
                        {
                            GsonOpen010Error serverError = gson.fromJson(jsonData,
                                    new TypeToken<GsonOpen010Error>() {}.getType());
                            serverError.code = Integer.parseInt(serverError.error);
                            completionHandler.call(false, serverError);
                            return;
                        }

                        if (completionHandler != null)
                            completionHandler.call(gsonRequests != null, null);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }

        // Either null, if no jurisdiction was set, or the task that was started.
        return task;
    }

    /**
     * Loads the user's own requests and stores them with Request.loadBulkDataForMyRequests.
     * createRequestCommentNotification uses it to learn whether a commented request belongs to the
     * user.
     */
    public static void loadMyRequests(final ServiceUtils.CompletionHandlerWithError completionHandler)
    {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        if (jurisdiction == null)
        {
            if (completionHandler != null)
                completionHandler.call(false, null);

        }
        else
        {
            // Uses the own-requests URL; the parsing and error handling below match loadRequests.
            String url = Open010Service.getOwnRequestsURL(jurisdiction.getJurisdiction_id());

            ServiceUtils.performConnection(url, null, true, "GET", new ServiceUtils.ConnectionCompletionHandler()
            {
                @Override
                public void call(Object data, HttpURLConnection conn, Exception error)
                {
                    try
                    {
                        ArrayList<GsonRequest> gsonRequests = null;
                        String jsonData = (String) data;
                        GsonBuilder builder = new GsonBuilder();
                        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                        Gson gson = builder.create();

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && !jsonData.isEmpty())
                        {
                            Type type = new TypeToken<ArrayList<GsonRequest>>()
                            {
                            }.getType();
                            gsonRequests = gson.fromJson(jsonData, type);
                            // A separate loader from loadRequests, so the user's own requests are
                            // stored apart from the public list.
                            Request.loadBulkDataForMyRequests(gsonRequests, jurisdiction);

                            // Records the own-requests update time only after the list has been
                            // stored.
                            ApplicationController.setMyRequestsUpdatedDate(false);
                        }
                        else if (conn.getResponseCode() >= 501)
                        {
                            GsonOpen010Error serverError = gson.fromJson(jsonData,
                                    new TypeToken<GsonOpen010Error>() {}.getType());
                            serverError.code = Integer.parseInt(serverError.error);
                            completionHandler.call(false, serverError);
                            return;
                        }

                        if (completionHandler != null)
                            completionHandler.call(gsonRequests != null, null);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    /**
     * Loads the requests the user follows and stores them with
     * Request.loadBulkDataForFollowingRequests. createRequestCommentNotification calls it when the
     * request is not among the user's own.
     */
    public static void loadFollowingRequests(final ServiceUtils.CompletionHandlerWithError completionHandler)
    {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        if (jurisdiction == null)
        {
            if (completionHandler != null)
                completionHandler.call(false, null);

        }
        else
        {
            // Uses the follows URL; the response is parsed as an array of GsonRequest, the same as
            // the other request lists.
            String url = Open010Service.getFollowsRequestsURL(jurisdiction.getJurisdiction_id());

            ServiceUtils.performConnection(url, null, true, "GET", new ServiceUtils.ConnectionCompletionHandler()
            {
                @Override
                public void call(Object data, HttpURLConnection conn, Exception error)
                {
                    try
                    {
                        ArrayList<GsonRequest> gsonRequests = null;
                        String jsonData = (String) data;
                        GsonBuilder builder = new GsonBuilder();
                        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                        Gson gson = builder.create();

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && !jsonData.isEmpty())
                        {
                            Type type = new TypeToken<ArrayList<GsonRequest>>()
                            {
                            }.getType();
                            gsonRequests = gson.fromJson(jsonData, type);
                            // Stored through the following-specific loader, after which
                            // Request.getRequestWithId can find these requests.
                            Request.loadBulkDataForFollowingRequests(gsonRequests, jurisdiction);

                            // Updated only on success, in step with the store above.
                            ApplicationController.setFollowingRequestsUpdatedDate(false);
                        }
                        else if (conn.getResponseCode() >= 501)
                        {
                            GsonOpen010Error serverError = gson.fromJson(jsonData,
                                    new TypeToken<GsonOpen010Error>() {}.getType());
                            serverError.code = Integer.parseInt(serverError.error);
                            completionHandler.call(false, serverError);
                            return;
                        }

                        if (completionHandler != null)
                            completionHandler.call(gsonRequests != null, null);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    /**
     * Loads the comments of one request and stores them with RequestComment.loadBulkData, linked
     * to that request.
     */
    public static void loadRequestComments(final Request request, final ServiceUtils.CompletionHandlerWithError completionHandler)
    {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        if (jurisdiction == null)
        {
            if (completionHandler != null)
                completionHandler.call(false, null);
        }
        else
        {
            // The comments URL is keyed by the request's token, not by its service_request_id. A
            // request without a token therefore cannot be queried this way.
            String url = Open010Service.getCommentURL(request.getToken(), jurisdiction.getJurisdiction_id());

            ServiceUtils.performConnection(url, null, true, "GET", new ServiceUtils.ConnectionCompletionHandler()
            {
                @Override
                public void call(Object data, HttpURLConnection conn, Exception error)
                {
                    try
                    {
                        ArrayList<GsonRequestComment> gsonComments = null;
                        String jsonData = (String) data;
                        GsonBuilder builder = new GsonBuilder();
                        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                        Gson gson = builder.create();

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && !jsonData.isEmpty())
                        {
                            Type type = new TypeToken<ArrayList<GsonRequestComment>>()
                            {
                            }.getType();

                            gsonComments = gson.fromJson(jsonData, type);
                            // The comments are attached to the Request object passed in, not
                            // looked up again by id.
                            RequestComment.loadBulkData(gsonComments, request);
                        }
                        else if (conn.getResponseCode() >= 501)
                        {
                            GsonOpen010Error serverError = gson.fromJson(jsonData,
                                    new TypeToken<GsonOpen010Error>() {}.getType());
                            serverError.code = Integer.parseInt(serverError.error);
                            completionHandler.call(false, serverError);
                            return;
                        }

                        // An empty JSON array parses to an empty list, not null, so a request with
                        // no comments still reports true.
                        if (completionHandler != null)
                            completionHandler.call(gsonComments != null, null);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    /**
     * Fetches one request by its service_request_id and merges the reply into the given Request
     * object with updateWithData.
     */
    public static void loadRequestDetails(final Request request, final ServiceUtils.CompletionHandlerWithError
            completionHandler)
    {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        if (jurisdiction == null)
        {
            if (completionHandler != null)
                completionHandler.call(false, null);
        }
        else
        {
            // This getRequestsURL overload takes the request id first, then the jurisdiction id,
            // and selects a single request instead of the list.
            String url = Open010Service.getRequestsURL(request.getService_request_id(), jurisdiction.getJurisdiction_id());

            ServiceUtils.performConnection(url, null, true, "GET", new ServiceUtils.ConnectionCompletionHandler()
            {
                @Override
                public void call(Object data, HttpURLConnection conn, Exception error)
                {
                    try
                    {
                        GsonRequest gsonRequest = null;
                        String jsonData = (String) data;
                        GsonBuilder builder = new GsonBuilder();
                        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                        Gson gson = builder.create();

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && !jsonData.isEmpty())
                        {
                            gsonRequest = gson.fromJson(jsonData, GsonRequest.class);
                            // Updates the existing object in place, so screens holding this
                            // Request see the new state after the handler reports true.
                            request.updateWithData(gsonRequest);
                        }
                        else if (conn.getResponseCode() >= 501)
                        {
                            GsonOpen010Error serverError = gson.fromJson(jsonData,
                                    new TypeToken<GsonOpen010Error>() {}.getType());
                            serverError.code = Integer.parseInt(serverError.error);
                            completionHandler.call(false, serverError);
                            return;
                        }

                        if (completionHandler != null)
                            completionHandler.call(gsonRequest != null, null);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    /**
     * Posts a new request built from the template. On success it stores the request locally and
     * copies the server's token and service_request_id back onto the template. The handler reports
     * true only when the reply contained at least one non-null request.
     */
    public static void sendRequest(final RequestTemplate requestTemplate, final ServiceUtils
            .CompletionHandlerWithError completionHandler)
    {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        if (jurisdiction == null)
        {
            if (completionHandler != null)
                completionHandler.call(false, null);
        }
        else
        {
            String url = Open010Service.getRequestsURL(jurisdiction.getJurisdiction_id());

            // These form fields are sent along with the template object, which performConnection
            // also receives as an argument.
            HashMap<String, String> params = new HashMap<>();
            params.put("jurisdiction_id", jurisdiction.getJurisdiction_id());
            params.put("service_code", requestTemplate.getService_code());
            params.put("description", requestTemplate.getRequest_description());
            // String.valueOf turns each coordinate into its text form for the lat and long fields.
            params.put("lat", String.valueOf(requestTemplate.getLocation_lat()));
            params.put("long", String.valueOf(requestTemplate.getLocation_lng()));
            params.put("address_string", requestTemplate.getAddress_string());
            // The public flag is sent as the literal text "true" or "false".
            params.put("public", requestTemplate.isPublic() ? "true" : "false");
            // The device is identified by the ANDROID_ID from getDeviceID.
            params.put("device_id", getDeviceID());
            params.put("device_type", Open010Service.DEVICE_TYPE);
            // The app key is read from ApplicationController's default data when the request is
            // built, so that data must already be loaded before this call.
            params.put("app_key", ApplicationController.getDefaultData().getApi_key());

            // This is the only overload call here that passes a request template, alongside the
            // params map.
            ServiceUtils.performConnection(url, params, true, requestTemplate, "POST", new ServiceUtils
                    .ConnectionCompletionHandler()
            {
                @Override
                public void call(Object data, HttpURLConnection conn, Exception error)
                {
                    try
                    {
                        GsonRequest gsonRequest = null;
                        String jsonData = (String) data;
                        // Unlike the other callbacks this Gson has no date format set, so any
                        // dates in the reply are parsed with Gson's default rules.
                        Gson gson = new Gson();

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && !jsonData.isEmpty())
                        {
                            // The create endpoint answers with an array even though a single
                            // request was sent. Only its first element is used.
                            Type type = new TypeToken<ArrayList<GsonRequest>>()
                            {
                            }.getType();

                            ArrayList<GsonRequest> gsonRequests = gson.fromJson(jsonData, type);

                            // An empty array or a null first element leaves gsonRequest null, so
                            // nothing is stored and the handler gets false even on a 200 reply.
                            if (gsonRequests != null && gsonRequests.size() != 0 && gsonRequests.get(0) != null)
                            {

                                gsonRequest = gsonRequests.get(0);
                                // The whole list is passed together with the template, so the
                                // stored request is built from both what the user entered and the
                                // server's reply.
                                Request.loadNewRequestData(requestTemplate, gsonRequests, jurisdiction);

                                // The token and id are written back onto the template so that a
                                // caller uploading media afterwards can pass this token to
                                // sendRequestMediaArray, whose uploads send it as the token field.
                                requestTemplate.setToken(gsonRequest.getToken());
                                requestTemplate.setService_request_id(gsonRequest.getService_request_id());
                            }
                        }
                        else if (conn.getResponseCode() >= 501)
                        {
                            GsonOpen010Error serverError = gson.fromJson(jsonData,
                                    new TypeToken<GsonOpen010Error>() {}.getType());
                            serverError.code = Integer.parseInt(serverError.error);
                            completionHandler.call(false, serverError);
                            return;
                        }
                        else
                        {
                            // Other failures are only logged, with the connection, status code and
                            // full body, and then reported as (false, null).
                            Log.d(ApplicationController.TAG, "" + conn.toString() + conn.getResponseCode() + jsonData);
                        }

                        if (completionHandler != null)
                            completionHandler.call(gsonRequest != null, null);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    /**
     * Posts a follow action for the request and copies only the returned following flag and
     * following count onto the given Request.
     */
    public static void sendRequestFollow(final Request request, final ServiceUtils.CompletionHandlerWithError
            completionHandler)
    {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        if (jurisdiction == null)
        {
            if (completionHandler != null)
                completionHandler.call(false, null);
        }
        else
        {
            String url = Open010Service.getFollowURL(jurisdiction.getJurisdiction_id());

            HashMap<String, String> params = new HashMap<>();
            // The server identifies the request by service_request_id here, while comments and
            // media use the token.
            params.put("service_request_id", request.getService_request_id());
            params.put("app_key", ApplicationController.getDefaultData().getApi_key());

            ServiceUtils.performConnection(url, params, true, "POST", new ServiceUtils.ConnectionCompletionHandler()
            {
                @Override
                public void call(Object data, HttpURLConnection conn, Exception error)
                {
                    try
                    {
                        GsonRequest gsonRequest = null;
                        String jsonData = (String) data;
                        GsonBuilder builder = new GsonBuilder();
                        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                        Gson gson = builder.create();

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && !jsonData.isEmpty())
                        {
                            gsonRequest = gson.fromJson(jsonData, GsonRequest.class);
                            // Only these two fields are taken from the reply; the rest of the
                            // parsed GsonRequest is ignored.
                            request.setFollowing(gsonRequest.isFollowing());
                            request.setFollowing_count(gsonRequest.getFollowing_count());
                        }
                        else if (conn.getResponseCode() >= 501)
                        {
                            GsonOpen010Error serverError = gson.fromJson(jsonData,
                                    new TypeToken<GsonOpen010Error>() {}.getType());
                            serverError.code = Integer.parseInt(serverError.error);
                            completionHandler.call(false, serverError);
                            return;
                        }

                        if (completionHandler != null)
                            completionHandler.call(gsonRequest != null, null);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    /**
     * Posts a support action and updates only the supporting flag and supporting count of the
     * given Request from the reply.
     */
    public static void sendRequestSupport(final Request request, final ServiceUtils
            .CompletionHandlerWithError completionHandler)
    {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        if (jurisdiction == null)
        {
            if (completionHandler != null)
                completionHandler.call(false, null);
        }
        else
        {
            String url = Open010Service.getSupportURL(jurisdiction.getJurisdiction_id());

            HashMap<String, String> params = new HashMap<>();
            params.put("service_request_id", request.getService_request_id());
            params.put("app_key", ApplicationController.getDefaultData().getApi_key());

            ServiceUtils.performConnection(url, params, true, "POST", new ServiceUtils.ConnectionCompletionHandler()
            {
                @Override
                public void call(Object data, HttpURLConnection conn, Exception error)
                {
                    try
                    {
                        GsonRequest gsonRequest = null;
                        String jsonData = (String) data;
                        GsonBuilder builder = new GsonBuilder();
                        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                        Gson gson = builder.create();

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && !jsonData.isEmpty())
                        {
                            gsonRequest = gson.fromJson(jsonData, GsonRequest.class);
                            // The flag and count come from the server's reply, not from changing
                            // the local values, so the local object matches what the server
                            // reports.
                            request.setSupporting(gsonRequest.isSupporting());
                            request.setSupporting_count(gsonRequest.getSupporting_count());
                        }
                        else if (conn.getResponseCode() >= 501)
                        {
                            GsonOpen010Error serverError = gson.fromJson(jsonData,
                                    new TypeToken<GsonOpen010Error>() {}.getType());
                            serverError.code = Integer.parseInt(serverError.error);
                            completionHandler.call(false, serverError);
                            return;
                        }

                        if (completionHandler != null)
                            completionHandler.call(gsonRequest != null, null);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    /**
     * Posts a complaint and updates only the complaining flag and complaining count of the given
     * Request from the reply.
     */
    public static void sendRequestComplaint(final Request request, final ServiceUtils
            .CompletionHandlerWithError completionHandler)
    {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        if (jurisdiction == null)
        {
            if (completionHandler != null)
                completionHandler.call(false, null);
        }
        else
        {
            String url = Open010Service.getComplaintURL(jurisdiction.getJurisdiction_id());

            HashMap<String, String> params = new HashMap<>();
            params.put("service_request_id", request.getService_request_id());
            params.put("app_key", ApplicationController.getDefaultData().getApi_key());

            ServiceUtils.performConnection(url, params, true, "POST", new ServiceUtils
                    .ConnectionCompletionHandler()
            {
                @Override
                public void call(Object data, HttpURLConnection conn, Exception error)
                {
                    try
                    {
                        GsonRequest gsonRequest = null;
                        String jsonData = (String) data;
                        GsonBuilder builder = new GsonBuilder();
                        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                        Gson gson = builder.create();

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && !jsonData.isEmpty())
                        {
                            gsonRequest = gson.fromJson(jsonData, GsonRequest.class);
                            // Other fields of the parsed reply are not copied onto the request.
                            request.setComplaining(gsonRequest.isComplaining());
                            request.setComplaining_count(gsonRequest.getComplaining_count());
                        }
                        else if (conn.getResponseCode() >= 501)
                        {
                            GsonOpen010Error serverError = gson.fromJson(jsonData,
                                    new TypeToken<GsonOpen010Error>() {}.getType());
                            serverError.code = Integer.parseInt(serverError.error);
                            completionHandler.call(false, serverError);
                            return;
                        }

                        if (completionHandler != null)
                            completionHandler.call(gsonRequest != null, null);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    /**
     * Uploads a list of media one after another, starting at index, and stops at the first
     * failure. Each success calls this method again with index + 1. With three items the calls run
     * at indexes 0, 1 and 2, and at 3, which equals size(), the handler gets true. An empty list,
     * or an index already at or past the end, reports true at once without any upload.
     */
    public static void sendRequestMediaArray(final List<RequestTemplateMedia> requestMedias, final int index, final
    String token, final ServiceUtils.CompletionHandlerWithError completionHandler)
    {
        // Only one upload is in flight at a time, because the next one starts from the previous
        // upload's callback.
        if (index < requestMedias.size())
            sendRequestMedia(requestMedias.get(index), token, new ServiceUtils.CompletionHandlerWithError()
            {
                @Override
                public void call(boolean success, GsonOpen010Error error)
                {
                    if (success)
                        sendRequestMediaArray(requestMedias, index + 1, token, completionHandler);
                    else
                    {
                        // A failure with a server error passes that error on; a failure without
                        // one reports (false, null). Items after the failed one are not sent.
                        if (error != null)
                            completionHandler.call(false, error);
                        else if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        else if (completionHandler != null)
            completionHandler.call(true, null);
    }

    /**
     * Uploads one media item for the request identified by token. The handler reports true only
     * when a 200 reply body parsed into a GsonRequestMedia.
     */
    public static void sendRequestMedia(final RequestTemplateMedia requestMedia, final String token, final ServiceUtils
            .CompletionHandlerWithError completionHandler)
    {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        if (jurisdiction == null)
        {
            if (completionHandler != null)
                completionHandler.call(false, null);
        }
        else
        {
            String url = Open010Service.getMediaURL(jurisdiction.getJurisdiction_id());

            HashMap<String, String> params = new HashMap<>();
            // The token links the media to a request, so it must be the token returned when the
            // request was created.
            params.put("token", token);
            params.put("app_key", ApplicationController.getDefaultData().getApi_key());
            // The media type is sent as a form field next to the item itself, which
            // performConnection receives as the object to send.
            params.put("type", requestMedia.getType());

            ServiceUtils.performConnection(url, params, true, requestMedia, "POST", new ServiceUtils
                    .ConnectionCompletionHandler()
            {
                @Override
                public void call(Object data, HttpURLConnection conn, Exception error)
                {
                    try
                    {
                        GsonRequestMedia requestMediaResponse = null;
                        String jsonData = (String) data;
                        GsonBuilder builder = new GsonBuilder();
                        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                        Gson gson = builder.create();

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && !jsonData.isEmpty())
                        {
                            // The parsed reply is only used to decide success; nothing is stored
                            // locally.
                            requestMediaResponse = gson.fromJson(jsonData, GsonRequestMedia.class);
                        }
                        else if (conn.getResponseCode() >= 501)
                        {
                            GsonOpen010Error serverError = gson.fromJson(jsonData,
                                    new TypeToken<GsonOpen010Error>() {}.getType());
                            serverError.code = Integer.parseInt(serverError.error);
                        }

                        // Success depends only on whether the 200 branch produced a parsed reply.
                        // The handler receives no error object from this method.
                        if (completionHandler != null)
                            completionHandler.call(requestMediaResponse != null, null);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    /**
     * Posts a comment text on a request and, on success, saves the comment returned by the server
     * with RequestComment.saveNewComment.
     */
    public static void sendRequestComment(final Request request, String requestComment, final ServiceUtils
            .CompletionHandlerWithError completionHandler)
    {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        if (jurisdiction == null)
        {
            if (completionHandler != null)
                completionHandler.call(false, null);
        }
        else
        {
            // This getCommentURL overload takes only the jurisdiction id, while
            // loadRequestComments puts the request token in the URL. Here the token is sent as a
            // form field.
            String url = Open010Service.getCommentURL(jurisdiction.getJurisdiction_id());

            HashMap<String, String> params = new HashMap<>();
            params.put("token", request.getToken());
            // The text is sent unchanged; there is no check here for null or empty text.
            params.put("description", requestComment);
            params.put("app_key", ApplicationController.getDefaultData().getApi_key());

            ServiceUtils.performConnection(url, params, true, "POST", new ServiceUtils.ConnectionCompletionHandler()
            {
                @Override
                public void call(Object data, HttpURLConnection conn, Exception error)
                {
                    try
                    {
                        GsonRequestComment gsonRequestComment = null;
                        String jsonData = (String) data;
                        GsonBuilder builder = new GsonBuilder();
                        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                        Gson gson = builder.create();

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && !jsonData.isEmpty())
                        {
                            gsonRequestComment = gson.fromJson(jsonData, GsonRequestComment.class);
                            // The stored comment is the server's version, so its fields match what
                            // loadRequestComments would later return.
                            RequestComment.saveNewComment(gsonRequestComment, request);
                        }
                        else if (conn.getResponseCode() >= 501)
                        {
                            GsonOpen010Error serverError = gson.fromJson(jsonData,
                                    new TypeToken<GsonOpen010Error>() {}.getType());
                            serverError.code = Integer.parseInt(serverError.error);
                            completionHandler.call(false, serverError);
                            return;
                        }

                        if (completionHandler != null)
                            completionHandler.call(gsonRequestComment != null, null);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    /**
     * Loads the news categories for the current jurisdiction and stores them with
     * NewsCategory.loadBulkData.
     */
    public static void loadNewsCategories(final ServiceUtils.CompletionHandlerWithError completionHandler)
    {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        if (jurisdiction == null)
        {
            if (completionHandler != null)
                completionHandler.call(false, null);
        }
        else
        {
            String url = Open010Service.getNewsURL(jurisdiction.getJurisdiction_id());

            // A GET without the extra boolean argument, like loadServices.
            ServiceUtils.performConnection(url, null, "GET", new ServiceUtils.ConnectionCompletionHandler()
            {
                @Override
                public void call(Object data, HttpURLConnection conn, Exception error)
                {
                    try
                    {
                        ArrayList<GsonCategory> gsonCategories = null;
                        String jsonData = (String) data;
                        GsonBuilder builder = new GsonBuilder();
                        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                        Gson gson = builder.create();

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && !jsonData.isEmpty())
                        {
                            Type type = new TypeToken<ArrayList<GsonCategory>>()
                            {
                            }.getType();
                            gsonCategories = gson.fromJson(jsonData, type);
                            // Stored against the jurisdiction captured when the call was made.
                            NewsCategory.loadBulkData(gsonCategories, jurisdiction);
                        }
                        else if (conn.getResponseCode() >= 501)
                        {
                            GsonOpen010Error serverError = gson.fromJson(jsonData,
                                    new TypeToken<GsonOpen010Error>() {}.getType());
                            serverError.code = Integer.parseInt(serverError.error);
                            completionHandler.call(false, serverError);
                            return;
                        }

                        if (completionHandler != null)
                            completionHandler.call(gsonCategories != null, null);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    /**
     * Loads the alerts for the current jurisdiction, stores them, records the update time and
     * sends a local broadcast. createAlertNotification relies on this method having stored the
     * alerts before it posts a notification.
     */
    public static void loadAlerts(final ServiceUtils.CompletionHandlerWithError completionHandler)
    {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        if (jurisdiction == null)
        {
            if (completionHandler != null)
                completionHandler.call(false, null);

        }
        else
        {
            String url = Open010Service.getAlertsURL(jurisdiction.getJurisdiction_id());

            // The extra true argument matches the other request and alert loaders in this class.
            ServiceUtils.performConnection(url, null, true, "GET", new ServiceUtils.ConnectionCompletionHandler()
            {
                @Override
                public void call(Object data, HttpURLConnection conn, Exception error)
                {
                    try
                    {
                        ArrayList<GsonAlert> gsonAlerts = null;
                        String jsonData = (String) data;
                        GsonBuilder builder = new GsonBuilder();
                        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                        Gson gson = builder.create();

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && !jsonData.isEmpty())
                        {
                            Type type = new TypeToken<ArrayList<GsonAlert>>()
                            {
                            }.getType();
                            gsonAlerts = gson.fromJson(jsonData, type);
                            // The alerts are saved before the broadcast below, so receivers that
                            // react to it read the new data.
                            Alert.loadBulkData(gsonAlerts, jurisdiction);

                            // Set only after a successful save; failed replies leave the last
                            // update time as it was.
                            ApplicationController.setAlertsUpdatedDate();
                            // The broadcast stays inside the app process through
                            // LocalBroadcastManager and is sent only on a successful load, never
                            // on failure.
                            Intent intentAlertsDidUpdate = new Intent(ApplicationController.ALERTS_DID_UPDATE_NOTIFICATION);
                            LocalBroadcastManager.getInstance(ApplicationController.getApplication()).sendBroadcast
                                    (intentAlertsDidUpdate);
                        }
                        else if (conn.getResponseCode() >= 501)
                        {
                            GsonOpen010Error serverError = gson.fromJson(jsonData,
                                    new TypeToken<GsonOpen010Error>() {}.getType());
                            serverError.code = Integer.parseInt(serverError.error);
                            completionHandler.call(false, serverError);
                            return;
                        }

                        if (completionHandler != null)
                            completionHandler.call(gsonAlerts != null, null);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    /**
     * Loads the alert category tree for the current jurisdiction and stores it with
     * AlertCategory.loadBulkData. The handler reports whether the root object was parsed.
     */
    public static void loadAlertCategories(final ServiceUtils.CompletionHandlerWithError completionHandler)
    {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        if (jurisdiction == null)
        {
            if (completionHandler != null)
                completionHandler.call(false, null);
        }
        else
        {
            String url = Open010Service.getAlertCategoriesURL(jurisdiction.getJurisdiction_id());

            // The suffix begins with '&', so the URL returned by getAlertCategoriesURL must already
            // contain a query string. With this format the response is one root object, not an
            // array, and is parsed that way below.
            url += "&format=hierarchy";

            ServiceUtils.performConnection(url, null, true, "GET", new ServiceUtils.ConnectionCompletionHandler()
            {
                @Override
                public void call(Object data, HttpURLConnection conn, Exception error)
                {
                    try
                    {
                        GsonAlertCategory gsonCategorys = null;
                        String jsonData = (String) data;
                        GsonBuilder builder = new GsonBuilder();
                        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                        Gson gson = builder.create();

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && !jsonData.isEmpty())
                        {
                            // The reply is parsed into one GsonAlertCategory root, which holds the
                            // whole hierarchy, and stored in one call.
                            gsonCategorys = gson.fromJson(jsonData, GsonAlertCategory.class);
                            AlertCategory.loadBulkData(gsonCategorys, jurisdiction);
                        }
                        else if (conn.getResponseCode() >= 501)
                        {
                            GsonOpen010Error serverError = gson.fromJson(jsonData,
                                    new TypeToken<GsonOpen010Error>() {}.getType());
                            serverError.code = Integer.parseInt(serverError.error);
                        }

                        if (completionHandler != null)
                            completionHandler.call(gsonCategorys != null, null);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    /**
     * Cancels a request notification. notification_id must be the hashCode of the id string used
     * in createRequestNotification, because that method adds the same offset to that hash. For id
     * "42" pass 1662, which cancels 101662.
     */
    public static void removeUpdateRequestNotification(Context ctx, int notification_id)
    {
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context
                .NOTIFICATION_SERVICE);
        // Cancelling an id that is not showing has no effect.
        mNotificationManager.cancel(NOTIFICATION_REQUEST + notification_id);
    }

    /**
     * Cancels a news notice notification; notification_id must be the hashCode of the notice id,
     * matching the id that createNoticeNotification posted.
     */
    public static void removeNoticeNotification(Context ctx, int notification_id)
    {
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context
                .NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_NOTICE + notification_id);
    }

    /**
     * Cancels an alert notification; notification_id must be the hashCode of the alert code string
     * used in createAlertNotification.
     */
    public static void removeAlertNotification(Context ctx, int notification_id)
    {
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context
                .NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ALERT + notification_id);
    }

    /**
     * Posts a notification for a request push. Tapping it opens RequestViewActivity with the
     * request id. A payload without an "id" posts nothing.
     */
    public static void createRequestNotification(Context ctx, Bundle extras)
    {
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context
                .NOTIFICATION_SERVICE);
        // A missing "msg" falls back to the default request text from resources, so the
        // notification always has body text.
        String msg = extras.getString("msg");

        if (msg == null)
            msg = ctx.getString(R.string.default_notification_request_msg);

        String service_request_id = extras.getString("id");

        // The id is required: it feeds both the intent extra and the notification number.
        if (service_request_id != null)
        {
            Bundle bundle = new Bundle();
            bundle.putString(RequestViewActivity.SERVICE_REQUEST_ID, service_request_id);

            Intent notification_intent = new Intent(ctx, RequestViewActivity.class);
            notification_intent.putExtras(bundle);
            // The request code is derived from the request id, so each request gets its own
            // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras when the same request is
            // notified again.
            PendingIntent contentIntent = PendingIntent.getActivity(ctx, NOTIFICATION_REQUEST + service_request_id.hashCode(), notification_intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // The notification uses the device's default notification sound.
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // BigTextStyle lets a long message expand, while setContentText supplies the
            // single-line text shown when collapsed. setAutoCancel removes the notification once
            // it is tapped.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(ctx)
                            .setSmallIcon(R.drawable.notification)
                            .setAutoCancel(true)
                            .setContentTitle(ctx.getString(R.string.notification_requests))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                            .setContentText(msg)
                            .setSound(soundUri);
            mBuilder.setContentIntent(contentIntent);
            // The same id as the request code above, so a second push for the same request
            // replaces the earlier notification instead of adding another.
            int uniqueNumber = NOTIFICATION_REQUEST + service_request_id.hashCode();
            mNotificationManager.notify(uniqueNumber, mBuilder.build());
        }
    }

    /**
     * Posts a news notification that opens MainActivity. It is posted only when the payload has an
     * "id"; the id itself is not passed to the activity.
     */
    public static void createNoticeNotification(Context ctx, Bundle extras)
    {
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context
                .NOTIFICATION_SERVICE);
        String msg = extras.getString("msg");

        if (msg == null)
            msg = ctx.getString(R.string.default_notification_news_msg);

        String notice_id = extras.getString("id");

        // The intent carries no extras, so every notice opens the main screen the same way.
        Intent notification_intent = new Intent(ctx, MainActivity.class);
        if (notice_id != null)
        {
            // Request code 0 is shared by all notice notifications. Because the intent has no
            // extras, FLAG_UPDATE_CURRENT changes nothing between them.
            PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notification_intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(ctx)
                            .setSmallIcon(R.drawable.notification)
                            .setAutoCancel(true)
                            .setContentTitle(ctx.getString(R.string.notification_news))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                            .setContentText(msg)
                            .setSound(soundUri);
            mBuilder.setContentIntent(contentIntent);
            // Different notice ids give different notification numbers, so several notices can be
            // shown at once, while a repeated id replaces its earlier one.
            int uniqueNumber = NOTIFICATION_NOTICE + notice_id.hashCode();
            mNotificationManager.notify(uniqueNumber, mBuilder.build());
        }
    }

    /**
     * Reports whether the top activity of the most recent running task belongs to another package.
     * An empty task list gives false.
     */
    public static boolean isApplicationSentToBackground(final Context context)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks ActivityManager for only the single most recent task.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty())
        {
            ComponentName topActivity = tasks.get(0).topActivity;
            // Compares package names, so any of this app's own activities on top counts as
            // foreground.
            if (!topActivity.getPackageName().equals(context.getPackageName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Refreshes the alert list first and posts the alert notification only if that load succeeds,
     * so the alert is already stored when the user taps it. A failed load posts nothing.
     */
    public static void createAlertNotification(final Context ctx, final Bundle extras)
    {
        // The notification work runs inside the loadAlerts callback, after the network reply, not
        // when this method returns.
        loadAlerts(new ServiceUtils.CompletionHandlerWithError()
        {
            @Override
            public void call(boolean success, GsonOpen010Error err)
            {
                if (success)
                {
                    NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context
                            .NOTIFICATION_SERVICE);
                    Intent notification_intent = new Intent(ctx, AlertViewNotificationActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK lets the activity be started from the notification
                    // even when none of the app's activities is open.
                    notification_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    final String jurisdiction_id = extras.getString("jurisdiction_id");
                    String msg = extras.getString("msg");
                    String alert_code = extras.getString("id");

                    if (msg == null)
                        msg = ctx.getString(R.string.default_notification_alert_msg);

                    Bundle bundle = new Bundle();
                    // The alert code goes into the intent under AlertsViewActivity's key first;
                    // the second putExtras below adds the other keys next to it.
                    bundle.putString(AlertsViewActivity.PARAM_ALERT_CODE, alert_code);
                    notification_intent.putExtras(bundle);

                    // putExtras copies the bundle's keys into the intent. After this second call
                    // the intent holds the prefixed alert_code, the plain alert_code and
                    // go_to_alerts. A null alert_code is stored as well, but the check below then
                    // stops before anything is posted.
                    bundle.putString("alert_code", alert_code);
                    bundle.putBoolean("go_to_alerts", true);
                    notification_intent.putExtras(bundle);
                    // Without an "id" in the payload no notification is posted, although the
                    // alerts were still refreshed.
                    if (alert_code != null)
                    {
                        {
                            // The current time, cast to int, keeps only its low 32 bits and serves
                            // as the request code, so each alert post gets a separate
                            // PendingIntent instead of changing an earlier one.
                            PendingIntent contentIntent = PendingIntent.getActivity(ctx, (int)
                                            System.currentTimeMillis(), notification_intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(ctx)
                                            .setSmallIcon(R.drawable.notification)
                                            .setAutoCancel(true)
                                            .setContentTitle(ctx.getString(R.string.notification_alert))
                                            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                                            .setContentText(msg)
                                            .setSound(soundUri);
                            mBuilder.setContentIntent(contentIntent);
                            // The notification number comes from the alert code, so a repeated
                            // code replaces the earlier notification even though its PendingIntent
                            // is new.
                            int uniqueNumber = NOTIFICATION_ALERT + alert_code.hashCode();
                            mNotificationManager.notify(uniqueNumber, mBuilder.build());
                        }
                    }
                }
            }
        });
    }

    /**
     * Posts a comment notification only for a request the user owns or follows. It refreshes the
     * user's own requests and checks the store, and if the request is not there it refreshes the
     * followed requests and checks again.
     */
    public static void createRequestCommentNotification(final Context context, final Bundle extras)
    {
        // Read before the asynchronous loads start, so later changes to the bundle do not matter.
        final String msg = extras.getString("msg");
        final String serviceRequestId = extras.getString("id");

        loadMyRequests(new ServiceUtils.CompletionHandlerWithError()
        {
            @Override
            public void call(boolean success, GsonOpen010Error err)
            {
                // If the own-requests load fails, the followed requests are not tried and nothing
                // is posted.
                if (success)
                {
                    // Looks the id up in local storage, which loadMyRequests has just refreshed. A
                    // null id cannot match, so nothing is posted for it.
                    Request request = Request.getRequestWithId(serviceRequestId);

                    if (request != null)
                    {
                        createRequestCommentNotificationWithId(serviceRequestId, msg, context);
                    }
                    else
                    {
                        // A second network round trip, made only when the request is not among the
                        // user's own.
                        loadFollowingRequests(new ServiceUtils.CompletionHandlerWithError()
                        {
                            @Override
                            public void call(boolean success, GsonOpen010Error error)
                            {
                                if (success)
                                {
                                    Request request = Request.getRequestWithId(serviceRequestId);

                                    if (request != null)
                                    {
                                        createRequestCommentNotificationWithId(serviceRequestId, msg, context);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Builds and posts the comment notification. Tapping it opens RequestViewActivity on the given
     * request with its comments shown.
     */
    private static void createRequestCommentNotificationWithId(String serviceRequestId, String msg, Context context)
    {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context
                .NOTIFICATION_SERVICE);
        Bundle bundle = new Bundle();
        bundle.putString(RequestViewActivity.SERVICE_REQUEST_ID, serviceRequestId);
        // SHOW_COMMENTS tells the request screen to open with the comments visible.
        bundle.putBoolean(RequestViewActivity.SHOW_COMMENTS, true);

        // A null id posts nothing, because the id is needed for the hash and the request code
        // below.
        if (serviceRequestId != null)
        {
            // The default text is a format resource that takes the request id as its argument.
            if (msg == null)
                msg = context.getString(R.string.default_notification_request_comment_msg, serviceRequestId);

            Intent notification_intent = new Intent(context, RequestViewActivity.class);
            notification_intent.putExtras(bundle);
            // The comment offset keeps this PendingIntent separate from the request notification
            // of the same id. For id "42" the codes are 201662 here and 101662 there.
            PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_REQUEST_COMMENT + serviceRequestId.hashCode(), notification_intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.notification)
                            .setAutoCancel(true)
                            .setContentTitle(context.getString(R.string.notification_comment))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                            .setContentText(msg)
                            .setSound(soundUri);
            mBuilder.setContentIntent(contentIntent);
            // The number matches the request code above, so a later comment on the same request
            // replaces the earlier notification.
            int uniqueNumber = NOTIFICATION_REQUEST_COMMENT + serviceRequestId.hashCode();
            mNotificationManager.notify(uniqueNumber, mBuilder.build());
        }
    }

    /**
     * Returns the device's ANDROID_ID from secure settings, read through the application context
     * so no activity is needed. sendRequest sends it as device_id.
     */
    private static String getDeviceID()
    {
        return Settings.Secure.getString(ApplicationController.getApplication().getContentResolver(), Settings.Secure
                .ANDROID_ID);
    }
}
