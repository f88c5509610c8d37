/*
 * Keeps a jurisdiction's news categories in SQLite and hands them to the screens as Parcelable
 * objects. loadBulkData syncs the stored rows with a server list: it updates or inserts each
 * category, passes that category's sources to NewsSource.loadBulkData inside the same outer
 * transaction, and then deletes the categories the list no longer names. Reads go through
 * getCategories, which sorts by the position written during the last load. setSubscribed writes
 * the flag straight to the row, and the Parcel methods carry the same four fields between
 * components.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * A news category of a jurisdiction, in the server's order. subscribed is local and survives
 * reloads; a new category starts unsubscribed, so the user picks the categories to read.
 */
public class NewsCategory implements Parcelable {
    public static final String TABLE_NAME = NewsCategory.class.getSimpleName();
    public static final String COLUMN_CATEGORY_ID = "category_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_COLOR = "color";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_SUBSCRIBED = "subscribed";
    public static final String COLUMN_JURISDICTION_ID = "jurisdiction_id";//fk

    public static String getCreateTable() {
        // category_id is the primary key across all jurisdictions. Loading an id already stored
        // for another jurisdiction updates that row and moves it here.
        return "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_CATEGORY_ID + " TEXT NOT NULL PRIMARY KEY, " +
                COLUMN_NAME + " TEXT, " +
                COLUMN_COLOR + " TEXT, " +
                COLUMN_POSITION + " INTEGER, " +
                COLUMN_SUBSCRIBED + " INTEGER, " +
                COLUMN_JURISDICTION_ID + " TEXT NOT NULL, " +
                "FOREIGN KEY(" + COLUMN_JURISDICTION_ID + ") REFERENCES " + Jurisdiction.TABLE_NAME + "(jurisdiction_id) ON DELETE CASCADE" +
                ");";
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    private String category_id;
    private String name;
    /**
     * Raw server value; getColor checks that it parses before handing it out.
     */
    private String color;
    private boolean subscribed; //no server

    public String getCategory_id() {
        return category_id;
    }

    public String getName() {
        return name;
    }

    /**
     * "#RRGGBB". A missing or malformed colour reads as the jurisdiction's button colour, so the
     * screens can always parse it.
     */
    public String getColor() {
        try {
            Color.parseColor(color);
            return color;
        } catch (Exception e) {
            // The mask drops the alpha byte so the result always has six hex digits: a button
            // colour of 0xFF3366CC becomes "#3366CC".
            return String.format("#%06X", 0xFFFFFF & ApplicationController.getApplication().getButtonColor());
        }
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        // The field is updated first, then the row matched by category_id, with no transaction
        // around it. If no row has the id, the database is left unchanged.
        this.subscribed = subscribed;
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        ContentValues values = new ContentValues();
        values.put(COLUMN_SUBSCRIBED, subscribed ? 1 : 0);
        db.update(TABLE_NAME, values, COLUMN_CATEGORY_ID + " = ?", new String[]{category_id});
    }

    /**
     * Compares the category ids only.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof NewsCategory)
            return category_id.equals(((NewsCategory) o).getCategory_id());
        return false;
    }

    /**
     * In the server's order; subscribedOnly keeps the subscribed ones. Never null.
     */
    public static List<NewsCategory> getNewsCategoriesWithJurisdictionId(String jurisdiction_id, boolean subscribedOnly) {
        String selection = COLUMN_JURISDICTION_ID + " = ?";
        // With subscribedOnly false, every category of the jurisdiction comes back whatever its
        // flag.
        if (subscribedOnly)
            selection += " AND " + COLUMN_SUBSCRIBED + " = 1";
        return getCategories(selection, new String[]{jurisdiction_id});
    }

    /**
     * The category of the source; null when the source is unknown.
     */
    public static NewsCategory getCategoryWithNewsSourceId(String news_source_id) {
        // The subquery looks up the source's category_id by the source's primary key, so at most
        // one category can match.
        List<NewsCategory> categories = getCategories(COLUMN_CATEGORY_ID + " IN (SELECT " + NewsSource.COLUMN_CATEGORY_ID +
                " FROM " + NewsSource.TABLE_NAME + " WHERE " + NewsSource.COLUMN_NEWS_SOURCE_ID + " = ?)", new String[]{news_source_id});
        return categories.isEmpty() ? null : categories.get(0);
    }

    public static boolean checkNewsCategory(String category_id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor newsCategoryCursor = db.query(TABLE_NAME, new String[]{COLUMN_CATEGORY_ID},
                COLUMN_CATEGORY_ID + " = ?", new String[]{category_id}, null, null, null);
        // moveToFirst is true only when the primary key lookup found a row.
        boolean exist = newsCategoryCursor.moveToFirst();
        newsCategoryCursor.close();
        return exist;
    }

    /**
     * Makes the jurisdiction's categories and their sources match the list in one transaction:
     * known ids are updated (keeping subscribed), new ones inserted unsubscribed, missing ones
     * deleted with their sources and entries, all of them for an empty list. An exception is
     * printed and rolls everything back.
     */
    public static void loadBulkData(List<GsonCategory> categories, Jurisdiction jurisdiction) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            String jurisdiction_id = jurisdiction.getJurisdiction_id();
            // Slot 0 holds the jurisdiction id for the final delete's first placeholder, and each
            // category id follows in list order, so two categories give three arguments.
            String[] deleteArgs = new String[categories.size() + 1];
            deleteArgs[0] = jurisdiction_id;
            int i = 1;

            for (GsonCategory category : categories) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_NAME, category.getName());
                values.put(COLUMN_COLOR, category.getColor());
                // Positions start at 1 here, and getCategories sorts on them. An id listed twice
                // is inserted on its first pass and updated on its second, so its later position
                // wins.
                values.put(COLUMN_POSITION, i);
                values.put(COLUMN_JURISDICTION_ID, jurisdiction_id);
                deleteArgs[i++] = category.getCategory_id();

                // The existence check chooses between update and insert. The update's values leave
                // out subscribed, which is how a known category keeps the user's choice across
                // reloads.
                if (checkNewsCategory(category.getCategory_id())) {
                    db.update(TABLE_NAME, values, COLUMN_CATEGORY_ID + " = ?", new String[]{category.getCategory_id()});
                } else {
                    values.put(COLUMN_CATEGORY_ID, category.getCategory_id());
                    values.put(COLUMN_SUBSCRIBED, 0);
                    db.insert(TABLE_NAME, null, values);
                }

                // Sources are synced only after their category's row exists, since NewsSource rows
                // reference it. A null list leaves the category's stored sources unchanged.
                if (category.getSources() != null)
                    NewsSource.loadBulkData(category.getSources(), category.getCategory_id());
            }

            String selection = COLUMN_JURISDICTION_ID + " = ?";
            if (categories.size() > 0)
                selection += " AND " + COLUMN_CATEGORY_ID + " NOT IN (" +
                        new String(new char[categories.size() - 1]).replace("\0", "?,") + "?)";
            db.delete(TABLE_NAME, selection, deleteArgs);

            // NewsSource.loadBulkData runs a nested transaction and catches its own exceptions. If
            // one of those ends unmarked, Android rolls back this whole transaction at
            // endTransaction even though this mark is set.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Callers supply the WHERE clause and its arguments. The four columns are read by indexes 0 to
     * 3 in projection order.
     */
    private static List<NewsCategory> getCategories(String selection, String[] selectionArgs) {
        List<NewsCategory> categories = new ArrayList<>();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor newsCategoryCursor = db.query(TABLE_NAME,
                new String[]{COLUMN_CATEGORY_ID, COLUMN_NAME, COLUMN_COLOR, COLUMN_SUBSCRIBED},
                selection, selectionArgs, null, null, COLUMN_POSITION);

        if (newsCategoryCursor.moveToFirst()) {
            do {
                NewsCategory category = new NewsCategory();
                category.category_id = newsCategoryCursor.getString(0);
                category.name = newsCategoryCursor.getString(1);
                category.color = newsCategoryCursor.getString(2);
                // subscribed is stored as 0 or 1, and any non-zero value reads as true.
                category.subscribed = newsCategoryCursor.getInt(3) != 0;
                categories.add(category);
            } while (newsCategoryCursor.moveToNext());
        }

        newsCategoryCursor.close();
        return categories;
    }

    /***********************************
     * Parcelable Implementation
     **********************************/
    public NewsCategory() {}

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in NewsCategory(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(category_id);
        dest.writeString(name);
        dest.writeString(color);
        dest.writeInt(subscribed ? 1 : 0);
    }

    /**
     * Lets Android rebuild NewsCategory objects and arrays from a Parcel, for example when a
     * category is passed in an Intent extra.
     */
    public static final Parcelable.Creator<NewsCategory> CREATOR = new Parcelable.Creator<NewsCategory>() {
        public NewsCategory createFromParcel(Parcel in) {
            return new NewsCategory(in);
        }

        public NewsCategory[] newArray(int size) {
            return new NewsCategory[size];
        }
    };

    public NewsCategory(Parcel parcel) {
        category_id = parcel.readString();
        name = parcel.readString();
        color = parcel.readString();
        subscribed = parcel.readInt() != 0;
    }
}
