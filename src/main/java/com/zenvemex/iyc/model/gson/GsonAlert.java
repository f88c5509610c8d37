/*
 * Holds one alert as Gson fills it from the server's JSON, with each field named after its key and
 * read only through getters.
 */
package com.zenvemex.iyc.model.gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * An alert of the jurisdiction. alert_description is HTML; a location of 0,0 means none;
 * more_info is a URL or plain text; links are extra links shown with the alert.
 */
public class GsonAlert {
    private String alert_id;

    private String category_id;

    private String title;

    private String alert_description;

    private String image;

    private String address;

    /**
     * Missing coordinates default to 0, which lands on the 0,0 "no location" case.
     */
    private double location_lat;

    private double location_lng;

    /**
     * Left null when the reply has no such key; the same holds for published_at.
     */
    private Date date;

    private Date published_at;

    private String more_info;

    /**
     * Starts empty so that getLinks is non-null when the key is missing; a JSON null still
     * replaces it with null.
     */
    private Collection<GsonAlertLink> links = new ArrayList<>();

    public String getAlert_id() {
        return alert_id;
    }

    public String getCategory_id() {
        return category_id;
    }

    public String getTitle() {
        return title;
    }

    public String getAlert_description() {
        return alert_description;
    }

    public String getImage() {
        return image;
    }

    public String getAddress() {
        return address;
    }

    public double getLocation_lat() {
        return location_lat;
    }

    public double getLocation_lng() {
        return location_lng;
    }

    public Date getDate() {
        return date;
    }

    public Date getPublished_at() {
        return published_at;
    }

    public String getMore_info() {
        return more_info;
    }

    public Collection<GsonAlertLink> getLinks() {
        // Returns the held collection itself, so any change a caller makes shows up in this alert.
        return links;
    }

    /**
     * One link of an alert, {"url":..,"description":..}.
     */
    public static class GsonAlertLink {
        private String url;

        private String description;

        public String getUrl() {
            return url;
        }

        public String getDescription() {
            return description;
        }
    }
}
