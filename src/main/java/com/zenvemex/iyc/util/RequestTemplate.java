package com.zenvemex.iyc.util;

import com.zenvemex.iyc.model.database.entity.ServiceMetadata;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The request being written by the user: service, text, place, public flag, metadata values and
 * pictures. After sending, it also carries the token and id the server gave the request.
 */
public class RequestTemplate {
    private String service_code;
    private String request_description;
    private double location_lat;
    private double location_lng;
    private String address_string;
    private boolean is_public = true;
    private String token;
    private String service_request_id;
    private List<RequestTemplateMetadata> metadata = new ArrayList<RequestTemplateMetadata>();
    private List<RequestTemplateMedia> medias = new ArrayList<RequestTemplateMedia>();

    public String getService_code() {
        return service_code;
    }

    public void setService_code(String service_code) {
        this.service_code = service_code;
    }

    public String getRequest_description() {
        return request_description;
    }

    public void setRequest_description(String request_description) {
        this.request_description = request_description;
    }

    public double getLocation_lat() {
        return location_lat;
    }

    public void setLocation_lat(double location_lat) {
        this.location_lat = location_lat;
    }

    public double getLocation_lng() {
        return location_lng;
    }

    public void setLocation_lng(double location_lng) {
        this.location_lng = location_lng;
    }

    public String getAddress_string() {
        return address_string;
    }

    public void setAddress_string(String address_string) {
        this.address_string = address_string;
    }

    public boolean isPublic() {
        return is_public;
    }

    public void setPublic(boolean is_public) {
        this.is_public = is_public;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getService_request_id() {
        return service_request_id;
    }

    public void setService_request_id(String service_request_id) {
        this.service_request_id = service_request_id;
    }

    public List<RequestTemplateMedia> getMedias() {
        return medias;
    }

    public void setMedias(List<RequestTemplateMedia> medias) {
        this.medias = medias;
    }

    public List<RequestTemplateMetadata> getMetadata() {
        return metadata;
    }

    /**
     * Starts one empty entry for every variable field of the service, dropping the previous
     * entries. Call it with the chosen service's metadata before the form is shown.
     */
    public void setServiceMetadatas(List<ServiceMetadata> serviceMetadatas) {
        metadata = new ArrayList<RequestTemplateMetadata>();
        for (ServiceMetadata serviceMetadata : serviceMetadatas) {
            if (serviceMetadata.isVariable())
                metadata.add(new RequestTemplateMetadata(serviceMetadata.getCode(), serviceMetadata.getDatatype()));
        }
    }

    /**
     * Null when no entry has this code.
     */
    public RequestTemplateMetadata getMetadataWithCode(String code) {
        for (RequestTemplateMetadata requestTemplateMetadata : metadata) {
            if (requestTemplateMetadata.getCode().equals(code))
                return requestTemplateMetadata;
        }
        return null;
    }

    /**
     * The filled metadata as form pairs, e.g. "attribute%5Bsize%5D=l&attribute%5Bkind%5D%5B%5D=a",
     * or null when no field has a value.
     */
    public String getRequestMetadataEncoded() {
        StringBuilder result = new StringBuilder();
        try {
            for (RequestTemplateMetadata requestTemplateMetadata : metadata) {
                String key = URLEncoder.encode(requestTemplateMetadata.getEncodedKey(), "UTF-8");
                List<String> values = new ArrayList<String>();
                if (requestTemplateMetadata.isMultivalue())
                    values.addAll(requestTemplateMetadata.getValues());
                else if (requestTemplateMetadata.getValue() != null)
                    values.add(requestTemplateMetadata.getValue());

                for (String value : values) {
                    if (result.length() > 0)
                        result.append("&");
                    result.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result.length() == 0 ? null : result.toString();
    }
}
