/*
 * Stores jurisdiction rows in the local SQLite database from ApplicationController and turns them
 * back into objects. A refresh starts with loadBulkData. It writes the basic fields of every
 * jurisdiction in a server list and deletes rows whose ids are not in that list. updateWithData
 * then fills in one jurisdiction's colors, images, module flags and timestamps. It also passes
 * that jurisdiction's perimeter, bound and button lists to Coordinate and CustomButton. Reads go
 * through allColumns and jurisdictionFromCursor, which share one fixed column order. The
 * related-list getters keep no cache: each call queries again by this object's id.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonCoordinate;
import com.zenvemex.iyc.model.gson.GsonJurisdiction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Each field matches a column constant by name, except jurisdiction_code, which has no column.
 * Objects read from the database are filled field by field in jurisdictionFromCursor.
 */
public class Jurisdiction {

    /**
     * The table name is the simple class name. Renaming the class therefore renames the table used
     * by the create and drop statements and by every query here.
     */
    public static final String TABLE_NAME = Jurisdiction.class.getSimpleName();

    public static final String COLUMN_JURISDICTION_ID = "jurisdiction_id";
    public static final String COLUMN_ACTIVE = "active";
    public static final String COLUMN_CENTER_LAT = "center_lat";
    public static final String COLUMN_CENTER_LNG = "center_lng";
    public static final String COLUMN_COLOR_BUTTON = "color_button";
    public static final String COLUMN_COLOR_FONT = "color_font";
    public static final String COLUMN_COLOR_ICONS = "color_icons";
    public static final String COLUMN_ICON = "icon";
    public static final String COLUMN_KEY_NAME = "key_name";
    public static final String COLUMN_LOADING_IMAGE = "loading_image";
    public static final String COLUMN_LOGIN_IMAGE = "login_image";
    public static final String COLUMN_LOGO = "logo";
    public static final String COLUMN_MAIN_LOGO = "main_logo";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_SERVER_URL = "server_url";
    public static final String COLUMN_MODULE_ALERTS = "module_alerts";
    public static final String COLUMN_MODULE_ALERTS_PREMIUM = "module_alerts_premium";
    public static final String COLUMN_MODULE_NEWS = "module_news";
    public static final String COLUMN_MODULE_REQUESTS = "module_requests";
    public static final String COLUMN_RELOADED_AT = "reloaded_at";
    public static final String COLUMN_UPDATED_DATETIME = "updated_datetime";

    private String jurisdiction_id;
    private boolean active;
    private double center_lat;
    private double center_lng;
    private int jurisdiction_code;
    private String color_button;
    private String color_font;
    private String color_icons;
    private String icon;
    private String key_name;
    private String loading_image;
    private String login_image;
    private String logo;
    private String main_logo;
    private String name;
    private Date reloaded_at;
    private String server_url;
    private Date updated_datetime;
    private boolean module_alerts;
    private boolean module_alerts_premium;
    private boolean module_news;
    private boolean module_requests;

    /**
     * Builds the CREATE TABLE statement by string concatenation, and jurisdiction_id is the only
     * key. The two date columns are declared REAL but hold millisecond values from Date.getTime(),
     * which are read back with getLong.
     */
    public static String getCreateTable(){
        String table_create = "CREATE TABLE ";
        table_create += TABLE_NAME + " (";
        table_create += COLUMN_JURISDICTION_ID + " TEXT NOT NULL PRIMARY KEY, ";
        table_create += COLUMN_ACTIVE + " INTEGER, ";
        table_create += COLUMN_CENTER_LAT + " REAL, ";
        table_create += COLUMN_CENTER_LNG + " REAL, ";
        table_create += COLUMN_COLOR_BUTTON + " TEXT, ";
        table_create += COLUMN_COLOR_FONT + " TEXT, ";
        table_create += COLUMN_COLOR_ICONS + " TEXT, ";
        table_create += COLUMN_ICON + " TEXT, ";
        table_create += COLUMN_KEY_NAME + " TEXT, ";
        table_create += COLUMN_LOADING_IMAGE + " TEXT, ";
        table_create += COLUMN_LOGIN_IMAGE + " TEXT, ";
        table_create += COLUMN_LOGO + " TEXT, ";
        table_create += COLUMN_MAIN_LOGO + " TEXT, ";
        table_create += COLUMN_MODULE_ALERTS + " INTEGER, ";
        table_create += COLUMN_MODULE_ALERTS_PREMIUM + " INTEGER, ";
        table_create += COLUMN_MODULE_NEWS + " INTEGER, ";
        table_create += COLUMN_MODULE_REQUESTS + " INTEGER, ";
        table_create += COLUMN_NAME + " TEXT, ";
        table_create += COLUMN_RELOADED_AT + " REAL, ";
        table_create += COLUMN_SERVER_URL + " TEXT, ";
        table_create += COLUMN_UPDATED_DATETIME + " REAL";
        table_create += ");";
        return table_create;
    }

    /**
     * IF EXISTS turns dropping a table that was never created into a no-op instead of an error.
     */
    public static String getDropTable(){
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public int getJurisdiction_code() {
        return jurisdiction_code;
    }

    public boolean getActive(){
        return this.active;
    }

    public double getCenter_lat() {
        return center_lat;
    }

    public double getCenter_lng() {
        return center_lng;
    }

    public String getColor_button() {
        return color_button;
    }

    public String getColor_font() {
        return color_font;
    }

    public String getColor_icons() {
        return color_icons;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Use for creating new ones
     * @param jurisdiction_id
     */
    public void setJurisdiction_id(String jurisdiction_id){
        // Sets the id in memory only and writes nothing, unlike setReloaded_at, which writes at
        // once. The other setters and updateWithData find their row by this id.
        this.jurisdiction_id = jurisdiction_id;
    }

    public String getJurisdiction_id() {
        return jurisdiction_id;
    }

    public String getKey_name() {
        return key_name;
    }

    public String getLogin_image(){
        return login_image;
    }

    public String getLoading_image(){
        return loading_image;
    }

    public String getLogo() {
        return logo;
    }

    public String getMain_logo() {
        return main_logo;
    }

    public boolean getModule_alerts(){
        return module_alerts;
    }

    public boolean getModule_alerts_premium(){
        return module_alerts_premium;
    }

    public boolean getModule_news(){
        return module_news;
    }

    public boolean getModule_requests(){
        return module_requests;
    }

    public String getName() {
        return name;
    }

    public Date getReloaded_at(){
        return reloaded_at;
    }

    public void setReloaded_at(Date reloaded_at){
        // Writes the new value to the row straight away, matching on this object's
        // jurisdiction_id, so the id must already be set. reloaded_at must not be null because
        // getTime() is called on it. If no row has the id, the update changes nothing and only the
        // field changes.
        this.reloaded_at = reloaded_at;
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        ContentValues values = new ContentValues();
        values.put(COLUMN_RELOADED_AT, reloaded_at.getTime());
        db.update(TABLE_NAME, values, COLUMN_JURISDICTION_ID + " = ?", new String[]{this.jurisdiction_id});
    }

    public String getServer_url() {
        return server_url;
    }

    public Date getUpdated_datetime() {
        return updated_datetime;
    }

    /**
     * A new LatLng is built from the stored center on every call.
     */
    public LatLng getCenterLatLng(){
        return new LatLng(this.center_lat, this.center_lng);
    }

    /**
     * This and the other relation getters query their tables again on each call. Their results
     * reflect the database at call time, not the moment this object was loaded.
     */
    public List<Coordinate> getGeo_perimeter(){
        return Coordinate.getGeoPerimeterWithJurisdictionId(this.jurisdiction_id);
    }
    public List<Coordinate> getGeo_bound(){
        return Coordinate.getGeoBoundWithJurisdictionId(this.jurisdiction_id);
    }

    public List<CustomButton> getButtons(){
        return CustomButton.getCustomButtonsForJurisdiction(this.jurisdiction_id);
    }

    public List<NewsCategory> getNewsCategory(){
        return NewsCategory.getNewsCategoriesWithJurisdictionId(this.jurisdiction_id, false);
    }

    public List<NewsCategory> getSubscribedNewsCategory(){
        return NewsCategory.getNewsCategoriesWithJurisdictionId(this.jurisdiction_id, true);
    }

    public List<Alert> getAlerts(){
        return Alert.getAlertsWithJurisdictionId(this.jurisdiction_id);
    }

    public List<AlertCategory> getAlertCategories(){
        return AlertCategory.getAlertCategoryWithJurisdictionId(this.jurisdiction_id, false, true);
    }

    public List<AlertCategory> getAlertCategoriesSubscribed(){
        return AlertCategory.getAlertCategoryWithJurisdictionId(this.jurisdiction_id, true, false);
    }

    public List<Service> getChildServices(){
        return Service.getChildServices(this.jurisdiction_id);
    }

    public List<Service> getServices(String service_group){
        return Service.getServices(this.jurisdiction_id, service_group);
    }

    @Override
    public boolean equals(Object o){
        // Equality uses the id alone, so two copies loaded at different times are equal even if
        // their other fields differ. This object's id must not be null.
        if (o instanceof Jurisdiction) return this.jurisdiction_id.equals(((Jurisdiction) o).getJurisdiction_id());
        return false;
    }

    /**
     * The whole sync runs in one transaction. If anything throws, the exception is printed and the
     * transaction ends without being marked successful. None of the inserts, updates or deletes
     * from this call are then kept.
     */
    public static void loadBulkData(ArrayList<GsonJurisdiction> jurisdictions) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            // Ids are collected so the delete below can keep exactly these rows. With three ids,
            // the delete builds new char[2]; its two NUL characters become "?,?," and "?)" is
            // appended, giving NOT IN (?,?,?) with one placeholder per id bound in input order.
            String[] loadedJurisdictionIds = new String[jurisdictions.size()];
            int i = 0;
            for (GsonJurisdiction gsonJurisdiction : jurisdictions) {
                loadedJurisdictionIds[i] = gsonJurisdiction.getJurisdiction_id();
                i++;
                // Only these eight values come from the list. On update, the color, image, module
                // and date columns keep what updateWithData last wrote. On insert, those columns
                // stay NULL until updateWithData runs.
                ContentValues values = new ContentValues();
                values.put(COLUMN_NAME, gsonJurisdiction.getName());
                values.put(COLUMN_KEY_NAME, gsonJurisdiction.getKey_name());
                values.put(COLUMN_SERVER_URL, gsonJurisdiction.getServer_url());
                values.put(COLUMN_ICON, gsonJurisdiction.getIcon());
                values.put(COLUMN_MAIN_LOGO, gsonJurisdiction.getMain_logo());
                values.put(COLUMN_ACTIVE, gsonJurisdiction.isActive());
                values.put(COLUMN_CENTER_LAT, gsonJurisdiction.getLat());
                values.put(COLUMN_CENTER_LNG, gsonJurisdiction.getLng());

                // Existence is checked for each item with a separate query. The id is added to the
                // values only on insert, because the update finds the row by that id.
                if (checkJurisdiction(gsonJurisdiction.getJurisdiction_id())) {
                    db.update(TABLE_NAME, values, COLUMN_JURISDICTION_ID + " = ?", new String[]{gsonJurisdiction.getJurisdiction_id()});
                } else {
                    values.put(COLUMN_JURISDICTION_ID, gsonJurisdiction.getJurisdiction_id());
                    db.insert(TABLE_NAME, null, values);
                }
            }

            // delete the jurisdictions that were not in the loaded list
            db.delete(TABLE_NAME, COLUMN_JURISDICTION_ID +" NOT IN ("
                    + new String(new char[loadedJurisdictionIds.length - 1]).replace("\0", "?,") + "?)", loadedJurisdictionIds);

            // This line runs only if every write and the delete finished, so endTransaction
            // commits instead of rolling back.
            db.setTransactionSuccessful();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            db.endTransaction();
        }
    }

    /**
     * A row with this object's id must already exist, for example from loadBulkData, because this
     * method only updates. The data's updated datetime must not be null. Each value is assigned to
     * the field and added to the same ContentValues, so the object and the row agree after the
     * update.
     */
    public void updateWithData(GsonJurisdiction jurisdictionData){
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        ContentValues values = new ContentValues();

        this.loading_image = jurisdictionData.getLoading_image();
        values.put(Jurisdiction.COLUMN_LOADING_IMAGE, this.loading_image);
        this.login_image = jurisdictionData.getLogin_image();
        values.put(Jurisdiction.COLUMN_LOGIN_IMAGE, this.login_image);
        this.color_button = jurisdictionData.getColor_button();
        values.put(Jurisdiction.COLUMN_COLOR_BUTTON, this.color_button);
        this.color_font = jurisdictionData.getColor_font();
        values.put(Jurisdiction.COLUMN_COLOR_FONT, this.color_font);
        this.color_icons = jurisdictionData.getColor_icons();
        values.put(Jurisdiction.COLUMN_COLOR_ICONS, this.color_icons);

        this.updated_datetime = jurisdictionData.getUpdated_datetime();
        values.put(Jurisdiction.COLUMN_UPDATED_DATETIME, this.updated_datetime.getTime());
        this.active = jurisdictionData.isActive();
        // Booleans are written as 1 or 0 here, and jurisdictionFromCursor treats any non-zero
        // value as true.
        values.put(Jurisdiction.COLUMN_ACTIVE, this.active ? 1 : 0);
        this.name = jurisdictionData.getName();
        values.put(Jurisdiction.COLUMN_NAME, this.name);
        this.main_logo = jurisdictionData.getMain_logo();
        values.put(Jurisdiction.COLUMN_MAIN_LOGO, this.main_logo);

        this.module_requests = jurisdictionData.isRequests();
        values.put(Jurisdiction.COLUMN_MODULE_REQUESTS, this.module_requests ? 1 : 0);
        // The alerts flag comes from the data's alert group value. The premium alerts column is
        // not in this update and keeps its stored value.
        this.module_alerts = jurisdictionData.isAlert_group();
        values.put(Jurisdiction.COLUMN_MODULE_ALERTS, this.module_alerts ? 1 : 0);
        this.module_news = jurisdictionData.isNews();
        values.put(Jurisdiction.COLUMN_MODULE_NEWS, this.module_news ? 1 : 0);

        // reloaded_at is set to the device's current time in the same update, the same value
        // setReloaded_at would write separately.
        this.reloaded_at = Calendar.getInstance().getTime();
        values.put(Jurisdiction.COLUMN_RELOADED_AT, this.reloaded_at.getTime());
        // The row is matched by id. If no row matches, the fields change in memory but nothing is
        // stored.
        db.update(Jurisdiction.TABLE_NAME, values, Jurisdiction.COLUMN_JURISDICTION_ID
                + " = ?", new String[]{getJurisdiction_id()});

        // bulk insert geo_perimeter
        List<GsonCoordinate> perimeterCoordinateList = new ArrayList<>(jurisdictionData.getGeo_perimeter());
        // The perimeter and bound lists are copied into new ArrayLists and passed on together with
        // this object.
        Coordinate.loadGeoPerimeterBulkData(perimeterCoordinateList, this);

        // bulk insert geo_bound
        List<GsonCoordinate> boundCoordinateList = new ArrayList<>(jurisdictionData.getGeo_bound());
        Coordinate.loadGeoBoundBulkData(boundCoordinateList, this);

        // bulk insert custom buttons
        CustomButton.loadBulkData(jurisdictionData.getButtons(), this);
    }

    /**
     *
     * @param jurisdiction_id jurisdiction id
     * @return Jurisdiction with specified id
     */
    public static Jurisdiction getJurisdictionWithId(String jurisdiction_id){
        // Returns null when no row has the id. Otherwise it returns that row, which is the only
        // one because the id is the primary key.
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor jurisdictionCursor = db.query(TABLE_NAME, allColumns(), COLUMN_JURISDICTION_ID + " = ?", new String[]{jurisdiction_id}, null, null, null);
        Jurisdiction jurisdiction = null;
        if(jurisdictionCursor.moveToFirst()){
            jurisdiction = jurisdictionFromCursor(jurisdictionCursor);
        }
        jurisdictionCursor.close();
        return jurisdiction;
    }

    public static boolean checkJurisdiction(String jurisdiction_id){
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        // Only the id column is fetched, because all that matters is whether a row exists.
        Cursor jurisdictionCursor = db.query(TABLE_NAME, new String[]{COLUMN_JURISDICTION_ID}, COLUMN_JURISDICTION_ID + " = ?", new String[]{jurisdiction_id}, null, null, null);
        boolean exist = false;
        if(jurisdictionCursor.moveToFirst()){
            exist = true;
        }
        jurisdictionCursor.close();
        return exist;
    }

    /**
     *
     * @return list of available jurisdictions on the app
     */
    public static List<Jurisdiction> getJurisdictionsList(){
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();

        List<Jurisdiction> jurisdictionList = new ArrayList<>();
        // Rows come back sorted by name, and an empty table gives an empty list, not null.
        Cursor jurisdictionCursor = db.query(TABLE_NAME, allColumns(), null, null, null, null, COLUMN_NAME);
        Jurisdiction jurisdiction;
        if(jurisdictionCursor.moveToFirst()){
            do {
                jurisdiction = jurisdictionFromCursor(jurisdictionCursor);
                jurisdictionList.add(jurisdiction);
            }while(jurisdictionCursor.moveToNext());
        }
        jurisdictionCursor.close();
        return jurisdictionList;
    }

    public static int getCount(){
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        // Counts by fetching every id and reading the cursor's row count.
        Cursor jurisdictionCursor = db.query(TABLE_NAME, new String[]{COLUMN_JURISDICTION_ID}, null, null, null, null, null);
        int jurisdictionCount = jurisdictionCursor.getCount();
        jurisdictionCursor.close();
        return jurisdictionCount;
    }

    /**
     * Positions 0 to 20 must match the indexes read in jurisdictionFromCursor. Reordering,
     * inserting or removing an entry here needs the same change there.
     */
    public static String[] allColumns(){
        // The size 21 equals the number of column constants, so every stored column is read.
        String[] columns = new String[21];
        columns[0] = COLUMN_JURISDICTION_ID;
        columns[1] = COLUMN_CENTER_LAT;
        columns[2] = COLUMN_CENTER_LNG;
        columns[3] = COLUMN_COLOR_BUTTON;
        columns[4] = COLUMN_COLOR_FONT;
        columns[5] = COLUMN_COLOR_ICONS;
        columns[6] = COLUMN_ICON;
        columns[7] = COLUMN_KEY_NAME;
        columns[8] = COLUMN_LOADING_IMAGE;
        columns[9] = COLUMN_LOGIN_IMAGE;
        columns[10] = COLUMN_LOGO;
        columns[11] = COLUMN_MAIN_LOGO;
        columns[12] = COLUMN_NAME;
        columns[13] = COLUMN_SERVER_URL;
        columns[14] = COLUMN_MODULE_ALERTS;
        columns[15] = COLUMN_MODULE_ALERTS_PREMIUM;
        columns[16] = COLUMN_MODULE_NEWS;
        columns[17] = COLUMN_MODULE_REQUESTS;
        columns[18] = COLUMN_RELOADED_AT;
        columns[19] = COLUMN_UPDATED_DATETIME;
        columns[20] = COLUMN_ACTIVE;
        return columns;
    }

    /**
     * The cursor must already be positioned on a row and built with the allColumns() projection.
     */
    public static Jurisdiction jurisdictionFromCursor(Cursor jurisdictionCursor){
        Jurisdiction jurisdiction = new Jurisdiction();
        jurisdiction.jurisdiction_id = jurisdictionCursor.getString(0);
        jurisdiction.center_lat = jurisdictionCursor.getDouble(1);
        jurisdiction.center_lng = jurisdictionCursor.getDouble(2);
        jurisdiction.color_button = jurisdictionCursor.getString(3);
        jurisdiction.color_font = jurisdictionCursor.getString(4);
        jurisdiction.color_icons = jurisdictionCursor.getString(5);
        jurisdiction.icon = jurisdictionCursor.getString(6);
        jurisdiction.key_name = jurisdictionCursor.getString(7);
        jurisdiction.loading_image = jurisdictionCursor.getString(8);
        jurisdiction.login_image = jurisdictionCursor.getString(9);
        jurisdiction.logo = jurisdictionCursor.getString(10);
        jurisdiction.main_logo = jurisdictionCursor.getString(11);
        jurisdiction.name = jurisdictionCursor.getString(12);
        jurisdiction.server_url = jurisdictionCursor.getString(13);
        // Any non-zero integer becomes true, not only 1.
        jurisdiction.module_alerts = jurisdictionCursor.getInt(14) == 0 ? false : true;
        jurisdiction.module_alerts_premium = jurisdictionCursor.getInt(15) == 0 ? false : true;
        jurisdiction.module_news = jurisdictionCursor.getInt(16) == 0 ? false : true;
        jurisdiction.module_requests = jurisdictionCursor.getInt(17) == 0 ? false : true;
        // Dates are rebuilt from the millisecond values written with getTime(). For example, a
        // stored 1000 gives a Date one second after the epoch.
        jurisdiction.reloaded_at = new Date(jurisdictionCursor.getLong(18));
        jurisdiction.updated_datetime = new Date(jurisdictionCursor.getLong(19));
        jurisdiction.active = jurisdictionCursor.getInt(20) == 0 ? false : true;
        return jurisdiction;
    }
}
