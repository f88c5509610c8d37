/*
 * Stores and reads a jurisdiction's geographic points in SQLite, using one column set for both the
 * perimeter table and the bounds table. The public getters and loaders only pick a table and pass
 * it to the private getCoordinates and loadBulkData, so both tables behave the same way. Loading
 * replaces a jurisdiction's whole point set in one transaction and numbers the points from zero.
 * Reading sorts by that number, so the list comes back in the order it was given.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonCoordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * A point of a jurisdiction's area. The same schema backs two tables: PerimeterCoordinate holds
 * the polygon vertices in order, BoundCoordinate the two corners of the bounding box.
 */
public class Coordinate {
    public static final String TABLE_PERIMETER = "PerimeterCoordinate";
    public static final String TABLE_BOUND = "BoundCoordinate";

    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_JURISDICTION_ID = "jurisdiction_id";//fk

    /**
     * position keeps the order the server sent, which is the vertex order of the perimeter.
     */
    public static String getCreateTable(String table) {
        // The table name is concatenated, not bound, so callers pass one of the two table
        // constants. Points leave with their Jurisdiction row only when SQLite foreign key
        // enforcement is on for the connection.
        return "CREATE TABLE " + table + "(" +
                COLUMN_LATITUDE + " REAL, " +
                COLUMN_LONGITUDE + " REAL, " +
                COLUMN_POSITION + " INTEGER, " +
                COLUMN_JURISDICTION_ID + " TEXT NOT NULL, " +
                "FOREIGN KEY(" + COLUMN_JURISDICTION_ID + ") REFERENCES " + Jurisdiction.TABLE_NAME + "(jurisdiction_id) ON DELETE CASCADE" +
                ");";
    }

    public static String getDropTable(String table) {
        return "DROP TABLE IF EXISTS " + table;
    }

    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Builds a new LatLng on each call, for use with the Google Maps classes.
     */
    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public static List<Coordinate> getGeoPerimeterWithJurisdictionId(String jurisdiction_id) {
        return getCoordinates(TABLE_PERIMETER, jurisdiction_id);
    }

    public static List<Coordinate> getGeoBoundWithJurisdictionId(String jurisdiction_id) {
        return getCoordinates(TABLE_BOUND, jurisdiction_id);
    }

    public static void loadGeoPerimeterBulkData(List<GsonCoordinate> coordinates, Jurisdiction jurisdiction) {
        loadBulkData(TABLE_PERIMETER, coordinates, jurisdiction);
    }

    public static void loadGeoBoundBulkData(List<GsonCoordinate> coordinates, Jurisdiction jurisdiction) {
        loadBulkData(TABLE_BOUND, coordinates, jurisdiction);
    }

    /**
     * In the order they were loaded; empty when the jurisdiction has none.
     */
    private static List<Coordinate> getCoordinates(String table, String jurisdiction_id) {
        List<Coordinate> coordinates = new ArrayList<>();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        // Only latitude and longitude are selected, in that order, which is why the reads below
        // use indexes 0 and 1. Sorting by position ascending gives the stored vertex order.
        Cursor coordinateCursor = db.query(table, new String[]{COLUMN_LATITUDE, COLUMN_LONGITUDE},
                COLUMN_JURISDICTION_ID + " = ?", new String[]{jurisdiction_id}, null, null, COLUMN_POSITION);

        if (coordinateCursor.moveToFirst()) {
            do {
                Coordinate coordinate = new Coordinate();
                coordinate.latitude = coordinateCursor.getDouble(0);
                coordinate.longitude = coordinateCursor.getDouble(1);
                coordinates.add(coordinate);
            } while (coordinateCursor.moveToNext());
        }

        // The cursor is closed before returning, also when no row matched and the list stays
        // empty.
        coordinateCursor.close();
        return coordinates;
    }

    /**
     * Replaces the jurisdiction's points in one transaction. On any exception the error is
     * printed, the transaction rolls back and the previous points stay.
     */
    private static void loadBulkData(String table, List<GsonCoordinate> coordinates, Jurisdiction jurisdiction) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            String[] jurisdictionId = {jurisdiction.getJurisdiction_id()};
            // Deleting first makes a second load for the same jurisdiction replace its points
            // rather than add to them. An empty list leaves the jurisdiction with no points in
            // this table.
            db.delete(table, COLUMN_JURISDICTION_ID + " = ?", jurisdictionId);

            // Counts from 0 in list order, so three points get positions 0, 1 and 2, and
            // getCoordinates returns them in that order.
            int position = 0;
            for (GsonCoordinate coordinate : coordinates) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_LATITUDE, coordinate.getLat());
                values.put(COLUMN_LONGITUDE, coordinate.getLng());
                values.put(COLUMN_POSITION, position++);
                values.put(COLUMN_JURISDICTION_ID, jurisdictionId[0]);
                db.insert(table, null, values);
            }

            // Without this mark, endTransaction rolls back the delete and the inserts together.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
}
