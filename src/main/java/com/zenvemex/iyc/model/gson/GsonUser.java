/*
 * Represents a user's profile (account id, login state, email, names, social handles, avatar,
 * nickname and a configuration object) and persists part of it on the device. compareTo reports
 * whether another user's identity fields match this one, and update merges non-null values from
 * another user into this one. save and delete write or wipe the SharedPreferences file named by
 * PREFS_USER. save stores only the account, login state, email, names, social handles and avatar;
 * nickname and configuration are not written.
 */
package com.zenvemex.iyc.model.gson;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class GsonUser implements Comparable<GsonUser> {

    /**
     * Name of the preferences file that save and delete both open in private mode.
     */
    public static final String PREFS_USER = "USER_PREFS_RAD";

    @SerializedName("configuration")
    private GsonUserConfiguration configuration = new GsonUserConfiguration();

    private String account_id;

    private boolean logged;

    private String email;

    private String facebook_token;

    private String first_name;

    private String last_name;

    private String twitter_account;

    private String avatar;

    private String nickname;

    public GsonUser(){
    }

    public GsonUser(String email, String first_name, String last_name) {
        this.email = email;
        this.first_name = first_name;
        this.last_name = last_name;
    }

    public GsonUser(String account_id, boolean logged, String email, String facebook_token, String first_name, String last_name, String twitter_account, String avatar) {
        this.account_id = account_id;
        this.logged = logged;
        this.email = email;
        this.facebook_token = facebook_token;
        this.first_name = first_name;
        this.last_name = last_name;
        this.twitter_account = twitter_account;
        this.avatar = avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public GsonUserConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(GsonUserConfiguration configuration) {
        this.configuration = configuration;
    }

    public boolean isLogged() {
        return logged;
    }

    public void setLogged(boolean logged) {
        this.logged = logged;
    }

    /**
     * Maps a null email to "", so a user with no email and one with an empty email look the same
     * through this getter.
     */
    public String getEmail() {
        return email == null ? "" : email;
    }

    /**
     * Package-private, unlike the other setters, so only classes in this package can change the
     * email after construction.
     */
    void setEmail(String email) {
        this.email = email;
    }

    public String getFacebook_token() {
        return facebook_token;
    }

    public void setFacebook_token(String facebook_token) {
        this.facebook_token = facebook_token;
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

    public String getTwitter_account() {
        return twitter_account;
    }

    public void setTwitter_account(String twitter_account) {
        this.twitter_account = twitter_account;
    }

    public String getAccount_id() {
        return account_id;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    /**
     * Returns 0 when every compared field matches and 1 otherwise, never a negative value. Each
     * check runs only when another has an account_id, so a user without one always yields 0. When
     * the checks run, this user's compared fields must be non-null.
     */
    @Override
    public int compareTo(GsonUser another) {
        boolean equals = true;

        if (another.getAccount_id() != null){
            if(!this.account_id.equals(another.getAccount_id())){
                equals = false;
            }
        }
        if (another.getAccount_id() != null){
            // The other side goes through getEmail, so a null email there reads as ""; for example
            // this.email "a@b" against another's null compares "a@b" with "" and gives 1.
            if(!this.email.equals(another.getEmail())){
                equals = false;
            }
        }
        if (another.getAccount_id() != null){
            if(!this.facebook_token.equals(another.getFacebook_token())){
                equals = false;
            }
        }
        if (another.getAccount_id() != null){
            if(!this.first_name.equals(another.getFirst_name())){
                equals = false;
            }
        }
        if (another.getAccount_id() != null){
            if(!this.last_name.equals(another.getLast_name())){
                equals = false;
            }
        }
        if (another.getAccount_id() != null){
            if(!this.twitter_account.equals(another.getTwitter_account())){
                equals = false;
            }
        }
        // Only 0 or 1 comes back, so callers can use the result as a match test but not to put
        // users in order.
        return equals ? 0 : 1;
    }

    /**
     * Copies each non-null field of another into this user and leaves nulls unchanged. This
     * user's current values may be null. The email is read from the field, because getEmail gives
     * "" for a missing one.
     */
    public void update(GsonUser another) {
        // The inner equals test only skips setting an identical value; the end state is the same
        // as assigning whenever another's value is non-null. For instance, this.first_name "Ann"
        // with another's "Bo" yields "Bo", while another's null keeps "Ann".
        if (another.getAccount_id() != null){
            if(!another.getAccount_id().equals(this.account_id)){
                this.setAccount_id(another.getAccount_id());
            }
        }
        if (another.email != null){
            if(!another.email.equals(this.email)){
                this.setEmail(another.email);
            }
        }
        if (another.getFacebook_token() != null){
            if(!another.getFacebook_token().equals(this.facebook_token)){
                this.setFacebook_token(another.getFacebook_token());
            }
        }
        if (another.getFirst_name() != null){
            if(!another.getFirst_name().equals(this.first_name)){
                this.setFirst_name(another.getFirst_name());
            }
        }
        if (another.getLast_name() != null){
            if(!another.getLast_name().equals(this.last_name)){
                this.setLast_name(another.getLast_name());
            }
        }
        if (another.getTwitter_account() != null){
            if(!another.getTwitter_account().equals(this.twitter_account)){
                this.setTwitter_account(another.getTwitter_account());
            }
        }
        // Avatar is the last merged field; logged, nickname and configuration are never copied
        // from another.
        if (another.getAvatar() != null){
            if(!another.getAvatar().equals(this.avatar)){
                this.setAvatar(another.getAvatar());
            }
        }
    }

    public void save(Context context){
        // MODE_PRIVATE makes the file readable only by this app.
        final SharedPreferences settings = context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // clear() empties the file first, so keys not written below do not survive from an earlier
        // save, and a null passed to putString removes that key rather than storing a value.
        // commit() writes synchronously on the calling thread.
        editor.clear().putString("account_id", account_id)
                .putBoolean("logged", logged)
                .putString("email", email)
                .putString("facebook_token", facebook_token)
                .putString("first_name", first_name)
                .putString("last_name", last_name)
                .putString("twitter_account", twitter_account)
                .putString("avatar", avatar)
                .commit();
    }

    /**
     * Empties the whole preferences file but leaves this object's fields as they are, so the
     * in-memory user is unchanged.
     */
    public void delete(Context context){
        final SharedPreferences settings = context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear().commit();
    }
}
