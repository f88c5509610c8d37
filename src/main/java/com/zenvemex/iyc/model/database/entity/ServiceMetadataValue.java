/*
 * Stores the key and name choices that belong to one service metadata entry, linked to it by
 * service_metadata_code. loadBulkData replaces the whole set for a code in one transaction by
 * deleting its rows and then inserting the given values.
 * getServiceMetadataValuesWithServiceMetadataCode reads that set back as objects, and toString
 * returns the name, so an object shows its name wherever it is turned into text.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonServiceMetadataValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ServiceMetadataValue {
    public static final String TABLE_NAME = ServiceMetadataValue.class.getSimpleName();
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_SERVICE_METADATA_CODE = "service_metadata_code";

    public static String getCreateTable() {
        // There is no primary key, so duplicate key/name rows for the same code are allowed. Rows
        // are tied to their parent by service_metadata_code with a cascading delete.
        return  "CREATE TABLE " + ServiceMetadataValue.TABLE_NAME + "(" +
                ServiceMetadataValue.COLUMN_KEY +                                                           " TEXT, " +
                ServiceMetadataValue.COLUMN_NAME +                                                          " TEXT, " +
                ServiceMetadataValue.COLUMN_SERVICE_METADATA_CODE +                                         " TEXT NOT NULL, " +
                "FOREIGN KEY(" + ServiceMetadataValue.COLUMN_SERVICE_METADATA_CODE + ") REFERENCES " + ServiceMetadata.TABLE_NAME + "(service_metadata_code) ON DELETE CASCADE" +
                ");";
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + ServiceMetadataValue.TABLE_NAME;
    }

    private String key;
    private String name;
    private String service_metadata_code;

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Returns the raw name field, which is null for a row whose name column is NULL.
        return getName();
    }

    public String getKey() {
        return key;
    }

    public String getService_metadata_code() {
        return service_metadata_code;
    }

    /**
     * The query has no ORDER BY, so rows come back in whatever order SQLite returns them. A code
     * with no values gives an empty list.
     */
    public static List<ServiceMetadataValue> getServiceMetadataValuesWithServiceMetadataCode(String service_metadata_code) {
        List<ServiceMetadataValue> serviceMetadataValues = new ArrayList<ServiceMetadataValue>();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor serviceMetadataValueCursor = db.query(
                ServiceMetadataValue.TABLE_NAME,
                new String[]{
                        ServiceMetadataValue.COLUMN_KEY,
                        ServiceMetadataValue.COLUMN_NAME,
                        ServiceMetadataValue.COLUMN_SERVICE_METADATA_CODE
                },
                ServiceMetadataValue.COLUMN_SERVICE_METADATA_CODE + " = ?",
                new String[] { service_metadata_code },
                null, null, null);

        if (serviceMetadataValueCursor.moveToFirst()) {
            do {
                ServiceMetadataValue serviceMetadataValue = new ServiceMetadataValue();
                serviceMetadataValue.key = serviceMetadataValueCursor.getString(0);
                serviceMetadataValue.name = serviceMetadataValueCursor.getString(1);
                serviceMetadataValue.service_metadata_code = serviceMetadataValueCursor.getString(2);
                serviceMetadataValues.add(serviceMetadataValue);
            } while (serviceMetadataValueCursor.moveToNext());
        }

        serviceMetadataValueCursor.close();
        return serviceMetadataValues;
    }

    /**
     * Load bulk data to SQLite.
     */
    public static void loadBulkData(Collection<GsonServiceMetadataValue> serviceMetadataValues,
                                    String service_metadata_code) {
        SQLiteDatabase db;
        db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {

            String[] whereArgs = { service_metadata_code };
            // The existing values are deleted first so that the given collection becomes the
            // complete set for this code. An empty collection leaves the code with no values.
            db.delete(
                    ServiceMetadataValue.TABLE_NAME,
                    ServiceMetadataValue.COLUMN_SERVICE_METADATA_CODE + " = ?",
                    whereArgs);

            for (GsonServiceMetadataValue serviceMetadataValue : serviceMetadataValues) {
                ContentValues cv = new ContentValues();

                cv.put(ServiceMetadataValue.COLUMN_KEY, serviceMetadataValue.getKey());
                cv.put(ServiceMetadataValue.COLUMN_NAME, serviceMetadataValue.getName());
                cv.put(ServiceMetadataValue.COLUMN_SERVICE_METADATA_CODE, service_metadata_code);

                db.insert(ServiceMetadataValue.TABLE_NAME, null, cv);
            }

            // Reached only when the delete and every insert have finished. An exception is printed
            // and not thrown on. endTransaction then rolls back the delete and any inserts, so the
            // earlier values remain and the method returns normally.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

}
