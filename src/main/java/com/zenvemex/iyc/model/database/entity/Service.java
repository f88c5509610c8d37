/*
 * Keeps a local SQLite table of services, keyed by service code and jurisdiction, and turns its
 * rows into Service objects. loadBulkData syncs one jurisdiction's rows with a downloaded
 * GsonService list. The query methods then return one service, the services of a group, the
 * ungrouped services or all of them, each ordered by name. Every query that builds objects selects
 * allColumns() and passes the cursor to serviceFromCursor, which reads by position, so those two
 * methods must list the columns in the same order. Each method fetches the shared database from
 * ApplicationController when called and keeps no other state.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Service {

    /**
     * Колонки и таблицы
     */
    public static final String TABLE_NAME = Service.class.getSimpleName();
    public static final String COLUMN_SERVICE_CODE = "service_code";
    public static final String COLUMN_SERVICE_GROUP = "service_group";
    public static final String COLUMN_HAS_METADATA = "has_metadata";
    public static final String COLUMN_SOCIAL = "social";
    public static final String COLUMN_KEYWORDS = "keywords";
    public static final String COLUMN_PUBLIC_REQUESTS = "public_requests";
    public static final String COLUMN_RELOADED_AT = "reloaded_at";
    public static final String COLUMN_SERVICE_DESCRIPTION = "service_description";
    public static final String COLUMN_SERVICE_ICON_URL = "service_icon_url";
    public static final String COLUMN_SERVICE_NAME = "service_name";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_UPDATED_DATETIME = "updated_datetime";
    public static final String COLUMN_JURISDICTION_ID = "jurisdiction_id";

    public static String getCreateTable() {
        // The composite primary key lets the same service code exist once per jurisdiction.
        // Deleting a jurisdiction row removes its services through the cascade, which SQLite
        // applies only when foreign key enforcement is on for the connection. The REAL date
        // columns hold millisecond timestamps such as the one written by setReloaded_at.
        return "CREATE TABLE " + Service.TABLE_NAME + "(" +
                Service.COLUMN_SERVICE_CODE +                                   " TEXT NOT NULL, " +
                Service.COLUMN_HAS_METADATA +                                   " INTEGER, " +
                Service.COLUMN_KEYWORDS +                                       " TEXT, " +
                Service.COLUMN_PUBLIC_REQUESTS +                                " INTEGER, " +
                Service.COLUMN_RELOADED_AT +                                    " REAL, " +
                Service.COLUMN_SERVICE_DESCRIPTION +                            " TEXT, " +
                Service.COLUMN_SERVICE_ICON_URL +                               " TEXT, " +
                Service.COLUMN_SERVICE_NAME +                                   " TEXT, " +
                Service.COLUMN_SOCIAL +                                         " INTEGER, " +
                Service.COLUMN_TYPE +                                           " INTEGER, " +
                Service.COLUMN_UPDATED_DATETIME +                               " REAL, " +
                Service.COLUMN_SERVICE_GROUP +                                  " TEXT, " +
                Service.COLUMN_JURISDICTION_ID +                                " TEXT NOT NULL, " +
                "PRIMARY KEY (" + Service.COLUMN_SERVICE_CODE + ", " + Service.COLUMN_JURISDICTION_ID + ")," +
                "FOREIGN KEY(" + Service.COLUMN_JURISDICTION_ID + ") REFERENCES " + Jurisdiction.TABLE_NAME + "(jurisdiction_id) ON DELETE CASCADE" +
                ");";
    }
    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + Service.TABLE_NAME;
    }

    /**
     * Instance fields are filled from a table row by serviceFromCursor. The integer 0/1 flag
     * columns become booleans and the millisecond columns become Date objects.
     */
    private Date updated_datetime;
    private int service_code_id;
    private String service_group;
    private boolean public_requests;
    private String keywords;
    private boolean has_metadata;
    private Date reloaded_at;
    private String service_code;
    private boolean social;
    private String service_name;
    private String service_icon_url;
    private String service_description;
    private int type;
    private String jurisdiction_id;

    public Date getUpdated_datetime() {
        return updated_datetime;
    }
    public int getService_code_id() {
        return service_code_id;
    }
    public String getService_group() {
        return service_group;
    }
    public boolean isPublic_requests() {
        return public_requests;
    }
    public String getKeywords() {
        return keywords;
    }
    public boolean getHas_metadata() {
        return has_metadata;
    }
    public Date getReloaded_at() {
        return reloaded_at;
    }

    public void setReloaded_at() {
        // The field and the stored row get the same instant. The row is matched on service_code
        // and jurisdiction_id, so both must already be set. If no row matches, the update changes
        // nothing and only this object holds the new time.
        this.reloaded_at = Calendar.getInstance().getTime();
        long time = this.reloaded_at.getTime();

        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        ContentValues cv = new ContentValues();
        cv.put(Service.COLUMN_RELOADED_AT, time);
        db.update(
                TABLE_NAME,
                cv,
                COLUMN_SERVICE_CODE + " = ? AND " + COLUMN_JURISDICTION_ID + " = ?",
                new String[] { service_code, jurisdiction_id }
        );

    }

    public String getService_code() {
        return service_code;
    }
    public boolean isSocial() {
        return social;
    }
    public String getService_name() {
        return service_name;
    }
    public String getService_icon_url() {
        return service_icon_url;
    }
    public String getService_description() {
        return service_description;
    }
    public int getType() {
        return type;
    }
    public String getJurisdiction_id() {
        return jurisdiction_id;
    }

    public void setJurisdiction_id(String jurisdiction_id) {
        this.jurisdiction_id = jurisdiction_id;
    }

    /**
     * Both relation getters delegate to the other entity classes and pass this service as the
     * lookup key.
     */
    public List<Request> getRequests() {
        return Request.getRequestsWithService(this);
    }
    public List<ServiceMetadata> getServiceMetadatas() {
        return ServiceMetadata.getServiceMetadatas(this);
    }

    @Override
    public boolean equals(Object o) {
        // Equality looks only at the service code, so two services from different jurisdictions
        // with the same code compare equal.
        if(o instanceof Service)
            return service_code.equals(((Service)o).getService_code());
        else
            return false;
    }

    /**
     * Load bulk data to SQLite.
     */
    public static void loadBulkData(List<GsonService> services, Jurisdiction jurisdiction) {
        SQLiteDatabase db;
        db = ApplicationController.getDatabaseInstance();
        // Upserts every given service for the jurisdiction, then deletes that jurisdiction's rows
        // whose codes are not in the list, all in one transaction. Any exception is printed and
        // thrown on. endTransaction then rolls back, because setTransactionSuccessful was never
        // reached, so the table keeps its previous rows and the caller reports the failure.
        db.beginTransaction();
        try {
            String jurisdiction_id = jurisdiction.getJurisdiction_id();
            // The codes are gathered in input order during the upsert loop and reused afterwards
            // to build the delete's argument list.
            String[] service_codes = new String[services.size()];

            int i = 0;
            for (GsonService service : services) {
                service_codes[i++] = service.getService_code();
                ContentValues cv = new ContentValues();

                // type, updated_datetime and reloaded_at are not put into the values. An update
                // keeps whatever those columns already held, and an insert leaves them NULL.
                cv.put(COLUMN_SERVICE_CODE, service.getService_code());
                cv.put(COLUMN_SERVICE_GROUP, service.getGroup());
                cv.put(COLUMN_HAS_METADATA, service.isMetadata() ? 1 : 0);
                cv.put(COLUMN_SOCIAL, service.isSocial() ? 1 : 0);
                cv.put(COLUMN_KEYWORDS, service.getKeywords());
                cv.put(COLUMN_PUBLIC_REQUESTS, service.isPublic_requests() ? 1 : 0);
                cv.put(COLUMN_SERVICE_DESCRIPTION, service.getDescription());
                cv.put(COLUMN_SERVICE_ICON_URL, service.getService_icon());
                cv.put(COLUMN_SERVICE_NAME, service.getService_name());
                cv.put(COLUMN_JURISDICTION_ID, jurisdiction_id);


                // checkService runs on the same connection inside the open transaction, so it sees
                // rows inserted earlier in this loop. A code that appears twice in the list is
                // inserted first and then updated with its second entry.
                if (checkService(service.getService_code(), jurisdiction_id)) {
                    db.update(
                            TABLE_NAME,
                            cv,
                            COLUMN_SERVICE_CODE + " = ? AND " + COLUMN_JURISDICTION_ID + " = ?",
                            new String[] { service.getService_code(), jurisdiction_id }
                    );
                } else {
                    cv.put(COLUMN_SERVICE_CODE, service.getService_code());
                    db.insert(TABLE_NAME, null, cv);
                }
            }

            // Remove services of this jurisdiction that are no longer in the loaded list
            String placeholders = service_codes.length == 0 ? "" : new String(new char[service_codes.length - 1]).replace("\0", "?,") + "?";
            // Example: codes {"a","b","c"} give placeholders "?,?,?" and args [jurisdiction_id,
            // "a", "b", "c"]. jurisdiction_id must come first to match the "= ?" placed before NOT
            // IN. An empty list gives "NOT IN ()", so every service of the jurisdiction is deleted.
            String[] deleteArgs = new String[service_codes.length + 1];
            deleteArgs[0] = jurisdiction_id;
            System.arraycopy(service_codes, 0, deleteArgs, 1, service_codes.length);
            db.delete(TABLE_NAME,
                    COLUMN_JURISDICTION_ID + " = ? and " + COLUMN_SERVICE_CODE + " NOT IN (" + placeholders + ")",
                    deleteArgs);

            // Placed last in the try block, so the transaction is marked successful only after the
            // upserts and the delete have all finished.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns null when no row matches the code and jurisdiction pair. The cursor is closed before
     * the result is returned.
     */
    public static Service getService(String service_code, String jurisdiction_id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor serviceCursor = db.query(
                TABLE_NAME,
                allColumns(),
                COLUMN_SERVICE_CODE + " = ? AND " + COLUMN_JURISDICTION_ID + " = ?",
                new String[] { service_code, jurisdiction_id },
                null, null, null);

        Service service = null;
        if (serviceCursor.moveToFirst()) {
            service = Service.serviceFromCursor(serviceCursor);
        }

        serviceCursor.close();
        return service;
    }

    /**
     * Returns every service of the jurisdiction, with or without a group, sorted by group and then
     * by name.
     */
    public static List<Service> getChildServices(String jurisdiction_id) {
        return getServices(jurisdiction_id, null, true);
    }

    /**
     * A null group selects only the jurisdiction's ungrouped services, because child_services is
     * false.
     */
    public static List<Service> getServices(String jurisdiction_id, String service_group) {
        return getServices(jurisdiction_id, service_group, false);
    }

    public static List<Service> getServices(String jurisdiction_id, String service_group, boolean child_services) {
        SQLiteDatabase db;
        db = ApplicationController.getDatabaseInstance();
        List<Service> services = new ArrayList<Service>();

        Cursor serviceCursor;

        // A non-null group takes precedence over the child_services flag, and only exact group
        // matches are returned.
        if(service_group != null) {
            serviceCursor = db.query(
                    TABLE_NAME,
                    allColumns(),
                    COLUMN_JURISDICTION_ID + " = ? AND " + COLUMN_SERVICE_GROUP + " = ?",
                    new String[]{jurisdiction_id, service_group},
                    null, null, COLUMN_SERVICE_NAME);
        } else if(!child_services) {
            // IFNULL makes a NULL group and an empty-string group both count as no group. A row
            // with group "" and a row with group NULL are both returned.
            serviceCursor = db.query(
                    TABLE_NAME,
                    allColumns(),
                    COLUMN_JURISDICTION_ID + " = ? AND IFNULL(" + COLUMN_SERVICE_GROUP + ", '') = ''",
                    new String[]{jurisdiction_id},
                    null, null, COLUMN_SERVICE_NAME);
        } else {
            // In SQLite's ascending order, NULL groups sort before all text values, so ungrouped
            // services come first.
            serviceCursor = db.query(
                    TABLE_NAME,
                    allColumns(),
                    COLUMN_JURISDICTION_ID + " = ?",
                    new String[]{jurisdiction_id},
                    null, null, COLUMN_SERVICE_GROUP + ", " + COLUMN_SERVICE_NAME);
        }


        // With no matching rows, moveToFirst fails and the method returns an empty list, not null.
        if (serviceCursor.moveToFirst()) {
            do {
                Service service = Service.serviceFromCursor(serviceCursor);
                services.add(service);
            } while (serviceCursor.moveToNext());
        }

        serviceCursor.close();
        return services;
    }

    public static boolean checkService(String service_code, String jurisdiction_id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        // Only the code column is selected because the method tests whether a row exists. Any row
        // at all makes it return true.
        Cursor serviceCursor = db.query(
                TABLE_NAME,
                new String[]{
                        COLUMN_SERVICE_CODE
                },
                COLUMN_SERVICE_CODE + " = ? AND " + COLUMN_JURISDICTION_ID + " = ?",
                new String[] { service_code, jurisdiction_id },
                null, null, null);

        boolean exists = false;
        if (serviceCursor.moveToFirst()) {
            exists = true;
        }

        serviceCursor.close();

        return exists;
    }

    public static int getCountWithJurisdictionId(String jurisdiction_id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor serviceCursor = db.query(
                TABLE_NAME,
                new String[]{
                        COLUMN_SERVICE_CODE
                },
                COLUMN_JURISDICTION_ID + " = ?",
                new String[] { jurisdiction_id },
                null, null, null);

        // The count comes from the cursor's row count, so an unknown jurisdiction gives 0.
        int count = serviceCursor.getCount();
        serviceCursor.close();
        return count;
    }

    public static String[] allColumns() {
        // The order here does not have to follow the CREATE TABLE order, because the query names
        // each column. It must match the indexes 0 to 12 read in serviceFromCursor.
        // service_code_id is not a column and stays 0 on loaded objects.
        return new String[] {
                Service.COLUMN_SERVICE_CODE,
                Service.COLUMN_SERVICE_GROUP,
                Service.COLUMN_HAS_METADATA,
                Service.COLUMN_SOCIAL,
                Service.COLUMN_KEYWORDS,
                Service.COLUMN_PUBLIC_REQUESTS,
                Service.COLUMN_RELOADED_AT,
                Service.COLUMN_SERVICE_DESCRIPTION,
                Service.COLUMN_SERVICE_ICON_URL,
                Service.COLUMN_SERVICE_NAME,
                Service.COLUMN_TYPE,
                Service.COLUMN_UPDATED_DATETIME,
                Service.COLUMN_JURISDICTION_ID
        };
    }

    /**
     * Expects a cursor positioned on a row, from a query whose columns are allColumns() in that
     * order. Any non-zero integer flag maps to true.
     */
    public static Service serviceFromCursor(Cursor serviceCursor) {
        Service service = new Service();
        service.service_code = serviceCursor.getString(0);
        service.service_group = serviceCursor.getString(1);
        service.has_metadata = serviceCursor.getInt(2) != 0;
        service.social = serviceCursor.getInt(3) != 0;
        service.keywords = serviceCursor.getString(4);
        service.public_requests = serviceCursor.getInt(5) != 0;
        // The stored millisecond value is turned back into a Date, the reverse of the conversion
        // in setReloaded_at.
        service.reloaded_at = new Date(serviceCursor.getLong(6));
        service.service_description = serviceCursor.getString(7);
        service.service_icon_url = serviceCursor.getString(8);
        service.service_name = serviceCursor.getString(9);
        service.type = serviceCursor.getInt(10);
        service.updated_datetime = new Date(serviceCursor.getLong(11));
        service.jurisdiction_id = serviceCursor.getString(12);

        return service;
    }

}
