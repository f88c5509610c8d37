/*
 * Describes one jurisdiction: id, key and name, server URL, branding images and colours, a centre
 * point, perimeter and bounding coordinates, alert areas, custom buttons, two timestamps and the
 * feature modules it offers. The no-arg constructor gives empty collections and a modules object
 * with every flag on, so a reader that calls it and then skips absent JSON keys keeps those
 * defaults. The news, requests and alert_group accessors go through the nested
 * GsonJurisdictionModules, while all other accessors read and write this object's own fields.
 */
package com.zenvemex.iyc.model.gson;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class GsonJurisdiction{

    private boolean active;

    private Collection<GsonAlertCategory> areas;

    private String color_button;

    private String color_font;

    private String color_icons;

    private Collection<GsonCustomButton> buttons;

    private Collection<GsonCoordinate> geo_bound;

    private Collection<GsonCoordinate> geo_perimeter;

    private String icon;

    private String key_name;

    /**
     * lat and lng are boxed Doubles, so they are null when no value was given rather than 0.0.
     */
    private Double lat;

    /**
     * Maps lng to the JSON key "long", since long is a Java keyword and cannot be a field name.
     */
    @SerializedName("long")
    private Double lng;

    private String loading_image;

    private String login_image;

    private String main_logo;

    private String name;

    private Date reloaded_at;

    private String server_url;

    private Date updated_datetime;

    private boolean news;

    private boolean requests;

    private GsonJurisdictionModules modules;

    private String jurisdiction_id;

    /**
     * Starts the collections empty rather than null, so callers can iterate them on a fresh
     * object.
     */
    public GsonJurisdiction() {
        this.geo_perimeter = new ArrayList<>();
        this.geo_bound = new ArrayList<>();
        this.buttons = new ArrayList<>();
        this.areas = new ArrayList<>();

        this.news = true;
        this.requests = true;
        // isNews, isRequests and isAlert_group read this object, which starts with all three flags
        // true; those accessors rely on it staying non-null.
        this.modules = new GsonJurisdictionModules();
    }

    /**
     * Runs the no-arg constructor first so the defaults apply, then sets the id.
     */
    public GsonJurisdiction(String jurisdiction_id) {
        this();
        this.jurisdiction_id = jurisdiction_id;
    }

    /**
     * Delegates to modules; setRequests writes there too, so after setRequests(false) this returns
     * false.
     */
    public boolean isRequests() {
        return modules.isRequests();
    }

    public void setRequests(boolean requests) {
        modules.setRequests(requests);
    }

    public boolean isNews() {
        return modules.isNews();
    }

    public void setNews(boolean news) {
        modules.setNews(news);
    }

    public boolean isAlert_group() {
        return modules.isAlert_group();
    }

    public void setAlert_group(boolean alert_group) {
        modules.setAlert_group(alert_group);
    }

    public String getKey_name() {
        return key_name;
    }

    public void setKey_name(String key_name) {
        this.key_name = key_name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJurisdiction_id() {
        return jurisdiction_id;
    }

    public void setJurisdiction_id(String jurisdiction_id) {
        this.jurisdiction_id = jurisdiction_id;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getServer_url() {
        return server_url;
    }

    public void setServer_url(String server_url) {
        this.server_url = server_url;
    }

    public String getMain_logo() {
        return main_logo;
    }

    public void setMain_logo(String main_logo) {
        this.main_logo = main_logo;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLogin_image() {
        return login_image;
    }

    public void setLogin_image(String login_image) {
        this.login_image = login_image;
    }

    public String getLoading_image() {
        return loading_image;
    }

    public void setLoading_image(String loading_image) {
        this.loading_image = loading_image;
    }

    public String getColor_button() {
        return color_button;
    }

    public void setColor_button(String color_button) {
        this.color_button = color_button;
    }

    public String getColor_font() {
        return color_font;
    }

    public void setColor_font(String color_font) {
        this.color_font = color_font;
    }

    public String getColor_icons() {
        return color_icons;
    }

    public void setColor_icons(String color_icons) {
        this.color_icons = color_icons;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public Date getReloaded_at() {
        return reloaded_at;
    }

    public void setReloaded_at(Date reloaded_at) {
        this.reloaded_at = reloaded_at;
    }

    /**
     * Returns the stored collection itself, so changes a caller makes to it change this
     * jurisdiction.
     */
    public Collection<GsonCoordinate> getGeo_perimeter() {
        return geo_perimeter;
    }

    /**
     * Stores the caller's collection without copying and accepts null, which replaces the empty
     * list set by the constructor.
     */
    public void setGeo_perimeter(Collection<GsonCoordinate> geo_perimeter) {
        this.geo_perimeter = geo_perimeter;
    }

    public Collection<GsonCoordinate> getGeo_bound() {
        return geo_bound;
    }

    public void setGeo_bound(Collection<GsonCoordinate> geo_bound) {
        this.geo_bound = geo_bound;
    }

    public Collection<GsonCustomButton> getButtons() {
        return buttons;
    }

    public void setButtons(Collection<GsonCustomButton> buttons) {
        this.buttons = buttons;
    }

    public Date getUpdated_datetime() {
        return updated_datetime;
    }

    public void setUpdated_datetime(Date updated_datetime) {
        this.updated_datetime = updated_datetime;
    }

    public Collection<GsonAlertCategory> getAreas() {
        return areas;
    }

    public void setAreas(Collection<GsonAlertCategory> areas) {
        this.areas = areas;
    }

    /**
     * Returns Object's default text, the class name and hash code, not any field values.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
