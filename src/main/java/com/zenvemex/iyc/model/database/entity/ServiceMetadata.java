/*
 * Keeps the request-form fields of each service in a table keyed by one composite string, and
 * stores each field's list choices through ServiceMetadataValue. loadBulkData wipes a service's
 * fields, writes the server's attributes, hands each attribute's values to
 * ServiceMetadataValue.loadBulkData from inside its own transaction, and then marks the service
 * reloaded. getServiceMetadatas reads the fields back in form order, and each instance fetches its
 * choices on demand through the composite key it carries. The foreign key on service_code and
 * jurisdiction_id declares ON DELETE CASCADE to Service.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonServiceMetadataAux;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A field of a service's request form. An attribute code is only unique within its service, so
 * the key service_metadata_code joins jurisdiction, service and code; getCode() gives the code
 * alone.
 */
public class ServiceMetadata {
    public static final String TABLE_NAME = ServiceMetadata.class.getSimpleName();
    public static final String COLUMN_SERVICE_METADATA_CODE = "service_metadata_code";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_DATATYPE = "datatype";
    public static final String COLUMN_VARIABLE = "variable";
    public static final String COLUMN_REQUIRED = "required";
    /**
     * The attribute's "order"; ORDER is an SQL keyword.
     */
    public static final String COLUMN_SORT_ORDER = "sort_order";
    public static final String COLUMN_SERVICE_CODE = "service_code";//fk
    public static final String COLUMN_JURISDICTION_ID = "jurisdiction_id";//fk

    public static String getCreateTable() {
        // The key joins jurisdiction, service and code, so two attributes with the same code in
        // one service map to one key and cannot both be stored. variable and required are kept as
        // INTEGER 1 or 0.
        return "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_SERVICE_METADATA_CODE + " TEXT NOT NULL PRIMARY KEY, " +
                COLUMN_CODE + " TEXT, " +
                COLUMN_DESCRIPTION + " TEXT, " +
                COLUMN_DATATYPE + " TEXT, " +
                COLUMN_VARIABLE + " INTEGER, " +
                COLUMN_REQUIRED + " INTEGER, " +
                COLUMN_SORT_ORDER + " INTEGER, " +
                COLUMN_SERVICE_CODE + " TEXT NOT NULL, " +
                COLUMN_JURISDICTION_ID + " TEXT NOT NULL, " +
                "FOREIGN KEY(" + COLUMN_SERVICE_CODE + ", " + COLUMN_JURISDICTION_ID + ") REFERENCES " +
                Service.TABLE_NAME + "(service_code, jurisdiction_id) ON DELETE CASCADE" +
                ");";
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Has no getter; it is kept so getServiceMetadataValues can look up this field's choices.
     */
    private String service_metadata_code;
    private String code;
    private String description;
    private String datatype;
    private boolean variable;
    private boolean required;

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getDatatype() {
        return datatype;
    }

    public boolean isVariable() {
        return variable;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * Queries by the composite key that getServiceMetadatas sets; an instance built any other way
     * holds a null key.
     */
    public List<ServiceMetadataValue> getServiceMetadataValues() {
        return ServiceMetadataValue.getServiceMetadataValuesWithServiceMetadataCode(service_metadata_code);
    }

    /**
     * The service's fields by their order; empty when none are stored.
     */
    public static List<ServiceMetadata> getServiceMetadatas(Service service) {
        List<ServiceMetadata> serviceMetadatas = new ArrayList<>();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        // sort_order is used only for sorting and is not selected. Equal orders fall back to
        // rowid, which is insertion order: rows A (order 2, rowid 1), B (order 1, rowid 2) and C
        // (order 1, rowid 3) come back as B, C, A.
        Cursor serviceMetadataCursor = db.query(TABLE_NAME,
                new String[]{COLUMN_SERVICE_METADATA_CODE, COLUMN_CODE, COLUMN_DESCRIPTION, COLUMN_DATATYPE, COLUMN_VARIABLE, COLUMN_REQUIRED},
                COLUMN_SERVICE_CODE + " = ? AND " + COLUMN_JURISDICTION_ID + " = ?",
                new String[]{service.getService_code(), service.getJurisdiction_id()},
                null, null, COLUMN_SORT_ORDER + ", rowid");

        if (serviceMetadataCursor.moveToFirst()) {
            do {
                ServiceMetadata serviceMetadata = new ServiceMetadata();
                serviceMetadata.service_metadata_code = serviceMetadataCursor.getString(0);
                serviceMetadata.code = serviceMetadataCursor.getString(1);
                serviceMetadata.description = serviceMetadataCursor.getString(2);
                serviceMetadata.datatype = serviceMetadataCursor.getString(3);
                // Any nonzero integer reads as true; a NULL cell reads as 0 and so as false.
                serviceMetadata.variable = serviceMetadataCursor.getInt(4) != 0;
                serviceMetadata.required = serviceMetadataCursor.getInt(5) != 0;
                serviceMetadatas.add(serviceMetadata);
            } while (serviceMetadataCursor.moveToNext());
        }

        serviceMetadataCursor.close();
        return serviceMetadatas;
    }

    /**
     * Replaces the service's fields and their values in one transaction (deleting a field
     * cascades to its values), then stamps the service's reloaded_at. An exception is printed and
     * rolls everything back.
     */
    public static void loadBulkData(Collection<GsonServiceMetadataAux.GsonServiceMetadata> attributes, Service service) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            String service_code = service.getService_code();
            String jurisdiction_id = service.getJurisdiction_id();
            // Deleting by service, not by key, also removes fields the server no longer lists.
            db.delete(TABLE_NAME, COLUMN_SERVICE_CODE + " = ? AND " + COLUMN_JURISDICTION_ID + " = ?",
                    new String[]{service_code, jurisdiction_id});

            for (GsonServiceMetadataAux.GsonServiceMetadata attribute : attributes) {
                // For example, jurisdiction "j1", service "s2" and code "c3" give "j1|s2|c3"; a
                // null code is joined as the text "null".
                String service_metadata_code = jurisdiction_id + "|" + service_code + "|" + attribute.getCode();

                ContentValues values = new ContentValues();
                values.put(COLUMN_SERVICE_METADATA_CODE, service_metadata_code);
                values.put(COLUMN_CODE, attribute.getCode());
                values.put(COLUMN_DESCRIPTION, attribute.getDescription());
                values.put(COLUMN_DATATYPE, attribute.getDatatype());
                values.put(COLUMN_VARIABLE, attribute.isVariable() ? 1 : 0);
                values.put(COLUMN_REQUIRED, attribute.isRequired() ? 1 : 0);
                // An attribute with no order in the JSON parses as 0 and sorts before any positive
                // order.
                values.put(COLUMN_SORT_ORDER, attribute.getOrder());
                values.put(COLUMN_SERVICE_CODE, service_code);
                values.put(COLUMN_JURISDICTION_ID, jurisdiction_id);
                db.insert(TABLE_NAME, null, values);

                // The list starts empty in GsonServiceMetadata, but a JSON null for values leaves
                // it null, and this check skips that case.
                if (attribute.getValues() != null)
                    ServiceMetadataValue.loadBulkData(attribute.getValues(), service_metadata_code);
            }

            // Reached only after every field was written; an exception above skips the stamp.
            service.setReloaded_at();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
}
