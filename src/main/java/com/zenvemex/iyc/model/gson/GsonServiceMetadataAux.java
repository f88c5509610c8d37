package com.zenvemex.iyc.model.gson;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The definition of one service: its code and the fields (attributes) a request of it takes.
 */
public class GsonServiceMetadataAux {
    public String service_code;

    public Collection<GsonServiceMetadata> attributes = new ArrayList<>();

    /**
     * One field of the service. variable false means a fixed text that is only shown.
     */
    public static class GsonServiceMetadata {
        private String code;

        private boolean variable;

        private boolean required;

        private String datatype;

        private int order;

        private String description;

        private Collection<GsonServiceMetadataValue> values = new ArrayList<>();

        public String getCode() {
            return code;
        }

        public boolean isVariable() {
            return variable;
        }

        public boolean isRequired() {
            return required;
        }

        public String getDatatype() {
            return datatype;
        }

        public int getOrder() {
            return order;
        }

        public String getDescription() {
            return description;
        }

        public Collection<GsonServiceMetadataValue> getValues() {
            return values;
        }
    }
}
