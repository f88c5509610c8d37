/*
 * Builds the endpoint URLs the app requests, and holds the shared key-name string constants. Every
 * URL method is static and keeps no state of its own. Each call reads the current default settings
 * from ApplicationController, so the result follows whatever those settings hold at that moment.
 * Most methods join a base (getBaseApiUrl, getServerUrl, or server_url plus base_uri) with a
 * resource path and then pass the result through addJurisdictionID. That helper opens the query
 * string, so any extra parameters are appended after it with "&", or with "?" when no jurisdiction
 * was added.
 */
package com.zenvemex.iyc.service;

import android.net.Uri;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonApplication;

public class Open010Service {

    public static final String SENDER_ID = "YOUR_SENDER_ID";

    public static final String CLIENT_ID =
            "YOUR_CLIENT_ID";

    /**
     * getLogoutURl writes the literal "android" into its query rather than reading this constant,
     * so changing this value does not change the logout URL.
     */
    public static final String DEVICE_TYPE = "android";

    /**
     * Several constants share the value "_id" (coordinate, request media, comment, alert media,
     * custom button). Because each has its own name, one of them can change without affecting the
     * others.
     */
    public static final String COLUMN_NAME_COORDINATE_ID = "_id";
    private static final String COLUMN_NAME_COORDINATE_LATITUDE = "lat";
    private static final String COLUMN_NAME_COORDINATE_LONGITUDE = "lng";

    public static final String COLUMN_NAME_SERVICE_ID = "service_id";
    public static final String COLUMN_NAME_SERVICE_DESCRIPTION = "description";
    public static final String COLUMN_NAME_SERVICE_CODE = "service_code";
    public static final String COLUMN_NAME_SERVICE_UPDATED_DATETIME = "uploded_datetime";
    public static final String COLUMN_NAME_SERVICE_GROUP = "group";
    public static final String COLUMN_NAME_SERVICE_METADATA = "metadata";
    public static final String COLUMN_NAME_SERVICE_TYPE = "type";
    public static final String COLUMN_NAME_SERVICE_PUBLIC = "public";
    public static final String COLUMN_NAME_SERVICE_RELOADED_AT = "reloaded_at";
    public static final String COLUMN_NAME_SERVICE_SERVICE_ICON = "service_icon";

    public static final String COLUMN_NAME_SERVICE_METADATAS = "metadatas";
    public static final String COLUMN_NAME_SERVICE_METADATA_DESCRIPTION = "description";
    public static final String COLUMN_NAME_SERVICE_METADATA_REQUIRED = "required";
    public static final String COLUMN_NAME_SERVICE_METADATA_VARIABLE = "variable";
    public static final String COLUMN_NAME_SERVICE_METADATA_CODE = "code";
    public static final String COLUMN_NAME_SERVICE_METADATA_DATATYPE = "datatype";
    public static final String COLUMN_NAME_SERVICE_METADATA_DATATYPE_DESCRIPTION = "datatype_description";
    public static final String COLUMN_NAME_SERVICE_METADATA_ID = "service_metadata_id";

    public static final String COLUMN_NAME_SERVICE_METADATA_VALUES = "values";
    public static final String COLUMN_NAME_SERVICE_METADATA_SEQUENCE = "sequence";
    public static final String COLUMN_NAME_SERVICE_METADATA_VALUE_KEY = "key";
    public static final String COLUMN_NAME_SERVICE_METADATA_VALUE_NAME = "name";
    public static final String COLUMN_NAME_SERVICE_METADATA_VALUE_ID = "service_metadata_value_id";
    /**
     * This metadata flag maps to "open", while the service-level flag COLUMN_NAME_SERVICE_PUBLIC
     * maps to "public"; the two are distinct keys.
     */
    public static final String COLUMN_NAME_SERVICE_METADATA_PUBLIC = "open";

    public static final String COLUMN_NAME_REQUEST_ACCOUNT_ID = "account_id";
    public static final String COLUMN_NAME_REQUEST_SERVICE_CODE = "service_code";
    public static final String COLUMN_NAME_REQUEST_DESCRIPTION = "description";
    public static final String COLUMN_NAME_REQUEST_STATUS = "status";
    public static final String COLUMN_NAME_REQUEST_ADDRESS_STRING = "address_string";
    public static final String COLUMN_NAME_REQUEST_ZIPCODE = "zipcode";
    public static final String COLUMN_NAME_REQUEST_AGENCY_RESPOSNSIBLE = "agency_resposible";
    public static final String COLUMN_NAME_REQUEST_STATUS_NOTES = "status_notes";
    public static final String COLUMN_NAME_REQUEST_SERVICE_NOTICE = "service_notice";
    public static final String COLUMN_NAME_REQUEST_UPDATED_DATETIME = "updated_datetime";
    public static final String COLUMN_NAME_REQUEST_SERVICE_REQUEST_ID = "service_request_id";
    public static final String COLUMN_NAME_REQUEST_DEVICE_ID = "device_id";
    public static final String COLUMN_NAME_REQUEST_CLIENT_ID = "client_id";
    public static final String COLUMN_NAME_REQUEST_REQUEST_ID = "request_id";
    public static final String COLUMN_NAME_REQUEST_DEVICE_TYPE = "device_type";
    public static final String COLUMN_NAME_REQUEST_LATITUDE = "lat";
    public static final String COLUMN_NAME_REQUEST_LONGITUDE = "lng";
    public static final String COLUMN_NAME_REQUEST_TOKEN = "token";
    public static final String COLUMN_NAME_REQUEST_ADDRESS_ID = "address_id";
    public static final String COLUMN_NAME_REQUEST_RELOADED_AT = "reloaded_at";
    public static final String COLUMN_NAME_REQUEST_CREATED_DATETIME = "created_datetime";

    public static final String COLUMN_NAME_REQUEST_METADATAS = "metadatas";
    public static final String COLUMN_NAME_METADATA_REQUEST_VALUE = "value";

    public static final String COLUMN_NAME_REQUEST_MEDIAS = "medias";
    public static final String COLUMN_NAME_REQUEST_MEDIA_ID = "_id";
    public static final String COLUMN_NAME_REQUEST_MEDIA_CREATED_DATETIME = "created_datetime";
    public static final String COLUMN_NAME_REQUEST_MEDIA_TYPE = "type";
    public static final String COLUMN_NAME_REQUEST_MEDIA_MEDIA_URL = "media_url";
    public static final String COLUMN_NAME_REQUEST_MEDIA_REQUEST_MEDIA_CODE = "request_media_code";

    public static final String COLUMN_NAME_REQUEST_COMMENTS = "comments";
    public static final String COLUMN_NAME_REQUEST_COMMENT_ID = "_id";
    public static final String COLUMN_NAME_REQUEST_COMMENT_CODE = "request_comment_code";
    public static final String COLUMN_NAME_REQUEST_COMMENT_DESCRIPTION = "description";
    public static final String COLUMN_NAME_REQUEST_COMMENT_CREATED_DATETIME = "created_datetime";

    public static final String COLUMN_NAME_REQUEST_FOLLOWING_COUNT = "following_count";
    public static final String COLUMN_NAME_REQUEST_VOTES_COUNT = "votes_count";
    public static final String COLUMN_NAME_REQUEST_FOLLOWING = "following";
    public static final String COLUMN_NAME_REQUEST_VOTED = "voted";

    public static final String COLUMN_NAME_ALERT_MEDIA_ID = "_id";
    public static final String COLUMN_NAME_ALERT_MEDIA_CREATED_DATETIME = "created_datetime";
    public static final String COLUMN_NAME_ALERT_MEDIA_TYPE = "type";
    public static final String COLUMN_NAME_ALERT_MEDIA_MEDIA_URL = "media_url";
    public static final String COLUMN_NAME_ALERT_MEDIA_MEDIA_CODE = "media_code";

    public static final String COLUMN_ACCESS_TOKEN = "access_token";
    public static final String COLUMN_REFRESH_TOKEN = "refresh_token";

    public static final String COLUMN_LANGUAGE_KEY = "language_key";
    public static final String COLUMN_LANGUAGE_VALUE = "language_value";

    public static final String COLUMN_NAME_USER_ACCOUNT_ID = "account_id";
    public static final String COLUMN_NAME_USER_FIRST_NAME = "first_name";
    public static final String COLUMN_NAME_USER_LAST_NAME = "last_name";
    public static final String COLUMN_NAME_USER_EMAIL = "email";
    public static final String COLUMN_NAME_USER_NICKNAME = "nickname";
    public static final String COLUMN_NAME_USER_AVATAR = "avatar";
    public static final String COLUMN_NAME_USER_TWITTER_ACCOUNT = "twitter_account";
    public static final String COLUMN_NAME_USER_LOGGED = "logged";
    public static final String COLUMN_NAME_USER_FACEBOOK_TOKEN = "facebook_token";
    public static final String COLUMN_NAME_USER_USER_ID = "user_id";
    public static final String COLUMN_NAME_USER_PASSWORD = "password";

    public static final String COLUMN_NAME_REQUEST_MEDIA_URL = "media_url";

    public static final String COLUMN_NAME_CUSTOM_BUTTON_ID = "_id";
    public static final String COLUMN_NAME_CUSTOM_BUTTON_LABEL = "label";
    public static final String COLUMN_NAME_CUSTOM_BUTTON_URL = "url";
    public static final String COLUMN_NAME_CUSTOM_BUTTON_ICON = "icon";
    public static final String COLUMN_NAME_CUSTOM_BUTTON_SEQUENCE = "sequence";

    public static final String COLUMN_NAME_NOTIFICATION_REQUESTS = "requests";
    public static final String COLUMN_NAME_NOTIFICATION_ALERTS = "alerts";
    public static final String COLUMN_NAME_NOTIFICATION_FOLLOWS = "follows";
    public static final String COLUMN_NAME_NOTIFICATION_COMMENTS = "comments";

    public static final String COLUMN_NAME_JURISDICTION_GEO_PERIMETER = "geo_perimeter";
    public static final String COLUMN_NAME_JURISDICTION_ID = "jurisdiction_id";
    public static final String COLUMN_NAME_JURISDICTION_SERVER_URL = "server_url";
    public static final String COLUMN_NAME_JURISDICTION_UPDATED_DATETIME = "updated_datetime";
    public static final String COLUMN_NAME_JURISDICTION_LATITUDE = "lat";
    /**
     * Jurisdiction longitude uses the key "long", whereas COLUMN_NAME_REQUEST_LONGITUDE uses
     * "lng"; the two are not interchangeable.
     */
    public static final String COLUMN_NAME_JURISDICTION_LONGITUDE = "long";
    public static final String COLUMN_NAME_JURISDICTION_COLOR_FONT = "color_font";
    public static final String COLUMN_NAME_JURISDICTION_COLOR_ICONS = "color_icons";
    public static final String COLUMN_NAME_JURISDICTION_COLOR_BUTTON = "color_button";
    public static final String COLUMN_NAME_JURISDICTION_BACKGROUND = "background";
    public static final String COLUMN_NAME_JURISDICTION_MAIN_LOGO = "main_logo";
    public static final String COLUMN_NAME_JURISDICTION_BUTTONS = "buttons";
    public static final String COLUMN_NAME_JURISDICTION_GEO_BOUND = "geo_bound";

    private static final String COLUMN_NAME_APP_KEY = "app_key";
    public static final String COLUMN_NAME_AREA_CODE = "area_id";
    public static final String COLUMN_NAME_ALERT_CODE = "alert_code";

    /**
     * Unlike most methods here, the base is built from server_url plus base_uri rather than from
     * getBaseApiUrl, and the api key becomes a path segment. For example, server "S", base "/B"
     * and key "K" give "S/B/applications/K.json". A null key would be concatenated as the text
     * "null".
     */
    public static String getApplicationURL() {
        GsonApplication defaultData = ApplicationController.getDefaultData();
        // This prints the server URL to standard output on every call, before the URL is
        // assembled.
        System.out.println("Server_url " + defaultData.getServer_url());
        return defaultData.getServer_url() + defaultData.getBase_uri() + "/applications/" + defaultData.getApi_key()
                + ".json";
    }

    /**
     * Callers must handle a null result, which comes back whenever the default data has no api
     * key.
     */
    public static String getJurisdictionURL() {
        GsonApplication defaultData = ApplicationController.getDefaultData();
        String server_url = defaultData.getServer_url() + defaultData.getBase_uri() + "/jurisdictions.json";
        if (defaultData.getApi_key() == null) {
            server_url = null;
        } else {
            // Only null is tested, so an empty key still yields a trailing "?app_key=" with no
            // value, unlike getJurisdictionDetailsURL.
            server_url += "?app_key=" + defaultData.getApi_key();
        }
        return server_url;
    }

    /**
     * The id goes into the path as given, with no encoding and no ".json" suffix. The app_key
     * query is added only when the key is non-null and non-empty, so an empty key leaves the URL
     * without a query.
     */
    public static String getJurisdictionDetailsURL(String jurisdiction_id) {
        GsonApplication defaultData = ApplicationController.getDefaultData();
        String server_url = ApplicationController.getBaseApiUrl() + "/jurisdictions/" + jurisdiction_id;
        if (defaultData.getApi_key() != null && defaultData.getApi_key().length() > 0) {
            server_url += "?app_key=" + defaultData.getApi_key();
        }
        return server_url;
    }

    /**
     * This is the common pattern: resource path, then addJurisdictionID. If no jurisdiction is
     * passed and the default is empty, the URL carries no query at all.
     */
    public static String getServicesURL(String jurisdiction_id) {

        String server_url = ApplicationController.getBaseApiUrl() + "/services.json";

        return addJurisdictionID(server_url, jurisdiction_id);
    }

    public static String getServicesMetadataURL(String service_code, String jurisdiction_id) {

        String server_url = ApplicationController.getBaseApiUrl() + "/services/" + service_code + ".json";

        return addJurisdictionID(server_url, jurisdiction_id);
    }

    /**
     * A trace with a default jurisdiction "7" and a null jurisdiction argument: lat 40.4 and lng
     * -3.7 give ".../requests.json?jurisdiction_id=7&lat=40.4&long=-3.7". If there is no default
     * jurisdiction either, the query starts at "?lat=".
     */
    public static String getRequestsURL(Double lat, Double lng, String jurisdiction_id) {

        String server_url = ApplicationController.getBaseApiUrl() + "/requests.json";
        server_url = addJurisdictionID(server_url, jurisdiction_id);
        // This opens the query with "?" when addJurisdictionID did not. Doubles print
        // via Double.toString, e.g. 40.4168 gives "40.4168" and 0.0001 gives "1.0E-4"; a null
        // coordinate prints as "null". The key sent here is "long", not "lng".
        server_url += (server_url.contains("?") ? "&" : "?") + "lat=" + lat + "&long=" + lng;

        return server_url;
    }

    /**
     * This overload is the one-argument form. The two-argument String form at the end of this
     * group fetches a single request by id instead.
     */
    public static String getRequestsURL(String jurisdiction_id) {

        String server_url = ApplicationController.getBaseApiUrl() + "/requests.json";
        return addJurisdictionID(server_url, jurisdiction_id);
    }

    /**
     * This produces exactly the same URL as getFollowURL, since both use the
     * "/requests_follows.json" path.
     */
    public static String getFollowsRequestsURL(String jurisdiction_id) {
        String server_url = ApplicationController.getBaseApiUrl() + "/requests_follows.json";
        return addJurisdictionID(server_url, jurisdiction_id);
    }

    public static String getOwnRequestsURL(String jurisdiction_id) {
        String server_url = ApplicationController.getBaseApiUrl() + "/requests_owns.json";
        return addJurisdictionID(server_url, jurisdiction_id);
    }

    /**
     * The id is placed into the path without encoding, so characters such as "/" or "?" in it
     * would change the path or query.
     */
    public static String getRequestsURL(String id, String jurisdiction_id) {

        String server_url = ApplicationController.getBaseApiUrl() + "/requests/" + id + ".json";

        return addJurisdictionID(server_url, jurisdiction_id);
    }

    /**
     * This is the list form. getAlertsURL(String, String) fetches one alert by id, and
     * getAlertsURL(String, String[]) filters by category.
     */
    public static String getAlertsURL(String jurisdiction_id) {

        String server_url = ApplicationController.getBaseApiUrl() + "/alerts.json";
        return addJurisdictionID(server_url, jurisdiction_id);
    }

    /**
     * Categories are requested from "/categories.json" under the same jurisdiction rule as the
     * alert list.
     */
    public static String getAlertCategoriesURL(String jurisdiction_id) {
        String server_url = ApplicationController.getBaseApiUrl() + "/categories.json";
        return addJurisdictionID(server_url, jurisdiction_id);
    }

    /**
     * A call like getAlertsURL(id, null) does not compile, because null fits both this overload and
     * getAlertsURL(String, String); cast the null to pick one.
     */
    public static String getAlertsURL(String jurisdiction_id, String[] categories) {

        // A trace with jurisdiction "5" and categories {"3"} gives
        // ".../alerts.json?jurisdiction_id=5&category_id[]=3". The jurisdiction is added first
        // because addJurisdictionID always begins with "?".
        String server_url = ApplicationController.getBaseApiUrl() + "/alerts.json";
        server_url = addJurisdictionID(server_url, jurisdiction_id);

        // A null array throws NullPointerException, and an empty one yields the same URL as
        // getAlertsURL(jurisdiction_id). Each category repeats the "category_id[]" key, e.g. {"3", "a
        // b"} adds "&category_id[]=3&category_id[]=a%20b".
        for (String category: categories) {
            server_url += (server_url.contains("?") ? "&" : "?") + "category_id[]=" + Uri.encode(category);
        }

        return server_url;
    }

    public static String getAlertsURL(String id, String jurisdiction_id) {

        // The id becomes a path segment, and unlike the category values it is not passed through
        // Uri.encode.
        String server_url = ApplicationController.getBaseApiUrl() + "/alerts/" + id + ".json";
        return addJurisdictionID(server_url, jurisdiction_id);
    }

    /**
     * News follows the same path-then-jurisdiction pattern as alerts.
     */
    public static String getNewsURL(String jurisdiction_id) {

        String server_url = ApplicationController.getBaseApiUrl() + "/news.json";
        return addJurisdictionID(server_url, jurisdiction_id);
    }

    /**
     * The profile URL has no ".json" suffix and no jurisdiction or key parameters.
     */
    public static String getUserURL() {

        return ApplicationController.getBaseApiUrl() + "/profile";
    }

    /**
     * The path has no ".json" suffix; only the jurisdiction query is added.
     */
    public static String getResetPasswordURL(String jurisdiction_id) {

        String server_url = ApplicationController.getBaseApiUrl() + "/recover_password";
        return addJurisdictionID(server_url, jurisdiction_id);

    }

    /**
     * The api key and CLIENT_ID are concatenated without encoding, and a null api key would appear
     * as "null". No jurisdiction is added to this URL.
     */
    public static String getLogoutURl() {
        return ApplicationController.getBaseApiUrl() + "/logout?app_key=" + ApplicationController.getDefaultData().getApi_key()
                + "&device_type=android&client_id=" + CLIENT_ID;
    }

    /**
     * The token endpoint is built on getServerUrl rather than getBaseApiUrl, so it sits outside
     * the API base path that the other methods use.
     */
    public static String revalidateTokenURL() {
        return ApplicationController.getServerUrl() + "/oauth/v2/token";
    }

    /**
     * The login endpoints carry no query parameters; anything they need must be supplied by the
     * caller some other way.
     */
    public static String getLoginURL() {
        return ApplicationController.getBaseApiUrl() + "/login_process";
    }

    public static String getLoginFBURL() {
        return ApplicationController.getBaseApiUrl() + "/login_facebook";
    }

    public static String getLoginGoogleURL() {
        return ApplicationController.getBaseApiUrl() + "/login_google_process";
    }

    /**
     * The one-argument form addresses the comment collection. The two-argument form below puts a
     * token into the path for a single comment.
     */
    public static String getCommentURL(String jurisdiction_id) {
        String server_url = ApplicationController.getBaseApiUrl() + "/requests_comments.json";

        return addJurisdictionID(server_url, jurisdiction_id);
    }

    public static String getCommentURL(String token, String jurisdiction_id) {
        // The token is inserted into the path as given, with no encoding.
        String server_url = ApplicationController.getBaseApiUrl() + "/requests_comments/" + token + ".json";

        return addJurisdictionID(server_url, jurisdiction_id);
    }

    /**
     * Media, follow, support and complaint URLs differ only in their resource path; each then gets
     * the same jurisdiction handling.
     */
    public static String getMediaURL(String jurisdiction_id) {
        String server_url = ApplicationController.getBaseApiUrl() + "/requests_medias.json";

        return addJurisdictionID(server_url, jurisdiction_id);
    }

    public static String getFollowURL(String jurisdiction_id) {
        String server_url = ApplicationController.getBaseApiUrl() + "/requests_follows.json";

        return addJurisdictionID(server_url, jurisdiction_id);
    }

    /**
     * The supports path is built the same way as the follows and complaints paths.
     */
    public static String getSupportURL(String jurisdiction_id) {
        String server_url = ApplicationController.getBaseApiUrl() + "/requests_supports.json";

        return addJurisdictionID(server_url, jurisdiction_id);
    }

    /**
     * The complaints path is built the same way as the follows and supports paths.
     */
    public static String getComplaintURL(String jurisdiction_id) {
        String server_url = ApplicationController.getBaseApiUrl() + "/requests_complaints.json";

        return addJurisdictionID(server_url, jurisdiction_id);
    }

    // Appends the given jurisdiction, or the default one when none is given
    private static String addJurisdictionID(String url, String jurisdiction_id) {
        // Any non-null argument wins, including an empty string, which yields "?jurisdiction_id="
        // with no value. The id is appended without encoding.
        if (jurisdiction_id != null) {
            // This always opens the query with "?", so the url passed in must not already carry a
            // query string. Callers that add more parameters use "&" after this, or "?" when no
            // query was opened.
            url += "?jurisdiction_id=" + jurisdiction_id;
        } else {
            // The fallback applies only when the argument is null. A null or empty default
            // jurisdiction leaves the URL unchanged, so callers that add more parameters must
            // check for "?".
            GsonApplication gsonApplication = ApplicationController.getDefaultData();
            if (gsonApplication.getJurisdiction_id() != null && gsonApplication.getJurisdiction_id().length() > 0) {
                url += "?jurisdiction_id=" + gsonApplication.getJurisdiction_id();
            }
        }

        // For example, "X/news.json" with argument null and default "9" returns
        // "X/news.json?jurisdiction_id=9". With the default empty, it returns "X/news.json"
        // unchanged.
        return url;
    }
}
