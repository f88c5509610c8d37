/*
 * Carries one request as Gson parses it from server JSON, with fields named after their keys and
 * read through getters; nothing here changes them after parsing. The initializers supply defaults
 * for missing keys: public is true and the media list is empty. Other numbers fall to 0, booleans
 * to false and objects to null.
 */
package com.zenvemex.iyc.model.gson;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * A request as the server sends it. following, supporting and complaining are relative to the
 * signed-in user; the counts are totals.
 */
public class GsonRequest {
    private String service_request_id;

    private String token;

    private String service_code;

    private String jurisdiction_id;

    private String description;

    private String status;

    private String status_notes;

    private String service_notice;

    private String agency_responsible;

    private String address;

    private String address_id;

    private String zipcode;

    /**
     * Missing coordinates parse as 0.
     */
    private double lat;

    private double lng;

    /**
     * The JSON key is "public", a Java keyword. A reply without it counts as public, like the
     * column default of the Request table.
     */
    @SerializedName("public")
    private boolean is_public = true;

    /**
     * Defaults to 0 when the reply omits it.
     */
    private int priority;

    private String media_url;

    /**
     * A JSON null for medias replaces the empty list with null. If RequestMedia.loadBulkData is
     * given that null, it throws inside its transaction and keeps the old pictures.
     */
    private Collection<GsonRequestMedia> medias = new ArrayList<>();

    /**
     * Null when the key is absent, as are the other two dates.
     */
    private Date requested_datetime;

    private Date updated_datetime;

    private Date expected_datetime;

    /**
     * Counts missing from the reply read as 0.
     */
    private int comments_count;

    /**
     * Absent flags read as false, so such a reply shows the user as not following, not supporting
     * and not complaining.
     */
    private boolean following;

    private int following_count;

    private boolean supporting;

    private int supporting_count;

    private boolean complaining;

    private int complaining_count;

    public String getService_request_id() {
        return service_request_id;
    }

    public String getToken() {
        return token;
    }

    public String getService_code() {
        return service_code;
    }

    public String getJurisdiction_id() {
        return jurisdiction_id;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public String getStatus_notes() {
        return status_notes;
    }

    public String getService_notice() {
        return service_notice;
    }

    public String getAgency_responsible() {
        return agency_responsible;
    }

    public String getAddress() {
        return address;
    }

    public String getAddress_id() {
        return address_id;
    }

    public String getZipcode() {
        return zipcode;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public boolean isPublic() {
        return is_public;
    }

    public int getPriority() {
        return priority;
    }

    public String getMedia_url() {
        return media_url;
    }

    /**
     * Returns the held collection itself, not a copy, so a caller that changes it changes this
     * request.
     */
    public Collection<GsonRequestMedia> getMedias() {
        return medias;
    }

    public Date getRequested_datetime() {
        return requested_datetime;
    }

    public Date getUpdated_datetime() {
        return updated_datetime;
    }

    public Date getExpected_datetime() {
        return expected_datetime;
    }

    public int getComments_count() {
        return comments_count;
    }

    public boolean isFollowing() {
        return following;
    }

    public int getFollowing_count() {
        return following_count;
    }

    public boolean isSupporting() {
        return supporting;
    }

    public int getSupporting_count() {
        return supporting_count;
    }

    public boolean isComplaining() {
        return complaining;
    }

    public int getComplaining_count() {
        return complaining_count;
    }
}
