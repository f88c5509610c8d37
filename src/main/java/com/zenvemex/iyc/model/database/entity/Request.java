/*
 * Stores service requests as rows of one SQLite table and turns those rows back into objects.
 * Static methods build the schema, run the list and count queries, and merge server batches of
 * GsonRequest into the table. Most setters change only the in-memory field, while the six setters
 * for complaining, following and supporting (each flag and its count) also write that column to
 * the row with the same service_request_id. Every read goes through allColumns and
 * getRequestFromCursor, which must keep the same column order. The status helpers map the status
 * text to a drawable or a localised label.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.gson.GsonRequest;
import com.zenvemex.iyc.util.RequestTemplate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * An instance mirrors one table row. Static methods open the shared database from
 * ApplicationController on each call, and most list queries filter on the current jurisdiction and
 * sort by the newest update.
 */
public class Request {
    /**
     * Status values that this class compares against the status column. deleteMyRequests and
     * template loads write STATUS_OPEN, and the image and label helpers below compare the other
     * values.
     */
    public static final String STATUS_OPEN = "open";
    public static final String STATUS_VALIDATION = "pending";
    public static final String STATUS_PROGRESS = "progress";
    public static final String STATUS_CLOSED = "closed";
    public static final String STATUS_REJECTED = "reject";
    public static final String STATUS_NO_SEND = "";

    /**
     * The table takes the class's simple name, so renaming the class changes the table name that
     * the CREATE, DROP and every query use.
     */
    public final static String TABLE_NAME = Request.class.getSimpleName();

    public static final String COLUMN_SERVICE_REQUEST_ID = "service_request_id";
    public static final String COLUMN_ACCOUNT_ID = "account_id";

    public static final String COLUMN_ADDRESS_ID = "address_id";
    public static final String COLUMN_ADDRESS_STRING = "address_string";
    public static final String COLUMN_AGENCY_RESPONSIBLE = "agency_responsible";

    public static final String COLUMN_COMMENTS_COUNT = "comments_count";
    public static final String COLUMN_COMPLAINING = "complaining";
    public static final String COLUMN_COMPLAINING_COUNT = "complaining_count";

    public static final String COLUMN_DEVICE_ID = "device_id";
    public static final String COLUMN_EXPECTED_DATETIME = "expected_datetime";

    public static final String COLUMN_FOLLOWING = "following";
    public static final String COLUMN_FOLLOWING_COUNT = "following_count";

    public static final String COLUMN_IS_PUBLIC = "is_public";

    public static final String COLUMN_LOCATION_LAT = "location_lat";
    public static final String COLUMN_LOCATION_LNG = "location_lng";

    public static final String COLUMN_MEDIA_URL = "media_url";
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_PRIORITY = "priority";

    public static final String COLUMN_RELOADED_AT = "reloaded_at";

    public static final String COLUMN_REQUEST_DESCRIPTION = "request_description";

    public static final String COLUMN_REQUESTED_DATETIME = "requested_datetime";
    public static final String COLUMN_SEEN_AT = "seen_at";

    public static final String COLUMN_SERVICE_NOTICE = "service_notice";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_STATUS_NOTES = "status_notes";

    public static final String COLUMN_SUPPORTING = "supporting";
    public static final String COLUMN_SUPPORTING_COUNT = "supporting_count";
    public static final String COLUMN_TOKEN = "token";
    public static final String COLUMN_UPDATED_DATETIME = "updated_datetime";
    public static final String COLUMN_ZIPCODE = "zipcode";

    public static final String COLUMN_MINE = "mine";

    /**
     * This column and jurisdiction_id together form the foreign key to the Service table declared
     * in getCreateTable.
     */
    public static final String COLUMN_SERVICE_CODE = "service_code";//fk
    public static final String COLUMN_JURISDICTION_ID = "jurisdiction_id";//fk

    /**
     * The service_request_id text is the primary key, so checkRequest and getRequestWithId find at
     * most one row. Dates go into REAL columns as epoch milliseconds from Date.getTime, and flags
     * go into INTEGER columns as 1 or 0. is_public defaults to 1 when an insert leaves it out. The
     * composite foreign key cascades, so when SQLite foreign-key enforcement is on, deleting a
     * Service row also deletes its requests.
     */
    public static String getCreateTable() {
        return "CREATE TABLE " + TABLE_NAME + "(" + COLUMN_SERVICE_REQUEST_ID + " TEXT NOT NULL PRIMARY KEY, "
                + COLUMN_ACCOUNT_ID + " TEXT, "
                + COLUMN_ADDRESS_ID + " TEXT, "
                + COLUMN_ADDRESS_STRING + " TEXT, "
                + COLUMN_AGENCY_RESPONSIBLE + " TEXT, "
                + COLUMN_COMMENTS_COUNT + " INTEGER,"
                + COLUMN_COMPLAINING + " INTEGER, "
                + COLUMN_COMPLAINING_COUNT + " INTEGER, "
                + COLUMN_DEVICE_ID + " TEXT, "
                + COLUMN_EXPECTED_DATETIME + " REAL,"
                + COLUMN_FOLLOWING + " INTEGER, "
                + COLUMN_FOLLOWING_COUNT + " INTEGER, "
                + COLUMN_IS_PUBLIC + " INTEGER DEFAULT 1, "
                + COLUMN_LOCATION_LAT + " REAL, "
                + COLUMN_LOCATION_LNG + " REAL, "
                + COLUMN_MEDIA_URL + " TEXT, "
                + COLUMN_PHONE + " TEXT, "
                + COLUMN_PRIORITY + " INTEGER, "
                + COLUMN_RELOADED_AT + " REAL, "
                + COLUMN_REQUEST_DESCRIPTION + " TEXT, "
                + COLUMN_REQUESTED_DATETIME + " REAL,"
                + COLUMN_SEEN_AT + " REAL, "
                + COLUMN_SERVICE_NOTICE + " TEXT, "
                + COLUMN_STATUS + " TEXT, "
                + COLUMN_STATUS_NOTES + " TEXT, "
                + COLUMN_SUPPORTING + " INTEGER,"
                + COLUMN_SUPPORTING_COUNT + " INTEGER, "
                + COLUMN_TOKEN + " TEXT, "
                + COLUMN_UPDATED_DATETIME + " REAL, "
                + COLUMN_ZIPCODE + " TEXT, "
                + COLUMN_MINE + " INTEGER, "
                + COLUMN_SERVICE_CODE + " TEXT NOT NULL, "
                + COLUMN_JURISDICTION_ID + " TEXT NOT NULL,"
                + "FOREIGN KEY (" + COLUMN_SERVICE_CODE + ", " + COLUMN_JURISDICTION_ID + ") REFERENCES "
                + Service.TABLE_NAME + "(service_code, jurisdiction_id) ON DELETE CASCADE);";
    }

    /**
     * IF EXISTS lets this run before the table has ever been created.
     */
    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + Request.TABLE_NAME;
    }

    /**
     * Each field below matches the column of the same meaning, except request_code_id and
     * distance, which no column holds and which therefore live only in memory.
     */
    private String service_request_id;
    /**
     * The column is declared TEXT but is read back with getInt at index 1.
     */
    private int account_id;

    private String address_id;
    private String address_string;
    private String agency_responsible;

    private int comments_count;
    private boolean complaining;
    private int complaining_count;

    private String device_id;
    /**
     * Date fields read from the table are never null, because getRequestFromCursor always builds a
     * Date from the stored long.
     */
    private Date expected_datetime;

    private boolean following;
    private int following_count;

    private boolean is_public;

    private double location_lat;
    private double location_lng;

    private String media_url;
    private String phone;
    private int priority;

    private Date reloaded_at; //no server

    private String request_description;

    private Date requested_datetime;
    private Date seen_at;

    private String service_notice;
    private String status;
    private String status_notes;

    private boolean supporting;
    private int supporting_count;
    private String token;
    private Date updated_datetime;
    private String zip_code;

    private boolean mine; //no server

    private String service_code;
    private String jurisdiction_id;

    /**
     * Not part of allColumns, so the table never saves or restores it.
     */
    private int request_code_id;

    public int getRequest_code_id() {
        return request_code_id;
    }

    public void setRequest_code_id(int request_code_id) {
        this.request_code_id = request_code_id;
    }

    public int getAccount_id() {
        return account_id;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }

    public String getAgency_responsible() {
        return agency_responsible;
    }

    public void setAgency_responsible(String agency_responsible) {
        this.agency_responsible = agency_responsible;
    }

    public String getAddress_id() {
        return address_id;
    }

    public void setAddress_id(String address_id) {
        this.address_id = address_id;
    }

    public String getAddress_string() {
        return address_string;
    }

    public void setAddress_string(String address_string) {
        this.address_string = address_string;
    }

    public int getComments_count() {
        return comments_count;
    }

    public void setComments_count(int comments_count) {
        this.comments_count = comments_count;
    }

    public int getComplaining_count() {
        return complaining_count;
    }

    /**
     * The row is matched by service_request_id. If no row has that id the update changes zero rows
     * and only the field changes. A null id is turned into the text "null" by the string
     * concatenation.
     */
    public void setComplaining_count(int complaining_count) {
        this.complaining_count = complaining_count;

                SQLiteDatabase db = ApplicationController.getDatabaseInstance();
                ContentValues values = new ContentValues();
                values.put(COLUMN_COMPLAINING_COUNT, complaining_count);
                db.update(TABLE_NAME, values, COLUMN_SERVICE_REQUEST_ID + " = ?", new String[]{this.service_request_id + ""});
    }

    public boolean isComplaining() {
        return complaining;
    }

    /**
     * Writes 1 or 0 to the complaining column of the matching row right away. Unlike most setters,
     * the change is persisted without any further call.
     */
    public void setComplaining(boolean complaining) {
        this.complaining = complaining;
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        ContentValues values = new ContentValues();
        values.put(COLUMN_COMPLAINING, complaining ? 1 : 0);
        db.update(TABLE_NAME, values, COLUMN_SERVICE_REQUEST_ID + " = ?", new String[]{this.service_request_id + ""});
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public boolean isFollowing() {
        return following;
    }

    /**
     * Writes the flag to the following column at once. getFollowingRequestCount and
     * getFollowingRequests read that column, so they see the change immediately.
     */
    public void setFollowing(boolean following) {
        this.following = following;
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        ContentValues values = new ContentValues();
        values.put(COLUMN_FOLLOWING, following ? 1 : 0);
        db.update(TABLE_NAME, values, COLUMN_SERVICE_REQUEST_ID + " = ?", new String[]{this.service_request_id + ""});
    }

    public Date getExpected_datetime() {
        return expected_datetime;
    }

    public void setExpected_datetime(Date expected_datetime) {
        this.expected_datetime = expected_datetime;
    }

    public int getFollowing_count() {
        return following_count;
    }

    /**
     * Stores the count to the matching row immediately, in the same way as the other counter
     * setters.
     */
    public void setFollowing_count(int following_count) {
        this.following_count = following_count;
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        ContentValues values = new ContentValues();
        values.put(COLUMN_FOLLOWING_COUNT, following_count);
        db.update(TABLE_NAME, values, COLUMN_SERVICE_REQUEST_ID + " = ?", new String[]{this.service_request_id + ""});
    }

    public boolean isPublic() {
        return is_public;
    }

    /**
     * Changes only the in-memory field. The is_public column is written only by loadBulkData.
     */
    public void setPublic(boolean is_public) {
        this.is_public = is_public;
    }

    public double getLocation_lng() {
        return location_lng;
    }

    public void setLocation_lng(double location_lng) {
        this.location_lng = location_lng;
    }

    public double getLocation_lat() {
        return location_lat;
    }

    public void setLocation_lat(double location_lat) {
        this.location_lat = location_lat;
    }
    /**
     * Builds a new LatLng from the two stored coordinates on every call.
     */
    public LatLng getLocationLatLng() {
        return new LatLng (location_lat,location_lng);
    }
    /**
     * Held only in memory; no column or query in this class sets it.
     */
    private double distance;
     /* get and sets of distance */
    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMedia_url() {
        return media_url;
    }

    public void setMedia_url(String media_url) {
        this.media_url = media_url;
    }

    public Date getReloaded_at() {
        return reloaded_at;
    }

    public void setReloaded_at(Date reloaded_at) {
        this.reloaded_at = reloaded_at;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Date getRequested_datetime() {
        return requested_datetime;
    }

    public void setRequested_datetime(Date requested_datetime) {
        this.requested_datetime = requested_datetime;
    }

    public Date getSeen_at() {
        return seen_at;
    }

    public void setSeen_at(Date seen_at) {
        this.seen_at = seen_at;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Like most setters this does not touch the database. The status column changes only through
     * updateWithData, loadBulkData or deleteMyRequests.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getRequest_description() {
        return request_description;
    }

    public void setRequest_description(String request_description) {
        this.request_description = request_description;
    }

    public String getService_notice() {
        return service_notice;
    }

    public void setService_notice(String service_notice) {
        this.service_notice = service_notice;
    }

    public String getService_request_id() {
        return service_request_id;
    }

    public void setService_request_id(String service_request_id) {
        this.service_request_id = service_request_id;
    }

    public String getStatus_notes() {
        return status_notes;
    }

    public void setStatus_notes(String status_notes) {
        this.status_notes = status_notes;
    }

    public boolean isSupporting() {
        return supporting;
    }
    /**
     * Persists 1 or 0 to the supporting column of the row with this id at once.
     */
    public void setSupporting(boolean supporting) {
        this.supporting = supporting;
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        ContentValues values = new ContentValues();
        values.put(COLUMN_SUPPORTING, supporting ? 1 : 0);
        db.update(TABLE_NAME, values, COLUMN_SERVICE_REQUEST_ID + " = ?", new String[]{this.service_request_id + ""});
    }
    public int getSupporting_count() {
        return supporting_count;
    }
    /**
     * Persists the count to the supporting_count column of the matching row at once.
     */
    public void setSupporting_count(int supporting_count){
        this.supporting_count = supporting_count;
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        ContentValues values = new ContentValues();
        values.put(COLUMN_SUPPORTING_COUNT, supporting_count);
        db.update(TABLE_NAME, values, COLUMN_SERVICE_REQUEST_ID + " = ?", new String[]{this.service_request_id + ""});
    }

    public String getToken() {
        return token;
    }

    public Date getUpdated_datetime() {
        return updated_datetime;
    }

    public String getZip_code() {
        return zip_code;
    }

    public String getService_code() {
        return service_code;
    }

    /**
     * Looks up the Service by the same service_code and jurisdiction_id pair that the foreign key
     * references, so the Service table is queried again on each call.
     */
    public Service getService() {
        return Service.getService(service_code, jurisdiction_id);
    }

    public String getJurisdiction_id() {
        return jurisdiction_id;
    }

    /**
     * Queries the Jurisdiction table by id on every call rather than caching the result.
     */
    public Jurisdiction getJurisdiction() {
        return Jurisdiction.getJurisdictionWithId(jurisdiction_id);
    }

    public boolean isMine() {
        return mine;
    }

    public void setMine(boolean mine) {
        this.mine = mine;
    }

    /**
     * Runs a fresh query keyed by service_request_id on each call.
     */
    public List<RequestComment> getRequestComments() {
        return RequestComment.getRequestCommentsWithServiceRequestId(service_request_id);
    }

    /**
     * Runs a fresh query keyed by service_request_id on each call, so it reflects any media that
     * updateWithData has just loaded.
     */
    public List<RequestMedia> getRequestMedia() {
        return RequestMedia.getRequestMediaWithServiceRequestId(service_request_id);
    }

    /* Updates the current request data with requestData. */
    public void updateWithData(GsonRequest requestData) {
        // Each assignment expression sets the field and puts the same value into the
        // ContentValues, so the object and the row stay in step. Fields not named here, such as
        // location, is_public, token and mine, keep their stored values.
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        ContentValues values = new ContentValues();
        // The id is replaced first, and the WHERE clause below uses the new id, so the row updated
        // is the one whose id equals the server's id.
        values.put(COLUMN_SERVICE_REQUEST_ID, this.service_request_id = requestData.getService_request_id());
        values.put(COLUMN_ADDRESS_ID, this.address_id = requestData.getAddress_id());
        values.put(COLUMN_ADDRESS_STRING, this.address_string = requestData.getAddress());
        values.put(COLUMN_ZIPCODE, this.zip_code = requestData.getZipcode());
        values.put(COLUMN_REQUEST_DESCRIPTION, this.request_description = requestData.getDescription());
        values.put(COLUMN_STATUS_NOTES, this.status_notes = requestData.getStatus_notes());
        values.put(COLUMN_STATUS, this.status = requestData.getStatus());
        // A missing updated_datetime leaves the stored one as it is, as the bulk load does.
        this.updated_datetime = requestData.getUpdated_datetime();
        if (this.updated_datetime != null) values.put(COLUMN_UPDATED_DATETIME, this.updated_datetime.getTime());
        // The assignment inside the parentheses stores the flag, and its result picks 1 or 0 for
        // the column.
        values.put(COLUMN_FOLLOWING, (this.following = requestData.isFollowing()) ? 1 : 0);
        values.put(COLUMN_FOLLOWING_COUNT, this.following_count = requestData.getFollowing_count());
        values.put(COLUMN_AGENCY_RESPONSIBLE, this.agency_responsible = requestData.getAgency_responsible());
        values.put(COLUMN_SERVICE_NOTICE, this.service_notice = requestData.getService_notice());
        values.put(COLUMN_COMMENTS_COUNT, this.comments_count = requestData.getComments_count());
        values.put(COLUMN_COMPLAINING, (this.complaining = requestData.isComplaining()) ? 1 : 0);
        values.put(COLUMN_COMPLAINING_COUNT, this.complaining_count = requestData.getComplaining_count());
        values.put(COLUMN_MEDIA_URL, this.media_url = requestData.getMedia_url());
        values.put(COLUMN_PRIORITY, this.priority = requestData.getPriority());
        values.put(COLUMN_SUPPORTING, (this.supporting = requestData.isSupporting()) ? 1 : 0);
        values.put(COLUMN_SUPPORTING_COUNT, this.supporting_count = requestData.getSupporting_count());

        // Stamps the time of this refresh on both the field and the column. The server sends no
        // value for it.
        reloaded_at = Calendar.getInstance().getTime();
        values.put(Request.COLUMN_RELOADED_AT, reloaded_at.getTime());

        // Runs outside any transaction. If no row has this id, the update changes nothing while
        // the fields already hold the new data.
        db.update(TABLE_NAME, values, COLUMN_SERVICE_REQUEST_ID + " = ?", new String[]{this.service_request_id});

        // Media rows are loaded after the request row, passing this object with its refreshed
        // fields.
        RequestMedia.loadBulkData(requestData.getMedias(), this);
    }

    /**
     * An empty cursor gives an empty list. Rows keep the cursor's own order. The cursor is closed.
     */
    public static List<Request> get(Cursor cursor) {
        // Each row is converted through getRequestFromCursor, so the cursor must have been queried
        // with allColumns.
        List<Request> requests = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                Request request = getRequestFromCursor(cursor);
                requests.add(request);
            } while (cursor.moveToNext());
        }
        // The cursor is closed here, so callers must not use it after passing it in.
        cursor.close();
        return requests;
    }

    /**
     * Passing null leaves only the jurisdiction filter, which returns every request of the current
     * jurisdiction with the newest update first.
     */
    public static List<Request> getRequestsForCurrentJurisdiction() {
        return getRequestsForCurrentJurisdictionWithPredicate(null);
    }

    public static List<Request> getRequestsForCurrentJurisdictionNearLocation(Location location, String predicate) {
        // The box is ±0.015 degrees around the location. For example, latitude 40.0 gives 39.985
        // to 40.015. The bounds are in degrees, not metres, so the box gets narrower east to west
        // as latitude grows.
        double minLat = location.getLatitude()  - 0.015d;
        double maxLat = location.getLatitude()  + 0.015d;
        double left   = location.getLongitude() - 0.015d;
        double right  = location.getLongitude() + 0.015d;

        String locationPredicate = "(" + COLUMN_LOCATION_LAT + " >= " + minLat + ")"
                + " AND (" + COLUMN_LOCATION_LAT + " <= " + maxLat + ")"
                + " AND (" + COLUMN_LOCATION_LNG + " >= " + left + ")"
                + " AND (" + COLUMN_LOCATION_LNG + " <= " + right + ")";

        // The box conditions are joined to the caller's predicate with AND, and the result is
        // joined again after the jurisdiction filter. The doubles are written into the SQL as text
        // rather than bound.
        return Request.getRequestsForCurrentJurisdictionWithPredicate(locationPredicate + " AND " + predicate);
    }

    /**
     * The service code is bound as an argument, and it follows the current jurisdiction id in the
     * argument array.
     */
    public static List<Request> getRequestsWithService(Service service) {
        return Request.getRequestsForCurrentJurisdictionWithPredicate(COLUMN_SERVICE_CODE + " = ?",
                new String[]{service.getService_code()});
    }

    /**
     * The predicate is raw SQL with no bound arguments of its own; only the jurisdiction id is
     * bound.
     */
    public static List<Request> getRequestsForCurrentJurisdictionWithPredicate(String predicate) {
        return getRequestsForCurrentJurisdictionWithPredicate(predicate, null);
    }

    /**
     * Builds "jurisdiction_id = ?" followed by the caller's predicate, then an argument array with
     * the current jurisdiction id first. For example, a predicate "service_code = ?" with args
     * {"S"} becomes args {currentId, "S"}, so the placeholders line up in order.
     */
    private static List<Request> getRequestsForCurrentJurisdictionWithPredicate(String predicate, String[] predicateArgs) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Jurisdiction currentJurisdiction = ApplicationController.getCurrentJurisdiction();
        String mainPredicate = COLUMN_JURISDICTION_ID + " = ?";

        // A null predicate adds nothing, so the query filters on the jurisdiction alone.
        if (predicate != null) mainPredicate += " AND " + predicate;

        // A null args array counts as zero, giving an array holding only the jurisdiction id.
        int extraArgs = predicateArgs == null ? 0 : predicateArgs.length;
        String[] selectionArgs = new String[extraArgs + 1];
        selectionArgs[0] = currentJurisdiction.getJurisdiction_id();
        if (extraArgs > 0) System.arraycopy(predicateArgs, 0, selectionArgs, 1, extraArgs);

        // Sorting on updated_datetime DESC puts the most recently updated rows first. Rows without
        // an updated time are sorted as SQL NULL.
        Cursor requestsCursor = db.query(TABLE_NAME, allColumns(),
                mainPredicate,
                selectionArgs,
                null,
                null,
                COLUMN_UPDATED_DATETIME + " DESC");

        return get(requestsCursor);
    }

    /**
     * As written, this filters on the current jurisdiction's id, appends the caller's predicate,
     * and sorts the newest update first, the same as the one-argument current-jurisdiction query.
     */
    public static List<Request> getOwnRequestForMultiJurisdictionWithPredicate(String predicate) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Jurisdiction currentJurisdiction = ApplicationController.getCurrentJurisdiction();
        String mainPredicate = COLUMN_JURISDICTION_ID + " = ?";

        if (predicate != null) mainPredicate += " AND " + predicate;

        Cursor requestsCursor = db.query(TABLE_NAME, allColumns(),
                mainPredicate,
                new String[]{currentJurisdiction.getJurisdiction_id()},
                null,
                null,
                COLUMN_UPDATED_DATETIME + " DESC");

        return get(requestsCursor);
    }

    /**
     * key is inserted into the SQL as a column name while value is bound. There is no jurisdiction
     * filter, and results come newest update first.
     */
    public static List<Request> getRequests(String key, String value) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor requestsCursor = db.query(TABLE_NAME, allColumns(),
                key + " = ?",
                new String[]{(value)},
                null,
                null,
                COLUMN_UPDATED_DATETIME + " DESC");

        return get(requestsCursor);
    }

    /**
     * Returns null when no row has the id. Because the id is the primary key, at most one row can
     * match.
     */
    public static Request getRequestWithId(String service_request_id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Request request = null;
        Cursor requestCursor = db.query(TABLE_NAME, allColumns(),
                COLUMN_SERVICE_REQUEST_ID + " = ?",
                new String[]{service_request_id},
                null,
                null,
                null);
        // Only the first row is read, which is enough given the primary key.
        if (requestCursor.moveToFirst()) request = getRequestFromCursor(requestCursor);
        return request;
    }

    /**
     * Selects only the id column and counts the cursor's rows, so no row data is converted.
     */
    public static int getMyRequestCount() {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Jurisdiction currentJurisdiction = ApplicationController.getCurrentJurisdiction();
        Cursor requestCursor = db.query(TABLE_NAME,
                new String[] {COLUMN_SERVICE_REQUEST_ID},
                COLUMN_JURISDICTION_ID + " = ? AND " + COLUMN_MINE + " = 1",
                new String[]{currentJurisdiction.getJurisdiction_id()},
                null,
                null,
                null);

        // getCount walks the result to size it, and the cursor is closed right after.
        int requestCount = requestCursor.getCount();
        requestCursor.close();
        return requestCount;
    }

    /**
     * The caller's predicate is joined verbatim after "mine = 1 AND". Both branches are chosen by
     * whether exactly one jurisdiction exists, and both return the newest update first.
     */
    public static List<Request> getMyRequests(String predicate) {
        return (Jurisdiction.getCount() == 1) ? getRequestsForCurrentJurisdictionWithPredicate(COLUMN_MINE + " = 1 AND " + predicate) :
                getOwnRequestForMultiJurisdictionWithPredicate(COLUMN_MINE + " = 1 AND " + predicate);
    }

    /**
     * First removes every row in all jurisdictions that is still open or not public. It then
     * clears the four per-user flags on every remaining row, leaving the counts and other data in
     * place.
     */
    public static void deleteMyRequests() {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        // One bound value serves the status test. The is_public test uses a literal 0, so the row
        // is removed if either condition holds.
        db.delete(TABLE_NAME, COLUMN_STATUS + " = ? OR " + COLUMN_IS_PUBLIC + " = 0", new String[] {Request.STATUS_OPEN});

        ContentValues values = new ContentValues();
        values.put(COLUMN_FOLLOWING, 0);
        values.put(COLUMN_MINE, 0);
        values.put(COLUMN_COMPLAINING, 0);
        values.put(COLUMN_SUPPORTING, 0);
        // A null WHERE clause makes this update apply to every row of the table.
        db.update(TABLE_NAME, values, null, null);
    }

    /**
     * Counts rows in the current jurisdiction whose following flag is 1 by selecting only the id
     * column.
     */
    public static int getFollowingRequestCount() {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Jurisdiction currentJurisdiction = ApplicationController.getCurrentJurisdiction();
        Cursor requestCursor = db.query(TABLE_NAME,
                new String[] {COLUMN_SERVICE_REQUEST_ID},
                COLUMN_JURISDICTION_ID + " = ? AND " + COLUMN_FOLLOWING + " = 1",
                new String[]{currentJurisdiction.getJurisdiction_id()},
                null,
                null,
                null);

        int requestCount = requestCursor.getCount();
        requestCursor.close();
        return requestCount;
    }

    /**
     * The caller's predicate is appended after the following filter. Rows come from the current
     * jurisdiction with the newest update first.
     */
    public static List<Request> getFollowingRequests(String predicate) {
        return getRequestsForCurrentJurisdictionWithPredicate(COLUMN_FOLLOWING + " = 1 AND " + predicate);
    }

    /**
     * Passing a template marks every row in the batch as mine, overwrites fields from the
     * template, and skips the deletion of missing rows.
     */
    public static void loadNewRequestData(RequestTemplate requestTemplate, ArrayList<GsonRequest> requests,
                                          Jurisdiction jurisdiction) {
        loadBulkData(requests, requestTemplate, false, false, false, jurisdiction);
    }

    /**
     * The plain server list: after the merge, rows of this jurisdiction that are missing from the
     * batch and not marked mine are deleted.
     */
    public static void loadBulkData(ArrayList<GsonRequest> requests, Jurisdiction jurisdiction) {
        loadBulkData(requests, null, false, false, false, jurisdiction);
    }

    /**
     * The near flag is not read inside loadBulkData. This call therefore behaves like the plain
     * load and deletes missing rows that are not mine.
     */
    public static void loadBulkDataForNearRequests(ArrayList<GsonRequest> requests, Jurisdiction jurisdiction) {
        loadBulkData(requests, null, true, false, false, jurisdiction);
    }

    /**
     * Marks every row in the batch as mine. Afterwards it deletes this jurisdiction's mine rows
     * that the batch no longer contains.
     */
    public static void loadBulkDataForMyRequests(ArrayList<GsonRequest> requests, Jurisdiction jurisdiction) {
        loadBulkData(requests, null, false, true, false, jurisdiction);
    }

    /**
     * After the merge, deletes rows of this jurisdiction that are followed, not mine, and absent
     * from the batch.
     */
    public static void loadBulkDataForFollowingRequests(ArrayList<GsonRequest> requests, Jurisdiction jurisdiction) {
        loadBulkData(requests, null, false, false, true, jurisdiction);
    }

    /**
     * The whole batch runs in one transaction. Any exception skips setTransactionSuccessful, so
     * every insert, update and delete in the batch is rolled back, and the error is thrown on.
     */
    public static void loadBulkData(ArrayList<GsonRequest> requests, RequestTemplate requestTemplate, boolean near, boolean mine,
                                    boolean following, Jurisdiction jurisdiction) {
        // The database is opened on each call and the transaction wraps all inserts, updates and
        // the final delete.
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            // Collects every incoming id in batch order. The list later feeds the NOT IN clause
            // that keeps these rows safe from deletion.
            String[] serviceRequestIds = new String[requests.size()];
            int i = 0;

            for (GsonRequest gsonRequest : requests) {
                serviceRequestIds[i] = gsonRequest.getService_request_id();
                i++;

                // A new ContentValues per row, so no value leaks from one request into the next.
                ContentValues values = new ContentValues();
                values.put(COLUMN_ADDRESS_ID, gsonRequest.getAddress_id());
                values.put(COLUMN_ADDRESS_STRING, gsonRequest.getAddress());
                values.put(COLUMN_AGENCY_RESPONSIBLE, gsonRequest.getAgency_responsible());
                values.put(COLUMN_COMMENTS_COUNT, gsonRequest.getComments_count());
                values.put(COLUMN_COMPLAINING, gsonRequest.isComplaining() ? 1 : 0);
                values.put(COLUMN_COMPLAINING_COUNT, gsonRequest.getComplaining_count());

                // A null date leaves the column out. An insert then stores NULL, and an update
                // keeps the stored value.
                if (gsonRequest.getRequested_datetime() != null) {
                    values.put(COLUMN_REQUESTED_DATETIME, gsonRequest.getRequested_datetime().getTime());
                }

                if (gsonRequest.getExpected_datetime() != null) {
                    values.put(COLUMN_EXPECTED_DATETIME, gsonRequest.getExpected_datetime().getTime());
                }

                values.put(COLUMN_FOLLOWING, gsonRequest.isFollowing() ? 1 : 0);
                values.put(COLUMN_FOLLOWING_COUNT, gsonRequest.getFollowing_count());
                values.put(COLUMN_IS_PUBLIC, gsonRequest.isPublic() ? 1 : 0);
                values.put(COLUMN_LOCATION_LAT, gsonRequest.getLat());
                values.put(COLUMN_LOCATION_LNG, gsonRequest.getLng());
                values.put(COLUMN_MEDIA_URL, gsonRequest.getMedia_url());
                values.put(COLUMN_PRIORITY, gsonRequest.getPriority());
                values.put(COLUMN_REQUEST_DESCRIPTION, gsonRequest.getDescription());
                values.put(COLUMN_SERVICE_NOTICE, gsonRequest.getService_notice());
                values.put(COLUMN_STATUS, gsonRequest.getStatus());
                values.put(COLUMN_SUPPORTING, gsonRequest.isSupporting());
                values.put(COLUMN_SUPPORTING_COUNT, gsonRequest.getSupporting_count());
                values.put(COLUMN_TOKEN, gsonRequest.getToken());

                if (gsonRequest.getUpdated_datetime() != null) {
                    values.put(COLUMN_UPDATED_DATETIME, gsonRequest.getUpdated_datetime().getTime());
                }
                // The jurisdiction id from the server wins. The jurisdiction argument is used only
                // when the server sends none.
                values.put(COLUMN_SERVICE_CODE, gsonRequest.getService_code());
                if (gsonRequest.getJurisdiction_id() != null){
                    values.put(COLUMN_JURISDICTION_ID, gsonRequest.getJurisdiction_id());
                }
                else{
                    values.put(COLUMN_JURISDICTION_ID, jurisdiction.getJurisdiction_id());
                }

                // A row counts as mine when this is the "my requests" list or when a template is
                // given; another list leaves the mark of a stored row as it is.
                if (mine || requestTemplate != null) values.put(COLUMN_MINE, 1);

                // The template overrides the server's values for these columns on every row of the
                // batch.
                if (requestTemplate != null) {
                    values.put(COLUMN_STATUS, Request.STATUS_OPEN);
                    values.put(COLUMN_ADDRESS_STRING, requestTemplate.getAddress_string());
                    values.put(COLUMN_SERVICE_CODE, requestTemplate.getService_code());
                    values.put(COLUMN_REQUEST_DESCRIPTION, requestTemplate.getRequest_description());
                    values.put(COLUMN_IS_PUBLIC, requestTemplate.isPublic() ? 1 : 0);
                    values.put(COLUMN_LOCATION_LAT, requestTemplate.getLocation_lat());
                    values.put(COLUMN_LOCATION_LNG, requestTemplate.getLocation_lng());

                    // The request time becomes the device clock at load time, in milliseconds.
                    values.put(COLUMN_REQUESTED_DATETIME, Calendar.getInstance().getTimeInMillis());
                }

                // A null id or an id not yet in the table leads to an insert; an existing id leads
                // to an update. checkRequest runs inside the open transaction, so it also sees
                // rows inserted earlier in this same batch.
                if (gsonRequest.getService_request_id() == null || !checkRequest(gsonRequest.getService_request_id()))
                {
                    values.put(COLUMN_SERVICE_REQUEST_ID, gsonRequest.getService_request_id());
                    // A new row not marked mine gets 0, so the mine = 0 deletes and the counts
                    // treat it correctly.
                    if (!values.containsKey(COLUMN_MINE)) values.put(COLUMN_MINE, 0);

                    db.insert(TABLE_NAME, null, values);
                }
                else
                {
                    // The update leaves the id out of the values and matches on it. When neither
                    // mine nor a template applies, the stored mine flag is not touched.
                    db.update(TABLE_NAME, values, COLUMN_SERVICE_REQUEST_ID + " = ?", new String[]{gsonRequest.getService_request_id()});
                }
            }

            String mainPredicate;

            // Builds one placeholder per id. For three ids, char[2] gives two NUL characters,
            // which become "?,?," and then "?,?,?)" once "?)" is added. With no ids the clause is
            // left out, so the delete can remove every matching row of the jurisdiction.
            if (serviceRequestIds.length > 0) {
                mainPredicate = COLUMN_JURISDICTION_ID + " = ?" + " AND " + COLUMN_SERVICE_REQUEST_ID + " NOT IN (" +
                        new String(new char[serviceRequestIds.length - 1]).replace("\0", "?,") + "?)";
            }
            else {
                mainPredicate = COLUMN_JURISDICTION_ID + " = ?";
            }

            // The jurisdiction id goes first, followed by the ids in batch order, matching the
            // placeholder order of the predicate.
            String[] deleteArgs = new String[serviceRequestIds.length + 1];
            deleteArgs[0] = jurisdiction.getJurisdiction_id();
            System.arraycopy(serviceRequestIds, 0, deleteArgs, 1, serviceRequestIds.length);

            // Deletes use the jurisdiction argument even when incoming rows took their
            // jurisdiction id from the server.
            if (mine){
                db.delete(TABLE_NAME, mainPredicate + " AND " + COLUMN_MINE + " = 1", deleteArgs);
            }
            else if (following) {
                // Only rows that are followed and not mine are deleted, so own requests survive a
                // following refresh.
                db.delete(TABLE_NAME, mainPredicate + " AND " + COLUMN_FOLLOWING + " = 1 AND " + COLUMN_MINE + " = 0", deleteArgs);
            }
            else if (requestTemplate == null) {
                // Reached for plain and near loads. A template load falls through with no delete,
                // so a single new request never removes other rows.
                db.delete(TABLE_NAME, mainPredicate + " AND " + COLUMN_MINE + " = 0", deleteArgs);
            }

            // This is the last step inside try, so any earlier exception leaves the transaction
            // unmarked, and endTransaction rolls it back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads only the id column and reports whether the cursor has a first row.
     */
    public static boolean checkRequest(String service_request_id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor requestCursor = db.query(TABLE_NAME,
                new String[]{COLUMN_SERVICE_REQUEST_ID},
                COLUMN_SERVICE_REQUEST_ID + " = ?",
                new String[]{service_request_id},
                null,
                null,
                null);
        boolean exist = false;

        if (requestCursor.moveToFirst()) exist = true;
        requestCursor.close();

        return exist;
    }

    /**
     * Any status not listed here, including an empty or null one, gets the open icon.
     */
    public int getStatusImage() {
        // Comparing with the constant on the left means a null status gives no exception and falls
        // through to the last choice.
        return STATUS_CLOSED.equals(status) ? R.drawable.status_list_4_s :
                STATUS_REJECTED.equals(status) ? R.drawable.status_rejected :
                        STATUS_PROGRESS.equals(status) ? R.drawable.status_list_2_s :
                                STATUS_VALIDATION.equals(status) ? R.drawable.status_list_3_s :
                                        R.drawable.status_list_1_s;
    }

    /**
     * Checks the statuses in a different order from getStatusImage, but each value maps to one
     * label. A null or unlisted status gets the open label.
     */
    public String getStatusString(Resources res) {
        return STATUS_CLOSED.equals(status) ? res.getString(R.string.status_closed) :
                STATUS_PROGRESS.equals(status) ? res.getString(R.string.status_in_progress) :
                        STATUS_VALIDATION.equals(status) ? res.getString(R.string.status_validation) :
                                STATUS_REJECTED.equals(status) ? res.getString(R.string.status_rejected) :
                                        res.getString(R.string.status_open);
    }

    public int getStatusImageSmall() {
        // Unlike the other two helpers, this calls equals on status, so the explicit null check
        // keeps a null status from throwing and gives it the open icon.
        if (status != null) {
            return status.equals(STATUS_CLOSED) ? R.drawable.status_detail_4 :
                    status.equals(STATUS_REJECTED) ? R.drawable.ic_status_rejected_small :
                            status.equals(STATUS_PROGRESS) ? R.drawable.status_detail_2 :
                                    status.equals(STATUS_VALIDATION) ? R.drawable.status_detail_3 :
                                            R.drawable.status_detail_1;
        } else {
            return R.drawable.status_detail_1;
        }
    }

    /**
     * The order here is the index contract for getRequestFromCursor: 33 columns at indices 0 to
     * 32. Any query read through get must use this array.
     */
    private static String[] allColumns() {
        return new String[]{
                COLUMN_SERVICE_REQUEST_ID,
                COLUMN_ACCOUNT_ID,
                COLUMN_ADDRESS_ID,
                COLUMN_ADDRESS_STRING,
                COLUMN_AGENCY_RESPONSIBLE,
                COLUMN_COMMENTS_COUNT,
                COLUMN_COMPLAINING,
                COLUMN_COMPLAINING_COUNT,
                COLUMN_DEVICE_ID,
                COLUMN_EXPECTED_DATETIME,
                COLUMN_FOLLOWING,
                COLUMN_FOLLOWING_COUNT,
                COLUMN_IS_PUBLIC,
                COLUMN_LOCATION_LAT,
                COLUMN_LOCATION_LNG,
                COLUMN_MEDIA_URL,
                COLUMN_PHONE,
                COLUMN_PRIORITY,
                COLUMN_RELOADED_AT,
                COLUMN_REQUEST_DESCRIPTION,
                COLUMN_REQUESTED_DATETIME,
                COLUMN_SEEN_AT,
                COLUMN_SERVICE_NOTICE,
                COLUMN_STATUS,
                COLUMN_STATUS_NOTES,
                COLUMN_SUPPORTING,
                COLUMN_SUPPORTING_COUNT,
                COLUMN_TOKEN,
                COLUMN_UPDATED_DATETIME,
                COLUMN_ZIPCODE,
                COLUMN_MINE,
                COLUMN_SERVICE_CODE,
                COLUMN_JURISDICTION_ID};
    }

    /**
     * Reads by fixed index, so the cursor must come from a query using allColumns.
     */
    private static Request getRequestFromCursor(Cursor requestCursor) {
        Request request = new Request();
        // Indices follow allColumns, not column names, so reordering either list shifts every
        // field.
        request.service_request_id = requestCursor.getString(0);
        request.account_id = requestCursor.getInt(1);

        request.address_id  = requestCursor.getString(2);
        request.address_string  = requestCursor.getString(3);
        request.agency_responsible  = requestCursor.getString(4);

        request.comments_count  = requestCursor.getInt(5);
        // Any nonzero stored value counts as true, and 0 counts as false.
        request.complaining  = requestCursor.getInt(6) != 0;
        request.complaining_count  = requestCursor.getInt(7);

        request.device_id  = requestCursor.getString(8);

        // A Date is always created, so these fields are never null even when the column holds no
        // time.
        request.expected_datetime  = new Date(requestCursor.getLong(9));

        request.following  = requestCursor.getInt(10) != 0;
        request.following_count  = requestCursor.getInt(11);
        request.is_public  = requestCursor.getInt(12) != 0;

        request.location_lat  = requestCursor.getDouble(13);
        request.location_lng  = requestCursor.getDouble(14);

        request.media_url  = requestCursor.getString(15);
        request.phone  = requestCursor.getString(16);
        request.priority  = requestCursor.getInt(17);
        request.reloaded_at  = new Date(requestCursor.getLong(18));

        request.request_description  = requestCursor.getString(19);

        request.requested_datetime  = new Date(requestCursor.getLong(20));
        request.seen_at  = new Date(requestCursor.getLong(21));

        request.service_notice  = requestCursor.getString(22);
        request.status  = requestCursor.getString(23);
        request.status_notes  = requestCursor.getString(24);
        request.supporting  = requestCursor.getInt(25) != 0;
        request.supporting_count  = requestCursor.getInt(26);

        request.token  = requestCursor.getString(27);
        request.updated_datetime  = new Date(requestCursor.getLong(28));
        request.zip_code  = requestCursor.getString(29);
        request.mine  = requestCursor.getInt(30) != 0;
        request.service_code  = requestCursor.getString(31);
        request.jurisdiction_id  = requestCursor.getString(32);

        return request;
    }
}
