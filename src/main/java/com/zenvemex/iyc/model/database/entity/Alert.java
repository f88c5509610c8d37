/*
 * Maps alerts to a local SQLite table and back. loadBulkData syncs a jurisdiction's alerts with
 * the server's list: it upserts each row and its AlertLink rows, then deletes the rows the list
 * lacks. The static readers go through getAlerts, which runs one query over allColumns and turns
 * each row into an Alert with alertFromCursor. setSeen and setHidden change the object and write
 * that one column back straight away. Every method uses the shared database from
 * ApplicationController.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonAlert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An alert of a jurisdiction. seen and hidden are local and survive reloads; hidden alerts are
 * left out of the lists. category_id has no foreign key: an alert of an unknown category is kept.
 */
public class Alert {
    /**
     * The table is named after the class, so renaming the class renames the table.
     */
    public static final String TABLE_NAME = Alert.class.getSimpleName();
    public static final String COLUMN_ALERT_ID = "alert_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_ALERT_DESCRIPTION = "alert_description";
    public static final String COLUMN_ADDRESS = "address";
    public static final String COLUMN_LOCATION_LAT = "location_lat";
    public static final String COLUMN_LOCATION_LNG = "location_lng";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_PUBLISHED_AT = "published_at";
    public static final String COLUMN_IMAGE = "image";
    public static final String COLUMN_MORE_INFO = "more_info";
    public static final String COLUMN_CATEGORY_ID = "category_id";
    public static final String COLUMN_SEEN = "seen";
    public static final String COLUMN_HIDDEN = "hidden";
    public static final String COLUMN_JURISDICTION_ID = "jurisdiction_id";//fk

    /**
     * Dates are epoch milliseconds; a missing date stays NULL.
     */
    public static String getCreateTable() {
        // Deleting a jurisdiction row cascades to its alerts, and AlertLink cascades from here, as
        // long as SQLite has foreign keys switched on.
        return "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_ALERT_ID + " TEXT NOT NULL PRIMARY KEY, " +
                COLUMN_TITLE + " TEXT, " +
                COLUMN_ALERT_DESCRIPTION + " TEXT, " +
                COLUMN_ADDRESS + " TEXT, " +
                COLUMN_LOCATION_LAT + " REAL, " +
                COLUMN_LOCATION_LNG + " REAL, " +
                COLUMN_DATE + " REAL, " +
                COLUMN_PUBLISHED_AT + " REAL, " +
                COLUMN_IMAGE + " TEXT, " +
                COLUMN_MORE_INFO + " TEXT, " +
                COLUMN_CATEGORY_ID + " TEXT, " +
                COLUMN_SEEN + " INTEGER, " +
                COLUMN_HIDDEN + " INTEGER, " +
                COLUMN_JURISDICTION_ID + " TEXT NOT NULL, " +
                "FOREIGN KEY(" + COLUMN_JURISDICTION_ID + ") REFERENCES " + Jurisdiction.TABLE_NAME + "(jurisdiction_id) ON DELETE CASCADE" +
                ");";
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    private String alert_id;
    private String title;
    private String alert_description;
    private String address;
    private double location_lat;
    private double location_lng;
    private Date date;
    private Date published_at;
    private String image;
    private String more_info;
    private String category_id;
    private boolean seen; //no server
    private boolean hidden; //no server

    public String getAlert_id() {
        return alert_id;
    }

    public String getTitle() {
        return title;
    }

    public String getAlert_description() {
        return alert_description;
    }

    public String getAddress() {
        return address;
    }

    public double getLocation_lat() {
        return location_lat;
    }

    public double getLocation_lng() {
        return location_lng;
    }

    /**
     * Null when the server sent none, as is getPublished_at().
     */
    public Date getDate() {
        return date;
    }

    public Date getPublished_at() {
        return published_at;
    }

    public String getImage() {
        return image;
    }

    public String getMore_info() {
        return more_info;
    }

    public String getCategory_id() {
        return category_id;
    }

    public List<AlertLink> getAlertLinkListWithAlertId() {
        return AlertLink.getAlertLinksWithAlertId(alert_id);
    }

    public boolean isSeen() {
        return seen;
    }

    /**
     * The field is changed first and then the row is updated outside any transaction; if no row
     * has this id, the update matches nothing and only the object changes.
     */
    public void setSeen(boolean seen) {
        this.seen = seen;
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        ContentValues values = new ContentValues();
        values.put(COLUMN_SEEN, seen ? 1 : 0);
        db.update(TABLE_NAME, values, COLUMN_ALERT_ID + " = ?", new String[]{alert_id});
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        ContentValues values = new ContentValues();
        values.put(COLUMN_HIDDEN, hidden ? 1 : 0);
        db.update(TABLE_NAME, values, COLUMN_ALERT_ID + " = ?", new String[]{alert_id});
    }

    /**
     * The jurisdiction's alerts that are not hidden, newest first. Never null.
     */
    public static List<Alert> getAlertsWithJurisdictionId(String jurisdiction_id) {
        // hidden = 0 also leaves out rows whose hidden is NULL; rows inserted by loadBulkData get
        // 0, so they are included.
        return getAlerts(COLUMN_JURISDICTION_ID + " = ? AND " + COLUMN_HIDDEN + " = 0", new String[]{jurisdiction_id});
    }

    /**
     * The alerts of the category and of its sub-categories, in the category's jurisdiction, not
     * hidden, newest first. Never null.
     */
    public static List<Alert> getAlertsWithCategory(AlertCategory alertCategory) {
        String id = alertCategory.getCategory_id();
        // The subquery adds only the direct children of the category. For example, if A has a
        // child B and B has a child C, alerts in A or B match but alerts in C do not.
        return getAlerts(COLUMN_JURISDICTION_ID + " = ? AND " + COLUMN_HIDDEN + " = 0 AND (" +
                        COLUMN_CATEGORY_ID + " = ? OR " + COLUMN_CATEGORY_ID + " IN (SELECT " + AlertCategory.COLUMN_CATEGORY_ID +
                        " FROM " + AlertCategory.TABLE_NAME + " WHERE " + AlertCategory.COLUMN_PARENT_ID + " = ?))",
                new String[]{alertCategory.getJurisdiction_id(), id, id});
    }

    /**
     * Hidden alerts are found too. Null when no alert has the id.
     */
    public static Alert getAlertWithId(String alert_id) {
        List<Alert> alerts = getAlerts(COLUMN_ALERT_ID + " = ?", new String[]{alert_id});
        return alerts.isEmpty() ? null : alerts.get(0);
    }

    public static boolean checkAlert(String alert_id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        // The id is looked up in every jurisdiction, so loadBulkData updates an alert already
        // stored under another jurisdiction and moves it to this one.
        Cursor alertCursor = db.query(TABLE_NAME, new String[]{COLUMN_ALERT_ID},
                COLUMN_ALERT_ID + " = ?", new String[]{alert_id}, null, null, null);
        boolean exist = alertCursor.moveToFirst();
        alertCursor.close();
        return exist;
    }

    /**
     * Makes the jurisdiction's alerts match the list in one transaction: known ids are updated
     * (seen and hidden untouched), new ones are inserted unseen, each alert's links are replaced,
     * and alerts missing from the list are deleted, all of them for an empty list. An exception
     * is printed and rolls everything back.
     */
    public static void loadBulkData(List<GsonAlert> alerts, Jurisdiction jurisdiction) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            String jurisdiction_id = jurisdiction.getJurisdiction_id();
            // Slot 0 holds the jurisdiction id for the delete's first ?, and the remaining slots
            // take the list's ids in order for the NOT IN list, so the array is one longer than
            // the list.
            String[] deleteArgs = new String[alerts.size() + 1];
            deleteArgs[0] = jurisdiction_id;
            int i = 1;

            for (GsonAlert gsonAlert : alerts) {
                deleteArgs[i++] = gsonAlert.getAlert_id();

                ContentValues values = new ContentValues();
                values.put(COLUMN_TITLE, gsonAlert.getTitle());
                values.put(COLUMN_ALERT_DESCRIPTION, gsonAlert.getAlert_description());
                values.put(COLUMN_ADDRESS, gsonAlert.getAddress());
                values.put(COLUMN_LOCATION_LAT, gsonAlert.getLocation_lat());
                values.put(COLUMN_LOCATION_LNG, gsonAlert.getLocation_lng());
                // Dates are stored as epoch milliseconds; a null date is stored as SQL NULL, which
                // alertFromCursor reads back as null.
                values.put(COLUMN_DATE, gsonAlert.getDate() != null ? gsonAlert.getDate().getTime() : null);
                values.put(COLUMN_PUBLISHED_AT, gsonAlert.getPublished_at() != null ? gsonAlert.getPublished_at().getTime() : null);
                values.put(COLUMN_IMAGE, gsonAlert.getImage());
                values.put(COLUMN_MORE_INFO, gsonAlert.getMore_info());
                values.put(COLUMN_CATEGORY_ID, gsonAlert.getCategory_id());
                values.put(COLUMN_JURISDICTION_ID, jurisdiction_id);

                // The update values leave out seen and hidden, so a reload keeps the user's marks;
                // only a newly inserted row starts with both at 0.
                if (checkAlert(gsonAlert.getAlert_id())) {
                    db.update(TABLE_NAME, values, COLUMN_ALERT_ID + " = ?", new String[]{gsonAlert.getAlert_id()});
                } else {
                    values.put(COLUMN_ALERT_ID, gsonAlert.getAlert_id());
                    values.put(COLUMN_SEEN, 0);
                    values.put(COLUMN_HIDDEN, 0);
                    db.insert(TABLE_NAME, null, values);
                }

                // A null links list leaves the stored links untouched, while an empty list clears
                // them. The inner transaction in AlertLink.loadBulkData nests inside this one, so
                // a failure there rolls back the whole load when endTransaction runs.
                if (gsonAlert.getLinks() != null)
                    AlertLink.loadBulkData(gsonAlert.getLinks(), gsonAlert.getAlert_id());
            }

            String selection = COLUMN_JURISDICTION_ID + " = ?";
            // The placeholders are n-1 copies of "?," followed by a final "?". For three alerts,
            // new char[2] turns into "?,?," and the clause ends NOT IN (?,?,?). With no alerts the
            // NOT IN part is dropped, so every alert of the jurisdiction is deleted.
            if (alerts.size() > 0)
                selection += " AND " + COLUMN_ALERT_ID + " NOT IN (" +
                        new String(new char[alerts.size() - 1]).replace("\0", "?,") + "?)";
            db.delete(TABLE_NAME, selection, deleteArgs);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    private static List<Alert> getAlerts(String selection, String[] selectionArgs) {
        List<Alert> alerts = new ArrayList<>();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        // Rows come newest first; SQLite sorts NULL dates last in DESC order, and rowid breaks
        // ties by insertion order.
        Cursor alertCursor = db.query(TABLE_NAME, allColumns(), selection, selectionArgs, null, null,
                COLUMN_DATE + " DESC, rowid");

        // moveToFirst is false on an empty result, so the loop only runs when there is a row and
        // an empty list is returned otherwise.
        if (alertCursor.moveToFirst()) {
            do {
                alerts.add(alertFromCursor(alertCursor));
            } while (alertCursor.moveToNext());
        }

        alertCursor.close();
        return alerts;
    }

    /**
     * This order fixes the column indices that alertFromCursor reads. Keep the two in step.
     */
    private static String[] allColumns() {
        return new String[]{
                COLUMN_ALERT_ID,
                COLUMN_TITLE,
                COLUMN_ALERT_DESCRIPTION,
                COLUMN_ADDRESS,
                COLUMN_LOCATION_LAT,
                COLUMN_LOCATION_LNG,
                COLUMN_DATE,
                COLUMN_PUBLISHED_AT,
                COLUMN_IMAGE,
                COLUMN_MORE_INFO,
                COLUMN_CATEGORY_ID,
                COLUMN_SEEN,
                COLUMN_HIDDEN};
    }

    private static Alert alertFromCursor(Cursor alertCursor) {
        Alert alert = new Alert();
        alert.alert_id = alertCursor.getString(0);
        alert.title = alertCursor.getString(1);
        alert.alert_description = alertCursor.getString(2);
        alert.address = alertCursor.getString(3);
        alert.location_lat = alertCursor.getDouble(4);
        alert.location_lng = alertCursor.getDouble(5);
        // Callers test the dates for null, so a NULL column stays null instead of the epoch.
        alert.date = alertCursor.isNull(6) ? null : new Date(alertCursor.getLong(6));
        alert.published_at = alertCursor.isNull(7) ? null : new Date(alertCursor.getLong(7));
        alert.image = alertCursor.getString(8);
        alert.more_info = alertCursor.getString(9);
        alert.category_id = alertCursor.getString(10);
        // seen and hidden are stored as 0 or 1, and any non-zero value reads as true.
        alert.seen = alertCursor.getInt(11) != 0;
        alert.hidden = alertCursor.getInt(12) != 0;
        return alert;
    }
}
