/*
 * Keeps the signed-in user's profile and auth tokens in two private SharedPreferences files and
 * rebuilds a user object from them. A refresh token marks a session: getCurrentUser returns null
 * without one, and isUserLoggedIn depends on it too. updateLoginData and updateUserData overwrite
 * the stored tokens and profile, each clearing its file first, and deleteData wipes both files
 * plus the locally stored own requests. Notification settings are fetched per email, with 0 for
 * app and 1 for email notifications, and are refreshed from server data in updateUserData.
 */
package com.zenvemex.iyc;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.gson.GsonAuthenticationObject;
import com.zenvemex.iyc.model.gson.GsonUser;

public class ApplicationUser {

    /**
     * Loaded through NotificationConfiguration.getConfiguration with kind 0 and 1; null until an
     * email is known or the getter is called.
     */
    private NotificationConfiguration app_notifications;
    private NotificationConfiguration email_notifications;
    private String email;
    private String nickname;
    private String first_name;
    private String last_name;

    /**
     * Profile and tokens live in separate files, so deleteLoginData and deleteUserData can each
     * clear one without touching the other.
     */
    private static final String PREFS_USER = "USER_PREFS_RAD";
    private static final String PREFS_USER_LOGIN = "USER_AUTH_LOGIN_RAD";

    private String avatar;
    private String twitter_account;
    private String facebook_token;

    public ApplicationUser() {

    }

    public static ApplicationUser getCurrentUser() {
        // With no refresh token there is no user, even when profile values remain in PREFS_USER.
        if(getRefreshToken() == null) {
            return null;
        }

        ApplicationUser user = new ApplicationUser();
        SharedPreferences settings = ApplicationController.getApplication().getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);

        // Missing keys read as null, so a user with a token but no saved profile gets an object
        // whose fields are all null.
        user.email = settings.getString("email", null);
        user.nickname = settings.getString("nickname", null);
        user.first_name = settings.getString("first_name", null);
        user.last_name = settings.getString("last_name", null);
        user.avatar = settings.getString("avatar", null);
        user.twitter_account = settings.getString("twitter_account", null);
        user.facebook_token = settings.getString("facebook_token", null);

        // Notification objects are loaded here only when an email is known; otherwise the getters
        // load them lazily.
        if(user.email != null) {
            user.app_notifications = NotificationConfiguration.getConfiguration(user.email, 0);
            user.email_notifications = NotificationConfiguration.getConfiguration(user.email, 1);
        }
        return user;
    }

    /**
     * Both checks are needed: getApplicationUser keeps its cached user after logout, but the
     * missing refresh token still makes this false.
     */
    public static boolean isUserLoggedIn() {
        return (getRefreshToken() != null && ApplicationController.getApplicationUser() != null);
    }

    public static String getAccessToken() {
        SharedPreferences prefs = ApplicationController.getApplication().getSharedPreferences(PREFS_USER_LOGIN, Context.MODE_PRIVATE);
        return prefs.getString("access_token", null);
    }

    public static String getRefreshToken() {
        SharedPreferences prefs = ApplicationController.getApplication().getSharedPreferences(PREFS_USER_LOGIN, Context.MODE_PRIVATE);
        return prefs.getString("refresh_token", null);
    }

    public static void updateLoginData(GsonAuthenticationObject newLoginData) {

        SharedPreferences loginSettings = ApplicationController.getApplication().getSharedPreferences(PREFS_USER_LOGIN, Context.MODE_PRIVATE);

        SharedPreferences.Editor loginEditor = loginSettings.edit();

        // Clearing first leaves the file with exactly the two new tokens. A null token removes
        // that key, so getRefreshToken returns null and the user counts as logged out.
        loginEditor.clear();
        loginEditor.putString("access_token", newLoginData.getAccess_token());
        loginEditor.putString("refresh_token", newLoginData.getRefresh_token());

        loginEditor.apply();
    }

    /**
     * Clears the tokens, then the profile, then the request rows. The instance cached by
     * ApplicationController.getApplicationUser is left as it is.
     */
    public static void deleteData() {
        deleteLoginData();
        deleteUserData();
        deleteRequestData();
    }

    public static void deleteLoginData() {

        SharedPreferences loginSettings = ApplicationController.getApplication().getSharedPreferences(PREFS_USER_LOGIN, Context.MODE_PRIVATE);

        SharedPreferences.Editor loginEditor = loginSettings.edit();
        loginEditor.clear().apply();
    }

    public static void deleteUserData() {
        SharedPreferences settings = ApplicationController.getApplication().getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.clear().apply();
    }

    public static void deleteRequestData() {
        Request.deleteMyRequests();
    }

    // ----------------- Getters & Setters

    public String getEmail() {
        // Returns "" instead of null, while the field itself may still be null.
        return email == null ? "" : email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getTwitter_account() {
        return twitter_account;
    }

    public void setTwitter_account(String twitter_account) {
        this.twitter_account = twitter_account;
    }

    public String getFacebook_token() {
        return facebook_token;
    }

    public void setFacebook_token(String facebook_token) {
        this.facebook_token = facebook_token;
    }

    public NotificationConfiguration getApp_notifications() {
        // Lazy fallback for when the email was unknown at load time; it passes the current email,
        // which may still be null.
        if(app_notifications == null) app_notifications = NotificationConfiguration.getConfiguration(email, 0);
        return app_notifications;
    }

    public NotificationConfiguration getEmail_notifications() {
        if(email_notifications == null) email_notifications = NotificationConfiguration.getConfiguration(email, 1);
        return email_notifications;
    }

    /**
     * Reloads every field from the profile file, discarding unsaved in-memory changes.
     */
    private void resetData() {
        SharedPreferences settings = ApplicationController.getApplication().getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);

        email = settings.getString("email", null);
        nickname = settings.getString("nickname", null);
        first_name = settings.getString("first_name", null);
        last_name = settings.getString("last_name", null);
        avatar = settings.getString("avatar", null);
        twitter_account = settings.getString("twitter_account", null);
        facebook_token = settings.getString("facebook_token", null);

        if (email != null) {
            app_notifications = NotificationConfiguration.getConfiguration(email, 0);
            email_notifications = NotificationConfiguration.getConfiguration(email, 1);
        }
    }

    public void updateUserData(GsonUser newUserData) {
        if(newUserData == null) {
            resetData();
        } else {
            // Each conditional ends with the field equal to the incoming value, including null,
            // because a non-null field never equals null; equal values are simply kept.
            if (email==null || !email.equals(newUserData.getEmail())) email = newUserData.getEmail();
            if (nickname==null || !nickname.equals(newUserData.getNickname())) nickname = newUserData.getNickname();
            if (first_name==null || !first_name.equals(newUserData.getFirst_name())) first_name = newUserData.getFirst_name();
            if (last_name==null || !last_name.equals(newUserData.getLast_name())) last_name = newUserData.getLast_name();
            if (avatar==null || !avatar.equals(newUserData.getAvatar())) avatar = newUserData.getAvatar();
            if (twitter_account==null || !twitter_account.equals(newUserData.getTwitter_account())) twitter_account = newUserData.getTwitter_account();
            if (facebook_token==null || !facebook_token.equals(newUserData.getFacebook_token())) facebook_token = newUserData.getFacebook_token();

            // Creates both notification objects once an email is known and either one is missing.
            if (email!=null && (app_notifications==null || email_notifications==null)) {
                app_notifications = NotificationConfiguration.getConfiguration(email, 0);
                email_notifications = NotificationConfiguration.getConfiguration(email, 1);
            }

            // newUserData.getConfiguration() must be non-null whenever a notification object
            // exists, or this throws.
            if(app_notifications != null) app_notifications.updateConfigurationData(newUserData.getConfiguration().getApp_notifications());
            if(email_notifications != null) email_notifications.updateConfigurationData(newUserData.getConfiguration().getEmail_notifications());

            // Saves only the profile fields; the notification configurations are updated through
            // their own objects above.
            saveData();
        }
    }

    public void saveData() {
        SharedPreferences settings = ApplicationController.getApplication().getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        // Clearing first makes the file mirror the fields; putString with null removes the key,
        // which then reads back as null.
        editor.clear();
        editor.putString("email", email);
        editor.putString("nickname", nickname);
        editor.putString("first_name", first_name);
        editor.putString("last_name", last_name);
        editor.putString("avatar", avatar);
        editor.putString("twitter_account", twitter_account);
        editor.putString("facebook_token", facebook_token);
        editor.apply();
    }

}
