/*
 * Stores the pictures of each request in their own table, keyed by the request's
 * service_request_id. loadBulkData deletes and rewrites a request's rows inside one transaction,
 * and getRequestMediaWithServiceRequestId reads them back sorted by rowid, so they come out in the
 * order they were inserted. The foreign key declares ON DELETE CASCADE to the Request table, so
 * removing a request row takes its pictures with it.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonRequestMedia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A picture of a request, in the order the server listed them.
 */
public class RequestMedia {
    /**
     * Taken from the class name, so renaming the class renames the table in every statement here.
     */
    public static final String TABLE_NAME = RequestMedia.class.getSimpleName();
    public static final String COLUMN_MEDIA_URL = "media_url";
    public static final String COLUMN_SERVICE_REQUEST_ID = "service_request_id";//fk

    public static String getCreateTable() {
        // There is no primary key, so the same URL may be stored twice for one request; rows
        // differ only by SQLite's implicit rowid, which the read query sorts on.
        return "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_MEDIA_URL + " TEXT, " +
                COLUMN_SERVICE_REQUEST_ID + " TEXT NOT NULL, " +
                "FOREIGN KEY(" + COLUMN_SERVICE_REQUEST_ID + ") REFERENCES " + Request.TABLE_NAME + "(" + Request.COLUMN_SERVICE_REQUEST_ID + ") ON DELETE CASCADE" +
                ");";
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    private String media_url;

    public String getMedia_url() {
        return media_url;
    }

    /**
     * Never null; empty when the request has no pictures.
     */
    public static List<RequestMedia> getRequestMediaWithServiceRequestId(String service_request_id) {
        List<RequestMedia> requestMedias = new ArrayList<>();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor requestMediaCursor = db.query(TABLE_NAME, new String[]{COLUMN_MEDIA_URL},
                COLUMN_SERVICE_REQUEST_ID + " = ?", new String[]{service_request_id}, null, null, "rowid");

        // moveToFirst is false on an empty result, which leaves the returned list empty rather
        // than null.
        if (requestMediaCursor.moveToFirst()) {
            do {
                RequestMedia requestMedia = new RequestMedia();
                // Only media_url is selected, so it is column 0; it may be null because that
                // column allows NULL.
                requestMedia.media_url = requestMediaCursor.getString(0);
                requestMedias.add(requestMedia);
            } while (requestMediaCursor.moveToNext());
        }

        requestMediaCursor.close();
        return requestMedias;
    }

    /**
     * Replaces the request's pictures in one transaction. A null list throws inside it, so the
     * old pictures stay.
     */
    public static void loadBulkData(Collection<GsonRequestMedia> medias, Request request) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            String[] serviceRequestId = {request.getService_request_id()};
            // Deleting first makes this a replace: an empty collection leaves the request with no
            // pictures.
            db.delete(TABLE_NAME, COLUMN_SERVICE_REQUEST_ID + " = ?", serviceRequestId);

            for (GsonRequestMedia media : medias) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_MEDIA_URL, media.getMedia_url());
                values.put(COLUMN_SERVICE_REQUEST_ID, serviceRequestId[0]);
                db.insert(TABLE_NAME, null, values);
            }

            // Skipped when anything above threw, so endTransaction then rolls back the delete as
            // well as the inserts.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
}
