/*
 * Stores the files each custom button needs, keyed by the button's code, and reads them back for
 * one button. loadBulkData clears a button's rows and inserts the new list inside one transaction.
 * getDependenciesWithButtonCode sorts by rowid, which follows insertion order, so readers see the
 * list in the order it was loaded.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonCustomButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A file a Cordova button needs. Rows hang on their CustomButton row and go with it, since
 * CustomButton.loadBulkData deletes the jurisdiction's buttons before inserting them again.
 */
public class Dependency {
    public static final String TABLE_NAME = Dependency.class.getSimpleName();
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_BUTTON_CODE = "button_code";//fk

    public static String getCreateTable() {
        // button_code must match a CustomButton.COLUMN_BUTTON_CODE value. The ON DELETE CASCADE
        // takes effect only when foreign key enforcement is on for the connection.
        return "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_NAME + " TEXT, " +
                COLUMN_URL + " TEXT, " +
                COLUMN_BUTTON_CODE + " TEXT NOT NULL, " +
                "FOREIGN KEY(" + COLUMN_BUTTON_CODE + ") REFERENCES " + CustomButton.TABLE_NAME + "(" + CustomButton.COLUMN_BUTTON_CODE + ") ON DELETE CASCADE" +
                ");";
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /**
     * In the order they were loaded; empty when the button has none.
     */
    public static List<Dependency> getDependenciesWithButtonCode(String button_code) {
        List<Dependency> dependencies = new ArrayList<>();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        // No position column exists, so the implicit rowid gives the order: rows inserted by one
        // loadBulkData call get increasing rowids in list order.
        Cursor dependencyCursor = db.query(TABLE_NAME, new String[]{COLUMN_NAME, COLUMN_URL},
                COLUMN_BUTTON_CODE + " = ?", new String[]{button_code}, null, null, "rowid");

        if (dependencyCursor.moveToFirst()) {
            do {
                Dependency dependency = new Dependency();
                dependency.name = dependencyCursor.getString(0);
                dependency.url = dependencyCursor.getString(1);
                dependencies.add(dependency);
            } while (dependencyCursor.moveToNext());
        }

        dependencyCursor.close();
        return dependencies;
    }

    /**
     * Replaces the button's dependencies in one transaction; an exception is printed and rolls
     * back.
     */
    public static void loadBulkData(Collection<GsonCustomButton.GsonDependency> dependencies, String button_code) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            // Clearing the button's rows first makes a repeated load replace the list. An empty
            // collection leaves the button with no dependencies.
            db.delete(TABLE_NAME, COLUMN_BUTTON_CODE + " = ?", new String[]{button_code});

            for (GsonCustomButton.GsonDependency dependency : dependencies) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_NAME, dependency.getName());
                values.put(COLUMN_URL, dependency.getUrl());
                values.put(COLUMN_BUTTON_CODE, button_code);
                db.insert(TABLE_NAME, null, values);
            }

            // Marks the delete and all the inserts to be committed together when endTransaction
            // runs.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
}
