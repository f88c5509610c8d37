/*
 * Keeps the comments of each service request in a local SQLite table and turns rows back into
 * RequestComment objects. Server comments arrive as GsonRequestComment values. loadBulkData
 * replaces all stored comments of one request, saveNewComment adds a single one, and both build
 * their rows through valuesFromGsonComment. getRequestCommentsWithServiceRequestId reads one
 * request's comments oldest first. It maps each row with getRequestCommentFromCursor, which
 * depends on that query's column order.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonRequestComment;
import com.zenvemex.iyc.model.gson.GsonUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class RequestComment {
    public static final String TABLE_NAME = RequestComment.class.getSimpleName();

    public static final String COLUMN_COMMENT_CODE = "comment_code";
    public static final String COLUMN_ACCOUNT_ID = "account_id";
    public static final String COLUMN_COMMENT = "comment";
    public static final String COLUMN_CREATED_DATETIME = "created_datetime";
    public static final String COLUMN_USER_AVATAR = "user_avatar";
    public static final String COLUMN_USER_NICKNAME = "user_nickname";
    public static final String COLUMN_SERVICE_REQUEST_ID = "service_request_id";

    private int request_comment_code;
    private String comment;
    private String account_id;

    private String comment_code;

    private String user_avatar;
    private Date created_datetime;
    private String user_nickname;
    private String service_request_id;

    /**
     * comment_code is the primary key, so each code can be stored only once across all requests.
     * The foreign key links each row to a Request row. SQLite applies ON DELETE CASCADE only when
     * foreign key enforcement is on for the connection.
     */
    public static String getCreateTable(){
        String table_create = "CREATE TABLE ";
        table_create += TABLE_NAME + "(";
        table_create += COLUMN_COMMENT_CODE + " TEXT NOT NULL PRIMARY KEY, ";
        table_create += COLUMN_ACCOUNT_ID + " TEXT, ";
        table_create += COLUMN_COMMENT + " TEXT, ";
        table_create += COLUMN_CREATED_DATETIME + " REAL, ";
        table_create += COLUMN_USER_AVATAR + " TEXT, ";
        table_create += COLUMN_USER_NICKNAME + " TEXT, ";
        table_create += COLUMN_SERVICE_REQUEST_ID + " TEXT NOT NULL, ";
        table_create += "FOREIGN KEY(" + COLUMN_SERVICE_REQUEST_ID + ") REFERENCES ";
        // The referenced column uses this table's own constant, so Request's column must also be
        // named service_request_id.
        table_create += Request.TABLE_NAME + "(" + COLUMN_SERVICE_REQUEST_ID;
        table_create += ") ON DELETE CASCADE";
        table_create += ");";
        return table_create;
    }

    public static String getDropTable(){
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public int getRequest_comment_code() {
        return request_comment_code;
    }

    public void setRequest_comment_code(int request_comment_code) {
        this.request_comment_code = request_comment_code;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getAccount_id() {
        return account_id;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    public String getComment_code() {
        return comment_code;
    }

    public void setComment_code(String comment_code) {
        this.comment_code = comment_code;
    }

    public String getUser_avatar() {
        return user_avatar;
    }

    public void setUser_avatar(String user_avatar) {
        this.user_avatar = user_avatar;
    }

    public Date getCreated_datetime() {
        return created_datetime;
    }

    public void setCreated_datetime(Date created_datetime) {
        this.created_datetime = created_datetime;
    }

    public String getUser_nickname() {
        return user_nickname;
    }

    public void setUser_nickname(String user_nickname) {
        this.user_nickname = user_nickname;
    }

    public String getService_request_id() {
        return service_request_id;
    }

    public void setService_request_id(String service_request_id) {
        this.service_request_id = service_request_id;
    }

    public static List<RequestComment> getRequestCommentsWithServiceRequestId(String service_request_id){
        List<RequestComment> requestCommentList = new ArrayList<>();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        // getRequestCommentFromCursor reads by index in exactly this column order. Sorting on
        // created_datetime, stored in milliseconds, returns the oldest first, for example 1000
        // before 2000.
        Cursor requestCommentsCursor = db.query(TABLE_NAME, new String[]{COLUMN_COMMENT_CODE, COLUMN_ACCOUNT_ID
                ,COLUMN_COMMENT, COLUMN_CREATED_DATETIME, COLUMN_USER_AVATAR, COLUMN_USER_NICKNAME,
                COLUMN_SERVICE_REQUEST_ID},  COLUMN_SERVICE_REQUEST_ID + " = ?",
                new String[]{service_request_id}, null, null, RequestComment.COLUMN_CREATED_DATETIME);
        RequestComment requestComment;
        // A request with no comments gives an empty list.
        if(requestCommentsCursor.moveToFirst()){
            do{
                requestComment = getRequestCommentFromCursor(requestCommentsCursor);
                requestCommentList.add(requestComment);
            }while(requestCommentsCursor.moveToNext());
        }
        requestCommentsCursor.close();
        return requestCommentList;
    }

    public static void loadBulkData(Collection<GsonRequestComment> comments, Request request){
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        // The delete and the inserts share one transaction. If any step throws, the old comments
        // remain and none of the new ones are kept.
        try{
            // delete all the comments where service request id is the same
            db.delete(TABLE_NAME, COLUMN_SERVICE_REQUEST_ID + " = ?", new String[]{request.getService_request_id()});

            for(GsonRequestComment comment : comments) {
                ContentValues values = valuesFromGsonComment(comment, request);
                // On a duplicate comment_code, SQLiteDatabase.insert returns -1 instead of
                // throwing, and that row is skipped. This covers a code repeated in the list or
                // already stored under another request; neither is reported.
                db.insert(TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            db.endTransaction();
        }
    }

    public static void saveNewComment(GsonRequestComment comment, Request request) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try{
            // Adds one comment without removing any others. If the comment_code already exists,
            // the insert fails quietly and the stored comment stays as it was.
            ContentValues values = valuesFromGsonComment(comment, request);
            db.insert(TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            db.endTransaction();
        }
    }

    private static ContentValues valuesFromGsonComment(GsonRequestComment comment, Request request){
        ContentValues values = new ContentValues();
        values.put(COLUMN_COMMENT_CODE, comment.getComment_code());
        values.put(COLUMN_COMMENT, comment.getDescription());
        // The created datetime must not be null and is stored as milliseconds since the epoch. The
        // request id comes from the Request argument, not from the comment.
        values.put(COLUMN_CREATED_DATETIME, comment.getCreated_datetime().getTime());
        values.put(COLUMN_SERVICE_REQUEST_ID, request.getService_request_id());
        GsonUser user;
        // The regular user is used when present, and the security user only when there is no
        // regular user.
        if(comment.getUser() != null){
            user = comment.getUser();
        }else{
            user = comment.getSecurity_user();
        }
        // When neither user is present, the avatar and nickname are left out and those columns
        // stay NULL.
        if(user != null){
            values.put(COLUMN_USER_AVATAR, user.getAvatar());
            values.put(COLUMN_USER_NICKNAME, user.getNickname());
        }
        return values;
    }

    public static RequestComment getRequestCommentFromCursor(Cursor requestCommentCursor){
        RequestComment requestComment = new RequestComment();
        // Indexes 0 to 6 follow the projection in getRequestCommentsWithServiceRequestId, and any
        // cursor passed here must use that same order.
        requestComment.comment_code = requestCommentCursor.getString(0);
        requestComment.account_id = requestCommentCursor.getString(1);
        requestComment.comment = requestCommentCursor.getString(2);
        requestComment.created_datetime = new Date(requestCommentCursor.getLong(3));
        requestComment.user_avatar = requestCommentCursor.getString(4);
        requestComment.user_nickname = requestCommentCursor.getString(5);
        requestComment.service_request_id = requestCommentCursor.getString(6);
        return requestComment;
    }
}
