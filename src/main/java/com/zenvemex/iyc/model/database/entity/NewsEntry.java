/*
 * Stores the items fetched from each news feed and reads them back, either per category or across
 * the current jurisdiction's subscribed categories. Every read goes through getEntries with the
 * shared ORDER: newest date first, with ties kept in insertion order. Two queries for the same
 * category therefore line up position by position. loadBulkData replaces one source's items in a
 * transaction and stamps the source's reload time through NewsSource.setReloaded_at, so the time
 * changes only when the new items are committed.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * An item of a news feed. The lists are newest first, and every list of one category comes in the
 * same order, since the screens pass list positions to each other.
 */
public class NewsEntry {
    public static final String TABLE_NAME = NewsEntry.class.getSimpleName();
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_IMAGE = "image";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_NEWS_SOURCE_ID = "news_source_id";//fk

    public static String getCreateTable() {
        // date holds epoch milliseconds in a REAL column and is read back with getLong into a
        // Date.
        return "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_URL + " TEXT, " +
                COLUMN_TITLE + " TEXT, " +
                COLUMN_DESCRIPTION + " TEXT, " +
                COLUMN_IMAGE + " TEXT, " +
                COLUMN_DATE + " REAL, " +
                COLUMN_NEWS_SOURCE_ID + " TEXT NOT NULL, " +
                "FOREIGN KEY(" + COLUMN_NEWS_SOURCE_ID + ") REFERENCES " + NewsSource.TABLE_NAME + "(" + NewsSource.COLUMN_NEWS_SOURCE_ID + ") ON DELETE CASCADE" +
                ");";
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * SQLite sorts NULL below every other value, so DESC puts undated entries after all dated
     * ones. rowid then breaks ties, so every query gives equal dates the same order.
     */
    private static final String ORDER = COLUMN_DATE + " DESC, rowid";

    private String url;
    private String title;
    private String description;
    private String image;
    private Date date;
    /**
     * Set only on rows read back from the table. An entry built with the public constructor has
     * none until it is stored and read again.
     */
    private String news_source_id;

    private NewsEntry() {
    }

    /**
     * An item read from a feed, to be stored with loadBulkData. Any argument may be null.
     */
    public NewsEntry(String title, String url, String description, String image, Date date) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.image = image;
        this.date = date;
    }

    public String getNewsSourceId() {
        return news_source_id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * HTML.
     */
    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    /**
     * Null when the feed gave none.
     */
    public Date getDate() {
        return date;
    }

    /**
     * The five newest entries of the current jurisdiction's subscribed categories.
     */
    public static List<NewsEntry> getLastFiveEntries() {
        // Walks from the current jurisdiction's subscribed categories to their sources and then to
        // the entries, so getCurrentJurisdiction must return a jurisdiction. The limit "5" keeps
        // the first five in ORDER.
        return getEntries(COLUMN_NEWS_SOURCE_ID + " IN (SELECT " + NewsSource.COLUMN_NEWS_SOURCE_ID + " FROM " + NewsSource.TABLE_NAME +
                        " WHERE " + NewsSource.COLUMN_CATEGORY_ID + " IN (SELECT " + NewsCategory.COLUMN_CATEGORY_ID + " FROM " + NewsCategory.TABLE_NAME +
                        " WHERE " + NewsCategory.COLUMN_SUBSCRIBED + " = 1 AND " + NewsCategory.COLUMN_JURISDICTION_ID + " = ?))",
                new String[]{ApplicationController.getCurrentJurisdiction().getJurisdiction_id()}, "5");
    }

    /**
     * All entries of the category's sources. Never null.
     */
    public static List<NewsEntry> getNewsEntryWithCategoryId(String category_id) {
        return getEntries(inCategory(), new String[]{category_id}, null);
    }

    /**
     * Null when the category has no entries.
     */
    public static NewsEntry getLastNewsEntry(String category_id) {
        // With ORDER, the limit "1" gives the newest dated entry. An undated entry comes back only
        // when none of the category's entries has a date.
        List<NewsEntry> entries = getEntries(inCategory(), new String[]{category_id}, "1");
        return entries.isEmpty() ? null : entries.get(0);
    }

    private static String inCategory() {
        // The single "?" is bound by the caller to the category id.
        return COLUMN_NEWS_SOURCE_ID + " IN (SELECT " + NewsSource.COLUMN_NEWS_SOURCE_ID + " FROM " + NewsSource.TABLE_NAME +
                " WHERE " + NewsSource.COLUMN_CATEGORY_ID + " = ?)";
    }

    private static List<NewsEntry> getEntries(String selection, String[] selectionArgs, String limit) {
        List<NewsEntry> entries = new ArrayList<>();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor entryCursor = db.query(TABLE_NAME,
                new String[]{COLUMN_URL, COLUMN_TITLE, COLUMN_DESCRIPTION, COLUMN_IMAGE, COLUMN_DATE, COLUMN_NEWS_SOURCE_ID},
                selection, selectionArgs, null, null, ORDER, limit);

        if (entryCursor.moveToFirst()) {
            do {
                NewsEntry entry = new NewsEntry();
                entry.url = entryCursor.getString(0);
                entry.title = entryCursor.getString(1);
                entry.description = entryCursor.getString(2);
                entry.image = entryCursor.getString(3);
                // Checked first because getLong on a NULL column does not give null, and a missing
                // date must come back as null.
                entry.date = entryCursor.isNull(4) ? null : new Date(entryCursor.getLong(4));
                entry.news_source_id = entryCursor.getString(5);
                entries.add(entry);
            } while (entryCursor.moveToNext());
        }

        entryCursor.close();
        return entries;
    }

    /**
     * Replaces the source's entries with the feed's items and stamps the source's reloaded_at, in
     * one transaction. An exception is printed and rolls back, keeping the old entries.
     */
    public static void loadBulkData(List<NewsEntry> entries, NewsSource source) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            String[] newsSourceId = {source.getNews_source_id()};
            // Deleting first makes a reload replace the source's items instead of adding
            // duplicates. An empty list clears them.
            db.delete(TABLE_NAME, COLUMN_NEWS_SOURCE_ID + " = ?", newsSourceId);

            for (NewsEntry entry : entries) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_URL, entry.url);
                values.put(COLUMN_TITLE, entry.title);
                values.put(COLUMN_DESCRIPTION, entry.description);
                values.put(COLUMN_IMAGE, entry.image);
                // A missing date is stored as NULL so that getEntries reads it back as null.
                values.put(COLUMN_DATE, entry.date != null ? entry.date.getTime() : null);
                values.put(COLUMN_NEWS_SOURCE_ID, newsSourceId[0]);
                db.insert(TABLE_NAME, null, values);
            }

            // Stamped inside the transaction, so setReloaded_at's row update rolls back with the
            // entries if anything later fails. A load with zero items is still marked as done.
            source.setReloaded_at(Calendar.getInstance().getTime());
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
}
