package com.zenvemex.iyc.model.gson;

/**
 * A service of the jurisdiction. An empty or missing group puts it at the top level; metadata
 * tells whether it has fields to load.
 */
public class GsonService {
    private String service_code;

    private String service_name;

    private String description;

    private String group;

    private String keywords;

    private boolean metadata;

    private boolean social;

    private boolean public_requests;

    private String service_icon;

    public String getService_code() {
        return service_code;
    }

    public String getService_name() {
        return service_name;
    }

    public String getDescription() {
        return description;
    }

    public String getGroup() {
        return group;
    }

    public String getKeywords() {
        return keywords;
    }

    public boolean isMetadata() {
        return metadata;
    }

    public boolean isSocial() {
        return social;
    }

    public boolean isPublic_requests() {
        return public_requests;
    }

    public String getService_icon() {
        return service_icon;
    }
}
