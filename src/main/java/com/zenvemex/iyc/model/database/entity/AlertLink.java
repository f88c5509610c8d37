/*
 * Stores each alert's links in a local SQLite table keyed by the alert id, with no key of their
 * own. loadBulkData, called from Alert.loadBulkData, deletes an alert's links and inserts the new
 * list. getAlertLinksWithAlertId reads them back for Alert.getAlertLinkListWithAlertId.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonAlert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An extra link shown with an alert. Rows go with their Alert row.
 */
public class AlertLink {
    public static final String TABLE_NAME = AlertLink.class.getSimpleName();
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_ALERT_ID = "alert_id";//fk

    public static String getCreateTable() {
        // With no primary key, the same url can be stored more than once for an alert. Rows leave
        // with their alert through the cascade when SQLite enforces foreign keys.
        return "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_URL + " TEXT, " +
                COLUMN_DESCRIPTION + " TEXT, " +
                COLUMN_ALERT_ID + " TEXT NOT NULL, " +
                "FOREIGN KEY(" + COLUMN_ALERT_ID + ") REFERENCES " + Alert.TABLE_NAME + "(" + Alert.COLUMN_ALERT_ID + ") ON DELETE CASCADE" +
                ");";
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    private String url;
    private String description;

    public String getUrl() {
        return url;
    }

    /**
     * The link text.
     */
    public String getDescription() {
        return description;
    }

    /**
     * In the order the server listed them; empty when the alert has none.
     */
    public static List<AlertLink> getAlertLinksWithAlertId(String alert_id) {
        List<AlertLink> alertLinks = new ArrayList<>();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        // Ordering by rowid gives insertion order. That matches the server's order because
        // loadBulkData inserts the list in order right after deleting the old rows.
        Cursor alertLinkCursor = db.query(TABLE_NAME, new String[]{COLUMN_URL, COLUMN_DESCRIPTION},
                COLUMN_ALERT_ID + " = ?", new String[]{alert_id}, null, null, "rowid");

        if (alertLinkCursor.moveToFirst()) {
            do {
                AlertLink alertLink = new AlertLink();
                alertLink.url = alertLinkCursor.getString(0);
                alertLink.description = alertLinkCursor.getString(1);
                alertLinks.add(alertLink);
            } while (alertLinkCursor.moveToNext());
        }

        alertLinkCursor.close();
        return alertLinks;
    }

    /**
     * Replaces the alert's links in one transaction; an exception is printed and rolls back.
     */
    public static void loadBulkData(Collection<GsonAlert.GsonAlertLink> links, String alert_id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        // When called from Alert.loadBulkData, this transaction nests inside the caller's, so a
        // failure here rolls back both once the outer transaction ends.
        db.beginTransaction();
        try {
            // Deleting first makes the load a replacement, so an empty collection leaves the alert
            // with no links.
            db.delete(TABLE_NAME, COLUMN_ALERT_ID + " = ?", new String[]{alert_id});

            for (GsonAlert.GsonAlertLink link : links) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_URL, link.getUrl());
                values.put(COLUMN_DESCRIPTION, link.getDescription());
                values.put(COLUMN_ALERT_ID, alert_id);
                db.insert(TABLE_NAME, null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
}
