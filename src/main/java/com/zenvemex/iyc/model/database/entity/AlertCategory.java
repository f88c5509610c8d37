/*
 * Keeps a jurisdiction's alert categories in a local SQLite table and reads them back for lists
 * and for Alert's category filter. loadBulkData flattens the server tree through the recursive
 * loadChildren, giving each row its parent id and a running position, then deletes the rows the
 * tree no longer has. getAlertCategoryWithJurisdictionId reads the rows back ordered by position.
 * setSubscribed writes the flag straight away, and the Parcelable part lets a category be put in a
 * Parcel.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonAlertCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * An alert category of a jurisdiction. The server's tree is stored flat: parent_id names the
 * category a sub-category belongs to, and position keeps the tree order (each parent before its
 * children). subscribed is local and survives reloads.
 */
public class AlertCategory implements Parcelable {
    public static final String TABLE_NAME = AlertCategory.class.getSimpleName();
    public static final String COLUMN_CATEGORY_ID = "category_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PARENT_ID = "parent_id";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_SUBSCRIBED = "subscribed";
    public static final String COLUMN_JURISDICTION_ID = "jurisdiction_id";//fk

    /**
     * parent_id is a plain column with no foreign key. A jurisdiction's rows go with it through
     * the cascade when SQLite enforces foreign keys.
     */
    public static String getCreateTable() {
        return "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_CATEGORY_ID + " TEXT NOT NULL PRIMARY KEY, " +
                COLUMN_NAME + " TEXT, " +
                COLUMN_PARENT_ID + " TEXT, " +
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
    private String parent_id;
    private boolean subscribed; //no server
    private String jurisdiction_id;

    public String getCategory_id() {
        return category_id;
    }

    public String getName() {
        return name;
    }

    public String getJurisdiction_id() {
        return jurisdiction_id;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * The row is updated outside any transaction; the in-memory flag changes even when no row has
     * this id.
     */
    public void setSubscribed(boolean subscribed) {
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
        if (o instanceof AlertCategory)
            return category_id.equals(((AlertCategory) o).getCategory_id());
        return false;
    }

    /**
     * The jurisdiction's categories in tree order. subscribedOnly keeps the subscribed ones;
     * withParents false leaves out the categories that have sub-categories, keeping those alerts
     * can belong to. Never null.
     */
    public static List<AlertCategory> getAlertCategoryWithJurisdictionId(String jurisdiction_id, boolean subscribedOnly, boolean withParents) {
        String selection = COLUMN_JURISDICTION_ID + " = ?";
        if (subscribedOnly)
            selection += " AND " + COLUMN_SUBSCRIBED + " = 1";
        // A category counts as a parent when any row's parent_id names it. The IS NOT NULL guard
        // is needed because NOT IN against a list that holds a NULL matches no row, which would
        // empty the result.
        if (!withParents)
            selection += " AND " + COLUMN_CATEGORY_ID + " NOT IN (SELECT " + COLUMN_PARENT_ID + " FROM " + TABLE_NAME +
                    " WHERE " + COLUMN_PARENT_ID + " IS NOT NULL)";

        List<AlertCategory> alertCategories = new ArrayList<>();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        // Only one selection argument is passed because the optional clauses add no placeholders.
        Cursor alertCategoryCursor = db.query(TABLE_NAME,
                new String[]{COLUMN_CATEGORY_ID, COLUMN_NAME, COLUMN_PARENT_ID, COLUMN_SUBSCRIBED, COLUMN_JURISDICTION_ID},
                selection, new String[]{jurisdiction_id}, null, null, COLUMN_POSITION);

        if (alertCategoryCursor.moveToFirst()) {
            do {
                AlertCategory alertCategory = new AlertCategory();
                alertCategory.category_id = alertCategoryCursor.getString(0);
                alertCategory.name = alertCategoryCursor.getString(1);
                alertCategory.parent_id = alertCategoryCursor.getString(2);
                // subscribed is stored as 0 or 1, and any non-zero value reads as true.
                alertCategory.subscribed = alertCategoryCursor.getInt(3) != 0;
                alertCategory.jurisdiction_id = alertCategoryCursor.getString(4);
                alertCategories.add(alertCategory);
            } while (alertCategoryCursor.moveToNext());
        }

        alertCategoryCursor.close();
        return alertCategories;
    }

    /**
     * Null when no category has the id.
     */
    public static String getAlertNameFromCategoryId(String category_id) {
        // The lookup is not limited to a jurisdiction.
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor alertCategoryCursor = db.query(TABLE_NAME, new String[]{COLUMN_NAME},
                COLUMN_CATEGORY_ID + " = ?", new String[]{category_id}, null, null, null);

        String name = null;
        if (alertCategoryCursor.moveToFirst())
            name = alertCategoryCursor.getString(0);

        alertCategoryCursor.close();
        return name;
    }

    public static boolean checkAlertCategory(String category_id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor alertCategoryCursor = db.query(TABLE_NAME, new String[]{COLUMN_CATEGORY_ID},
                COLUMN_CATEGORY_ID + " = ?", new String[]{category_id}, null, null, null);
        boolean exist = alertCategoryCursor.moveToFirst();
        alertCategoryCursor.close();
        return exist;
    }

    /**
     * Stores the categories under the root (the root itself is only their container): known ids
     * are updated and keep their subscription, new ones are inserted subscribed, and the
     * jurisdiction's categories missing from the tree are deleted. An exception is printed and
     * rolls everything back.
     */
    public static void loadBulkData(GsonAlertCategory root, Jurisdiction jurisdiction) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            String jurisdiction_id = jurisdiction.getJurisdiction_id();
            List<String> categoryIds = new ArrayList<>();
            // The root's own id is never stored: loadChildren starts at its children with a null
            // parent_id, so top-level categories have no parent.
            loadChildren(db, root, null, jurisdiction_id, categoryIds);

            String selection = COLUMN_JURISDICTION_ID + " = ?";
            // For three stored ids the clause ends NOT IN (?,?,?). With an empty tree the clause
            // is dropped, so every category of the jurisdiction is deleted.
            if (categoryIds.size() > 0)
                selection += " AND " + COLUMN_CATEGORY_ID + " NOT IN (" +
                        new String(new char[categoryIds.size() - 1]).replace("\0", "?,") + "?)";
            // The jurisdiction id is prepended only after the placeholder count has been read from
            // the size, which lines the arguments up with the placeholders: the first ? is the
            // jurisdiction and the rest are the stored ids in order.
            categoryIds.add(0, jurisdiction_id);
            db.delete(TABLE_NAME, selection, categoryIds.toArray(new String[categoryIds.size()]));

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upserts the children of parent depth first, appending each stored id to categoryIds, whose
     * size gives the next position.
     */
    private static void loadChildren(SQLiteDatabase db, GsonAlertCategory parent, String parent_id, String jurisdiction_id, List<String> categoryIds) {
        if (parent.getChildren() == null)
            return;

        for (GsonAlertCategory category : parent.getChildren()) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_NAME, category.getName());
            values.put(COLUMN_PARENT_ID, parent_id);
            // The size counts every id stored so far, children included. For a tree A(B, C), D the
            // positions are A=0, B=1, C=2, D=3.
            values.put(COLUMN_POSITION, categoryIds.size());
            values.put(COLUMN_JURISDICTION_ID, jurisdiction_id);

            // The update leaves subscribed alone, so the user's choice survives and only new
            // categories start subscribed. checkAlertCategory searches every jurisdiction, so an
            // id found under another jurisdiction is moved here.
            if (checkAlertCategory(category.getCategory_id())) {
                db.update(TABLE_NAME, values, COLUMN_CATEGORY_ID + " = ?", new String[]{category.getCategory_id()});
            } else {
                values.put(COLUMN_CATEGORY_ID, category.getCategory_id());
                values.put(COLUMN_SUBSCRIBED, 1);
                db.insert(TABLE_NAME, null, values);
            }
            categoryIds.add(category.getCategory_id());

            // The recursion runs after the parent's id is added, which is what gives each parent a
            // lower position than its children.
            loadChildren(db, category, category.getCategory_id(), jurisdiction_id, categoryIds);
        }
    }

    /***********************************
     * Parcelable Implementation
     **********************************/
    public AlertCategory() {}

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in AlertCategory(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(category_id);
        dest.writeString(name);
        dest.writeString(parent_id);
        // The boolean is written as 1 or 0 because the Parcel constructor reads it back with
        // readInt.
        dest.writeInt(subscribed ? 1 : 0);
        dest.writeString(jurisdiction_id);
    }

    public static final Parcelable.Creator<AlertCategory> CREATOR = new Parcelable.Creator<AlertCategory>() {
        public AlertCategory createFromParcel(Parcel in) {
            return new AlertCategory(in);
        }

        public AlertCategory[] newArray(int size) {
            return new AlertCategory[size];
        }
    };

    public AlertCategory(Parcel parcel) {
        category_id = parcel.readString();
        name = parcel.readString();
        parent_id = parcel.readString();
        subscribed = parcel.readInt() != 0;
        jurisdiction_id = parcel.readString();
    }
}
