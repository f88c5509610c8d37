package com.zenvemex.iyc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Which events a user wants notified on one channel, type 0 (app) or 1 (e-mail). Kept in its own
 * preferences file, keyed by e-mail and type, because the user's file is cleared on every save.
 * The same class reads the "app_notifications" and "email_notifications" objects of the profile.
 */
public class NotificationConfiguration {
    private static final String PREFS_NOTIFICATION = "NOTIFICATION_CONFIGURATION_PREFS";

    private transient String email;
    private transient int type;

    private boolean comments = true;
    private boolean alerts = true;
    private boolean follows = true;
    private boolean requests = true;

    /**
     * Never null; every flag is on until something is stored for this e-mail and type.
     */
    public static NotificationConfiguration getConfiguration(String email, int type) {
        NotificationConfiguration configuration = new NotificationConfiguration();
        configuration.email = email;
        configuration.type = type;

        SharedPreferences prefs = ApplicationController.getApplication().getSharedPreferences(PREFS_NOTIFICATION, Context.MODE_PRIVATE);
        configuration.comments = prefs.getBoolean(configuration.key("comments"), true);
        configuration.alerts = prefs.getBoolean(configuration.key("alerts"), true);
        configuration.follows = prefs.getBoolean(configuration.key("follows"), true);
        configuration.requests = prefs.getBoolean(configuration.key("requests"), true);
        return configuration;
    }

    /**
     * Takes the four flags of the server's configuration and stores them. A null argument changes
     * nothing.
     */
    public void updateConfigurationData(NotificationConfiguration data) {
        if (data == null)
            return;

        comments = data.comments;
        alerts = data.alerts;
        follows = data.follows;
        requests = data.requests;
        save();
    }

    private String key(String flag) {
        return email + "|" + type + "|" + flag;
    }

    private void save() {
        SharedPreferences prefs = ApplicationController.getApplication().getSharedPreferences(PREFS_NOTIFICATION, Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean(key("comments"), comments)
                .putBoolean(key("alerts"), alerts)
                .putBoolean(key("follows"), follows)
                .putBoolean(key("requests"), requests)
                .apply();
    }

    public boolean getComments() {
        return comments;
    }

    /**
     * The setters store the flag at once.
     */
    public void setComments(boolean comments) {
        this.comments = comments;
        save();
    }

    public boolean getAlerts() {
        return alerts;
    }

    public void setAlerts(boolean alerts) {
        this.alerts = alerts;
        save();
    }

    public boolean getFollows() {
        return follows;
    }

    public void setFollows(boolean follows) {
        this.follows = follows;
        save();
    }

    public boolean getRequests() {
        return requests;
    }

    public void setRequests(boolean requests) {
        this.requests = requests;
        save();
    }
}
