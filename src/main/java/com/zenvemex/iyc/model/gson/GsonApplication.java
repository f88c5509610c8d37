/*
 * Holds an application's connection settings (API key, server URL, base URI), two jurisdiction
 * ids, an active flag, a language list, and contact, logo, name and promotion strings. Field names
 * are in snake_case, so a JSON reader that maps fields by name, such as Gson with its default
 * naming, can fill them without annotations. The accessors only read and write those fields.
 */
package com.zenvemex.iyc.model.gson;

import java.util.List;

public class GsonApplication {
    private String api_key;

    private String server_url;

    private String base_uri;

    private String jurisdiction_id;

    private boolean active;

    private String default_jurisdiction_id;

    private List<GsonLanguage> languages;

    private String email;

    private String logo;

    private String name;

    private String promo_web;

    private String promo_text;

    /**
     * Leaves every field at its default, with active false and references null; because it is
     * private, only reflective code such as a JSON reader can call it.
     */
    private GsonApplication(){

    }

    /**
     * Sets only the key and URL; every other field stays null or false.
     */
    public GsonApplication(String api_key, String server_url){
        this.api_key = api_key;
        this.server_url = server_url;
    }

    /**
     * Returns the inverse of active, which starts false, so a new object reads as not active until
     * setActive(true) is called.
     */
    public boolean isNotActive() {
        return !active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getDefault_jurisdiction_id() {
        return default_jurisdiction_id;
    }

    public void setDefault_jurisdiction_id(String default_jurisdiction_id) {
        this.default_jurisdiction_id = default_jurisdiction_id;
    }

    public List<GsonLanguage> getLanguages() {
        return languages;
    }

    public void setLanguages(List<GsonLanguage> languages) {
        this.languages = languages;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPromo_web() {
        return promo_web;
    }

    public void setPromo_web(String promo_web) {
        this.promo_web = promo_web;
    }

    public String getPromo_text() {
        return promo_text;
    }

    public void setPromo_text(String promo_text) {
        this.promo_text = promo_text;
    }

    public String getServer_url() {
        return server_url;
    }

    public void setServer_url(String server_url) {
        this.server_url = server_url;
    }

    /**
     * No constructor or setter in this class assigns base_uri, so it is null unless filled
     * reflectively, for example from JSON.
     */
    public String getBase_uri() {
        return base_uri;
    }

    public String getJurisdiction_id() {
        return jurisdiction_id;
    }

    public void setJurisdiction_id(String jurisdiction_id) {
        this.jurisdiction_id = jurisdiction_id;
    }

    public String getApi_key() {
        return api_key;
    }

    public void setApi_key(String api_key) {
        this.api_key = api_key;
    }
}
