/*
 * Application subclass that works as a process-wide holder. onCreate stores the instance in a
 * static field, and the static getters read and lazily fill per-process caches for the server
 * configuration, the current jurisdiction, the language and the user, saving choices in
 * SharedPreferences. Server URLs are built from the cached jurisdiction plus the configuration's
 * base path, and the jurisdiction's colour strings feed the colour and selector helpers, which
 * fall back to resources. Timestamps for alerts and request lists gate refreshes; changing
 * jurisdiction clears them and sends a local broadcast. Every static accessor dereferences the
 * stored instance, so none may run before onCreate.
 */
package com.zenvemex.iyc;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.LocalBroadcastManager;

import com.github.kevinsawicki.http.HttpRequest;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zenvemex.iyc.model.csv.CSV;
import com.zenvemex.iyc.model.csv.CSVRow;
import com.zenvemex.iyc.model.csv.CSVRowMetadata;
import com.zenvemex.iyc.model.database.SQLiteOpenHelper;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.gson.GsonApplication;
import com.zenvemex.iyc.model.gson.GsonLanguage;
import com.zenvemex.iyc.service.ConfigurationService;
import com.zenvemex.iyc.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * ACRA.init in onCreate reads this configuration; with TOAST mode the user is shown resToastText
 * when a crash is reported.
 */
@ReportsCrashes(
        mailTo="crash-reports@app.example",
        resDialogText = R.string.crash_dialog_text,
        resDialogTitle = R.string.crash_dialog_title,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resDialogOkToast = R.string.crash_dialog_ok_toast,
        formKey = "",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text,
        resDialogIcon = R.drawable.icon_warning
)
public class ApplicationController extends Application {

    public static final int REQUEST_INCREMENT_VALUE = 20;

    public static final String TAG = "com.zenvemex.iyc";
    /**
     * Action of the local broadcast sent by setCurrentJurisdiction; receivers register for it
     * through LocalBroadcastManager.
     */
    public static final String JURISDICTION_CHANGED_NOTIFICATION = "JURISDICTION_CHANGED_NOTIFICATION";
    public static final String ALERTS_DID_UPDATE_NOTIFICATION = "ALERTS_DID_UPDATE_NOTIFICATION";
    public static final String ALERTS_BADGE_SHOULD_UPDATE = "ALERTS_BADGE_SHOULD_UPDATE";

    public String reg_notification;

    /**
     * Filled lazily from ApplicationUser.getCurrentUser and kept for the life of the process;
     * nothing in this class clears it.
     */
    private ApplicationUser user;
    private GsonApplication defaultData;
    private Jurisdiction currentJurisdiction;
    private GsonLanguage currentLanguage;
    /**
     * Last refresh time per list; null means it was reset or never set in this process. Each
     * getShouldUpdate method compares its date against a five-minute threshold.
     */
    private Date alertsUpdatedDate;
    private Date requestsUpdatedDate;
    private Date myRequestsUpdatedDate;
    private Date followingRequestsUpdatedDate;
    /**
     * Static, so getDatabaseInstance works without the instance; it is opened in onCreate and can
     * be replaced through setDatabase.
     */
    private static SQLiteDatabase database;
    private boolean loadedApplication;

    /**
     * Set in onCreate and null until then.
     */
    private static ApplicationController application;

    // Region Static getters
    public static ApplicationController getApplication() {
        return application;
    }

    public static GsonApplication getDefaultData() {
        // Loaded from ConfigurationService on first use; later calls return the cached object
        // until setDefaultData replaces it.
        if(application.defaultData == null) {
            application.defaultData = ConfigurationService.loadServerPreferencesFromJson(getApplication());
        }
        return application.defaultData;
    }

    public static void setDefaultData(GsonApplication data) {
        application.defaultData = data;
        SharedPreferences prefs = application.getSharedPreferences(Utils.PREFS_LAST_JURISDICTION, Context.MODE_PRIVATE);
        // Seeds the stored jurisdiction only when none is saved, so a jurisdiction the user picked
        // survives a configuration refresh.
        if(!prefs.contains("jurisdiction_id")) {
            saveCurrentJurisdictionId(data.getJurisdiction_id());
        }
    }

    public static String getBaseApiUrl() {
        // Plain concatenation with no separator added, so any slash between server URL and base
        // URI has to come from the stored values.
        return getServerUrl()+getDefaultData().getBase_uri();
    }

    public static String getServerUrl() {
        return getCurrentJurisdiction().getServer_url();
    }


    public static Jurisdiction getCurrentJurisdiction() {
        // On a cache miss this reads the saved id and falls back to the default data's id. Because
        // the fallback is a method argument, getDefaultData is evaluated even when a saved id
        // exists.
        if(application.currentJurisdiction == null) {
            SharedPreferences prefs = application.getSharedPreferences(Utils.PREFS_LAST_JURISDICTION, Context.MODE_PRIVATE);
            String lastJurisdictionID = prefs.getString("jurisdiction_id", ApplicationController.getDefaultData().getJurisdiction_id());
            application.currentJurisdiction = Jurisdiction.getJurisdictionWithId(lastJurisdictionID);
        }

        return application.currentJurisdiction;
    }

    public static GsonLanguage getCurrentGsonLanguage() {
        if(application.currentLanguage == null) {
            SharedPreferences prefs = application.getSharedPreferences("ZENVEMEX_IYC_LAST_LANGUAGE", Context.MODE_PRIVATE);
            // Both fallbacks read the first language, so the default data must list at least one
            // language; they are evaluated even when stored values exist.
            String key = prefs.getString("language_key", ApplicationController.getDefaultData().getLanguages().get(0).getKey());
            String val = prefs.getString("language_value", ApplicationController.getDefaultData().getLanguages().get(0).getValue());

            // Builds a new object from the two stored strings instead of looking it up in the
            // languages list.
            GsonLanguage language = new GsonLanguage();
            language.setKey(key);
            language.setValue(val);
            application.currentLanguage = language;
        }

        return application.currentLanguage;
    }

    public static void setCurrentJurisdiction(Jurisdiction jurisdiction) {
        // Clears all four timestamps so no refresh time from the previous jurisdiction carries
        // over.
        application.alertsUpdatedDate = null;
        application.requestsUpdatedDate = null;
        application.myRequestsUpdatedDate = null;
        application.followingRequestsUpdatedDate = null;
        saveCurrentJurisdictionId(jurisdiction.getJurisdiction_id());
        // Drops the cache instead of storing the argument, so the next getCurrentJurisdiction
        // reloads it by the id just saved.
        application.currentJurisdiction = null;
        Intent broadcast = new Intent(JURISDICTION_CHANGED_NOTIFICATION);
        // Sent after the id is saved, so receivers that call getCurrentJurisdiction see the new
        // jurisdiction.
        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(broadcast);
    }

    public static void setCurrentGsonLanguage(GsonLanguage language) {
        application.currentLanguage = language;
        SharedPreferences prefs = application.getSharedPreferences("ZENVEMEX_IYC_LAST_LANGUAGE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // clear() empties the whole language preferences file, so only these two keys remain.
        editor.clear();
        editor.putString("language_key", language.getKey());
        editor.putString("language_value", language.getValue());
        editor.apply();
    }

    public static void saveCurrentJurisdictionId(String jurisdiction_id) {
        SharedPreferences prefs = application.getSharedPreferences(Utils.PREFS_LAST_JURISDICTION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // clear() empties the jurisdiction preferences file, so jurisdiction_id is its only key
        // afterwards.
        editor.clear();
        editor.putString("jurisdiction_id", jurisdiction_id);
        editor.apply();
    }

    public static ApplicationUser getApplicationUser() {
        // Once a user is cached it is kept. While getCurrentUser returns null (no refresh token),
        // the lookup runs again on every call.
        if(application.user == null) {
            application.user = ApplicationUser.getCurrentUser();
        }
        return application.user;
    }

    public static SQLiteDatabase getDatabaseInstance() {
        // Null before onCreate opens the database.
        return database;
    }

    /**
     * Subtracts fraction*255 from each channel and clamps at 0. Example with fraction 0.2: red 200
     * gives 200-51 = 149, while red 40 gives 0. Color.rgb makes the result opaque, so any input
     * alpha is dropped.
     */
    public static int darken(int color, double fraction)
    {
        int red;
        int green;
        int blue;

        red = (int)Math.round(Math.max(0, Color.red(color) - 255*fraction));
        green = (int)Math.round(Math.max(0, Color.green(color) - 255*fraction));
        blue = (int)Math.round(Math.max(0, Color.blue(color) - 255*fraction));

        return Color.rgb(red, green, blue);
    }

    /**
     * Adds fraction*255 per channel and clamps to 0..255. Example with 0.2: 200+51 = 251, while
     * 220+51 = 271 becomes 255. The lower clamp only matters for negative fractions. The alpha is
     * dropped as in darken.
     */
    public static int lighter(int color, double fraction) {
        int red;
        int green;
        int blue;

        red = (int)Math.round(Math.max(0, Math.min(255, Color.red(color) + 255*fraction)));
        green = (int)Math.round(Math.max(0, Math.min(255, Color.green(color) + 255*fraction)));
        blue = (int)Math.round(Math.max(0, Math.min(255, Color.blue(color) + 255*fraction)));

        return Color.rgb(red, green, blue);
    }

    public static String getTag() {
        return TAG;
    }

    public static boolean getShouldUpdateAlerts() {
        // True only once more than five minutes have passed since setAlertsUpdatedDate; exactly
        // five is not enough.
        return (Utils.minutesSinceDate(application.alertsUpdatedDate) > 5);
    }

    public static void setAlertsUpdatedDate() {
        application.alertsUpdatedDate = Calendar.getInstance().getTime();
    }

    public static boolean getShouldUpdateRequests() {
        return (Utils.minutesSinceDate(application.requestsUpdatedDate) > 5);
    }

    /**
     * true clears the time, as setCurrentJurisdiction does; false records the current time.
     */
    public static void setRequestsUpdatedDate(boolean resetDate) {
        if(resetDate) {
            application.requestsUpdatedDate = null;
        } else {
            application.requestsUpdatedDate = Calendar.getInstance().getTime();
        }
    }

    public static boolean getShouldUpdateMyRequests() {
        return (Utils.minutesSinceDate(application.myRequestsUpdatedDate) > 5);
    }

    public static void setMyRequestsUpdatedDate(boolean resetDate) {
        if(resetDate) {
            application.myRequestsUpdatedDate = null;
        } else {
            application.myRequestsUpdatedDate = Calendar.getInstance().getTime();
        }
    }

    public static boolean getShouldUpdateFollowingRequests() {
        return (Utils.minutesSinceDate(application.followingRequestsUpdatedDate) > 5);
    }

    public static void setFollowingRequestsUpdatedDate(boolean resetDate) {
        if(resetDate) {
            application.followingRequestsUpdatedDate = null;
        } else {
            application.followingRequestsUpdatedDate = Calendar.getInstance().getTime();
        }
    }

    // endregion

    private SQLiteOpenHelper openHelper;

    @Override
    public void onCreate() {
        // ACRA.init runs first so that failures in the rest of startup are reported.
        super.onCreate();
        ACRA.init(this);
        initFileCache();
        // Must stay above registerForGCM, whose argument is read through getApplication() and
        // would throw a NullPointerException while the static field is still null.
        application = this;
        Utils.setPreferenceLanguage(this);
        ConfigurationService.registerForGCM(getApplication().getBaseContext());
        openHelper = new SQLiteOpenHelper(this);
        // The writable database is opened once here and shared through the static field.
        database = openHelper.getWritableDatabase();
    }

    /**
     * Replaces the shared handle seen by every later getDatabaseInstance caller.
     */
    public void setDatabase(SQLiteDatabase db) {
        database = db;
    }

    @Override
    public void onTerminate() {
        openHelper.close();
        openHelper = null;
    }

    /**
     * Any exception while parsing the jurisdiction's button colour, such as a null or malformed
     * string, falls back to the green resource.
     */
    public int getButtonColor() {
        int buttonColor;
        try {
            buttonColor = Color.parseColor(getCurrentJurisdiction().getColor_button());
        } catch (Exception e) {
            buttonColor = getResources().getColor(R.color.green);
        }
        return buttonColor;
    }

    public int getMapOverlayColor() {
        int overlayColor;
        try {
            String hex = getCurrentJurisdiction().getColor_button();
            // Turns "#RRGGBB" into "#55RRGGBB" by adding an alpha byte, so the overlay is partly
            // transparent. A value that already has alpha becomes ten digits, parseColor rejects
            // it, and white_overlay is used.
            if(hex.charAt(0) == '#') {
                hex = "#55"+hex.substring(1);
            }
            overlayColor = Color.parseColor(hex);
        } catch (Exception e) {
            overlayColor = getResources().getColor(R.color.white_overlay);
        }
        return overlayColor;
    }

    public int getButtonFocusColor() {
        int focusColor;
        try {
            String hex = getCurrentJurisdiction().getColor_button();
            // The focus colour is the button colour darkened by 0.2, which takes 51 off each
            // channel.
            focusColor = darken(Color.parseColor(hex), 0.2);
        } catch (Exception e) {
            e.printStackTrace();
            focusColor = getResources().getColor(R.color.grey_dark);
        }
        return focusColor;
    }

    public int getFontColor() {
        int fontColor;
        try {
            fontColor = Color.parseColor(getCurrentJurisdiction().getColor_font());
        } catch (Exception e) {
            fontColor = getResources().getColor(R.color.white);
        }
        return fontColor;
    }

    public int getIconColor() {
        int iconColor;
        try {
            iconColor = Color.parseColor(getCurrentJurisdiction().getColor_icons());
        } catch (Exception e) {
            iconColor = getResources().getColor(R.color.white);
        }
        return iconColor;
    }

    /**
     * Focused and pressed states show the button colour; any other state shows white. The empty
     * state array matches everything and the first matching entry wins, so it must stay last. res
     * supplies only the white; the button colour comes from getApplication().
     */
    public StateListDrawable getStateListSelector(Resources res) {
        int color_focus = getApplication().getButtonColor();
        ColorDrawable cd = new ColorDrawable(color_focus);
        StateListDrawable sld = new StateListDrawable();
        ColorDrawable cd_white = new ColorDrawable(res.getColor(R.color.white));
        sld.addState(new int[]{android.R.attr.state_focused}, cd.mutate());
        sld.addState(new int[]{android.R.attr.state_pressed}, cd.mutate());
        sld.addState(new int[]{}, cd_white.mutate());
        return sld;
    }


    /**
     * Sets up the global ImageLoader singleton, which must happen before anything calls
     * ImageLoader.getInstance() to load images. RGB_565 halves bitmap memory, LIFO serves the
     * newest request first, and disk cache files are named by MD5.
     */
    private void initFileCache() {

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();

        // Create global configuration and initialize ImageLoader with this config
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getBaseContext())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCache(new WeakMemoryCache())
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Downloads synchronously through HttpRequest, so it must be called off the main thread, where
     * Android rejects network I/O. Returns null if the download or parse fails, and an empty list
     * if no row qualifies.
     */
    public ArrayList<CSVRow> loadCSVs(CSV csv) {
        try {
            String fileCSV = HttpRequest.get(csv.getRightUrl()).body();
            // withHeader() takes the first record as column names, so record.get can look columns
            // up by the configured headings.
            CSVParser records = CSVParser.parse(fileCSV, CSVFormat.DEFAULT.withHeader().withIgnoreEmptyLines(true).withDelimiter(','));

            ArrayList<CSVRow> rows = new ArrayList<CSVRow>();
            String colName = csv.getColName();
            String colLatitude = csv.getColLatitude();
            String colLongitude = csv.getColLongitude();
            ArrayList<CSVRowMetadata> optionals = csv.getOptionals();

            for(CSVRecord record : records) {
                CSVRow csvRow = null;

                try {
                    String name = record.get(colName);
                    // Double.valueOf throws on empty or non-numeric text, which sends the row to
                    // the catch and skips it.
                    double latitude = Double.valueOf(record.get(colLatitude));
                    double longitude = Double.valueOf(record.get(colLongitude));
                    csvRow = new CSVRow(name, latitude, longitude);
                } catch(Exception e) {
                    // rows without a valid name or position are skipped
                }

                if(csvRow != null) {
                    if (optionals != null) {
                        // A failing optional column stops the remaining optionals for that row,
                        // but the row is still added with the ones read before it.
                        try {
                            for (CSVRowMetadata data : optionals) {
                                String name = data.getKey();
                                String value = record.get(data.getValue());
                                csvRow.addOptional(name, value, data.getIcon(), data.getType());
                            }
                        } catch (Exception e) {
                        }
                    }
                    rows.add(csvRow);
                }
            }

            // Closed only on the success path.
            records.close();
            return rows;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Only stored and returned here; false until setLoadedApplication is called.
     */
    public boolean isLoadedApplication() {
        return loadedApplication;
    }

    public void setLoadedApplication(boolean loadedApplication) {
        this.loadedApplication = loadedApplication;
    }
}
