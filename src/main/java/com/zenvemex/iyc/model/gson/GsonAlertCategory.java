package com.zenvemex.iyc.model.gson;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An alert category with its sub-categories. The hierarchy call returns one root whose children
 * are the jurisdiction's categories.
 */
public class GsonAlertCategory {
    private String category_id;

    private String name;

    private Collection<GsonAlertCategory> children = new ArrayList<>();

    public String getCategory_id() {
        return category_id;
    }

    public String getName() {
        return name;
    }

    public Collection<GsonAlertCategory> getChildren() {
        return children;
    }
}
