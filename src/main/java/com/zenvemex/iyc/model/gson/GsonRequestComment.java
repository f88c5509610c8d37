/*
 * Carries one comment on a request: its code, the request it belongs to, the author's account id,
 * two attached users, the text and the creation time, with plain accessors for each.
 */
package com.zenvemex.iyc.model.gson;

import java.util.Date;

@SuppressWarnings("unused")
public class GsonRequestComment{

    private String comment_code;

    private GsonRequest request;

    /**
     * security_user and user are public as well as having accessors, so code may assign them
     * directly without going through the setters.
     */
    public GsonUser security_user;

    public GsonUser user;

    private String account_id;

    private Date created_datetime;

    private String description;

    /**
     * Fills only request, account, text and time; comment_code and both users stay null until set.
     */
    public GsonRequestComment(GsonRequest request, String account_id, String description, Date created_datetime) {
        this.request = request;
        this.account_id = account_id;
        this.description = description;
        this.created_datetime = created_datetime;
    }

    /**
     * Leaves every field null, for code that fills the fields afterwards, such as a JSON reader.
     */
    public GsonRequestComment() {

    }

    public GsonUser getSecurity_user() {
        return security_user;
    }

    public void setSecurity_user(GsonUser security_user) {
        this.security_user = security_user;
    }

    public GsonUser getUser() {
        return user;
    }

    public void setUser(GsonUser user) {
        this.user = user;
    }

    public GsonRequest getRequest() {
        return request;
    }

    public void setRequest(GsonRequest request) {
        this.request = request;
    }

    public String getAccount_id() {
        return account_id;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreated_datetime() {
        return created_datetime;
    }

    public void setCreated_datetime(Date created_datetime) {
        this.created_datetime = created_datetime;
    }

    public String getComment_code() {
        return comment_code;
    }

    public void setComment_code(String comment_code) {
        this.comment_code = comment_code;
    }
}
