package com.zenvemex.iyc.model.gson;

/**
 * One choice of a list metadata field: key is sent, name is shown.
 */
public class GsonServiceMetadataValue {
    private String key;

    private String name;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
