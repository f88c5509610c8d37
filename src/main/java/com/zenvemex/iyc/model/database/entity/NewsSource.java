/*
 * Keeps the feeds of each news category and the local time each feed was last fetched.
 * NewsCategory.loadBulkData calls loadBulkData here to sync a category's feeds with the server
 * list. NewsEntry.loadBulkData calls setReloaded_at after storing a feed's items. The readers
 * return either a category's feeds in rowid order or a single feed's name.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * A news feed of a category. reloaded_at is local: the time its entries were last fetched, null
 * when never; it survives category reloads.
 */
public class NewsSource {
    public static final String TABLE_NAME = NewsSource.class.getSimpleName();
    public static final String COLUMN_NEWS_SOURCE_ID = "news_source_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_RELOADED_AT = "reloaded_at";
    public static final String COLUMN_CATEGORY_ID = "category_id";//fk

    public static String getCreateTable() {
        // news_source_id is the primary key across categories, and reloaded_at is a REAL column
        // holding epoch milliseconds.
        return "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_NEWS_SOURCE_ID + " TEXT NOT NULL PRIMARY KEY, " +
                COLUMN_NAME + " TEXT, " +
                COLUMN_URL + " TEXT, " +
                COLUMN_RELOADED_AT + " REAL, " +
                COLUMN_CATEGORY_ID + " TEXT NOT NULL, " +
                "FOREIGN KEY(" + COLUMN_CATEGORY_ID + ") REFERENCES " + NewsCategory.TABLE_NAME + "(" + NewsCategory.COLUMN_CATEGORY_ID + ") ON DELETE CASCADE" +
                ");";
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    private String news_source_id;
    /**
     * The name column is not loaded into objects; getNewsSourceName reads it on its own.
     */
    private String url;
    private Date reloaded_at; //no server

    public String getNews_source_id() {
        return news_source_id;
    }

    /**
     * The feed address.
     */
    public String getUrl() {
        return url;
    }

    public Date getReloaded_at() {
        return reloaded_at;
    }

    /**
     * Writes through to the row.
     */
    public void setReloaded_at(Date reloaded_at) {
        // The argument must not be null, because getTime is called on it after the field is
        // already set. No row changes when news_source_id matches none.
        this.reloaded_at = reloaded_at;
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        ContentValues values = new ContentValues();
        values.put(COLUMN_RELOADED_AT, reloaded_at.getTime());
        db.update(TABLE_NAME, values, COLUMN_NEWS_SOURCE_ID + " = ?", new String[]{news_source_id});
    }

    /**
     * Null when no source has the id.
     */
    public static String getNewsSourceName(String news_source_id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor newsSourceCursor = db.query(TABLE_NAME, new String[]{COLUMN_NAME},
                COLUMN_NEWS_SOURCE_ID + " = ?", new String[]{news_source_id}, null, null, null);

        String name = null;
        // The primary key allows at most one row, so only the first row is read.
        if (newsSourceCursor.moveToFirst())
            name = newsSourceCursor.getString(0);

        newsSourceCursor.close();
        return name;
    }

    /**
     * In the order the server listed them; empty when the category has none.
     */
    public static List<NewsSource> getNewsSourcesWithCategoryId(String category_id) {
        List<NewsSource> newsSources = new ArrayList<>();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor newsSourceCursor = db.query(TABLE_NAME,
                new String[]{COLUMN_NEWS_SOURCE_ID, COLUMN_URL, COLUMN_RELOADED_AT},
                COLUMN_CATEGORY_ID + " = ?", new String[]{category_id}, null, null, "rowid");

        if (newsSourceCursor.moveToFirst()) {
            do {
                NewsSource newsSource = new NewsSource();
                newsSource.news_source_id = newsSourceCursor.getString(0);
                newsSource.url = newsSourceCursor.getString(1);
                // A NULL reloaded_at means the feed was never fetched. It is checked first so it
                // comes back as null rather than as a Date.
                newsSource.reloaded_at = newsSourceCursor.isNull(2) ? null : new Date(newsSourceCursor.getLong(2));
                newsSources.add(newsSource);
            } while (newsSourceCursor.moveToNext());
        }

        newsSourceCursor.close();
        return newsSources;
    }

    public static boolean checkNewsSource(String news_source_id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor newsSourceCursor = db.query(TABLE_NAME, new String[]{COLUMN_NEWS_SOURCE_ID},
                COLUMN_NEWS_SOURCE_ID + " = ?", new String[]{news_source_id}, null, null, null);
        boolean exist = newsSourceCursor.moveToFirst();
        newsSourceCursor.close();
        return exist;
    }

    /**
     * Makes the category's sources match the list: known ids are updated (keeping reloaded_at and
     * their entries), new ones inserted, missing ones deleted with their entries. Runs in its own
     * transaction, nested in the caller's when there is one.
     */
    public static void loadBulkData(Collection<GsonCategory.GsonNewsSource> sources, String category_id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            // Same layout as in NewsCategory.loadBulkData: slot 0 is the category id and each feed
            // id follows, matching the placeholders built below.
            String[] deleteArgs = new String[sources.size() + 1];
            deleteArgs[0] = category_id;
            int i = 1;

            for (GsonCategory.GsonNewsSource source : sources) {
                deleteArgs[i++] = source.getSource_id();

                ContentValues values = new ContentValues();
                values.put(COLUMN_NAME, source.getName());
                values.put(COLUMN_URL, source.getUrl());
                // Setting category_id on update too moves a feed whose id is stored under another
                // category into this one.
                values.put(COLUMN_CATEGORY_ID, category_id);

                // An update overwrites name and url, but reloaded_at is absent from values, so the
                // fetch time and the entries keyed on the id stay.
                if (checkNewsSource(source.getSource_id())) {
                    db.update(TABLE_NAME, values, COLUMN_NEWS_SOURCE_ID + " = ?", new String[]{source.getSource_id()});
                } else {
                    values.put(COLUMN_NEWS_SOURCE_ID, source.getSource_id());
                    db.insert(TABLE_NAME, null, values);
                }
            }

            String selection = COLUMN_CATEGORY_ID + " = ?";
            if (sources.size() > 0)
                selection += " AND " + COLUMN_NEWS_SOURCE_ID + " NOT IN (" +
                        new String(new char[sources.size() - 1]).replace("\0", "?,") + "?)";
            db.delete(TABLE_NAME, selection, deleteArgs);

            // Inside an outer transaction this marks only the nested part. An exception caught
            // below leaves it unmarked, which makes Android roll back the outer transaction too
            // when that one ends.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
}
