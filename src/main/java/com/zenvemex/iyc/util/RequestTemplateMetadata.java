package com.zenvemex.iyc.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The value the user gave for one variable metadata field of a new request. A "multivaluelist"
 * field holds a list of selected keys; every other datatype holds a single value.
 */
public class RequestTemplateMetadata {
    public static final String DATATYPE_MULTIVALUELIST = "multivaluelist";

    private String code;
    private boolean multivalue;
    private String value;
    private List<String> values;

    public RequestTemplateMetadata(String code, String datatype) {
        this.code = code;
        this.multivalue = DATATYPE_MULTIVALUELIST.equals(datatype);
        this.values = new ArrayList<String>();
    }

    public String getCode() {
        return code;
    }

    public boolean isMultivalue() {
        return multivalue;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<String> getValues() {
        return values;
    }

    /**
     * Selects the key when it is not selected yet, otherwise removes it.
     */
    public void toggleValue(String key) {
        if (values.contains(key))
            values.remove(key);
        else
            values.add(key);
    }

    /**
     * The form key of this field: "attribute[code]", or "attribute[code][]" for a multivalue field,
     * which is sent once per selected key.
     */
    public String getEncodedKey() {
        return "attribute[" + code + "]" + (multivalue ? "[]" : "");
    }
}
