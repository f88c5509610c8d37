/*
 * Loads application settings from a bundled raw JSON resource and talks to a remote service to
 * fetch the application record, jurisdictions and user profile, register for push messages, log in
 * with a password or a Google token, refresh tokens, log out, update the profile and reset a
 * password. Each network method builds its URL from Open010Service and a form map, then passes
 * them to ServiceUtils.performConnection. The callback checks the HTTP status, parses the body
 * with Gson into a model or the first server error, and reports through the caller's handler. The
 * calls share state through ApplicationController's default data, whose api key most requests
 * send, through tokens kept by ApplicationUser, and through the registration id in StorageGCM.
 * registerForGCM must have stored that id before a login for the login to include it.
 */
package com.zenvemex.iyc.service;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.NotificationConfiguration;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.gson.GsonApplication;
import com.zenvemex.iyc.model.gson.GsonAuthenticationObject;
import com.zenvemex.iyc.model.gson.GsonJurisdiction;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.model.gson.GsonUser;
import com.zenvemex.iyc.service.notification.StorageGCM;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConfigurationService {
    

    /**
     * Reads the raw resource app into one string and parses it into a GsonApplication. Any read or
     * parse failure is printed and null is returned, so callers must handle a null result.
     */
    public static GsonApplication loadServerPreferencesFromJson(Context c) {
        GsonApplication serverPref = null;

        try {
            // The pattern expects an ISO-style local time followed by a numeric zone offset
            // (SimpleDateFormat's Z). Every callback below rebuilds a Gson with the same pattern.
            final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
            // file_get_contents joins lines without separators, which JSON parsing tolerates
            // between tokens.
            String json = file_get_contents(c, R.raw.app);
            serverPref = gson.fromJson(json, GsonApplication.class);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return serverPref;
    }

    /**
     * Fetches the application record with GET and copies its default jurisdiction id, logo and
     * name onto the shared default data, marking it active. The handler gets (true, null) only on
     * that path; every other outcome reports false with either a parsed server error or null.
     */
    static public void loadApplication(final ServiceUtils.CompletionHandlerWithError completionHandler) {
        String url = Open010Service.getApplicationURL();
        ServiceUtils.performConnection(url, null, "GET", new ServiceUtils.ConnectionCompletionHandler() {
            @Override
            public void call(Object data, HttpURLConnection response, Exception error) {
                try{
                    // If data is null, result.isEmpty() throws on a 2xx status, and the outer
                    // catch reports (false, null).
                    final String result = (String)data;
                    Object parsed = null;
                    final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
                    GsonOpen010Error error_aux = null;

                    // Only a 2xx with a non-empty body is parsed as the application. An empty 2xx
                    // body leaves parsed null, which is reported as false with no error. parsed
                    // holds either the application or the first server error, and the instanceof
                    // check below tells them apart.
                    if(response.getResponseCode() >= 200 && response.getResponseCode() < 300 && !result.isEmpty()) {
                        Type type = new TypeToken<GsonApplication>(){}.getType();
                        parsed = gson.fromJson(result, type);
                    }else if (response.getResponseCode() >= 400 && response.getResponseCode() <= 500) {
                        Type type = new TypeToken<ArrayList<GsonOpen010Error>>(){}.getType();
                        ArrayList<GsonOpen010Error> lst_errores = gson.fromJson(result, type);
                        if(lst_errores.size() > 0){
                            parsed = lst_errores.get(0);
                            error_aux = lst_errores.get(0);
                        }
                    }else if (response.getResponseCode() >= 501) {
                        Type type = new TypeToken<GsonOpen010Error>(){}.getType();
                        error_aux = gson.fromJson(result,type);
                        error_aux.code = Integer.parseInt(error_aux.error);
                        completionHandler.call(false, error_aux);
                        return;
                    }

                    // The server values are written onto the default data only after the active
                    // check passes, and setDefaultData runs only if every setter completes.
                    GsonApplication app_data= ApplicationController.getDefaultData();
                    if(parsed != null && parsed instanceof GsonApplication){
                        GsonApplication app = (GsonApplication) parsed;
                        try{
                            // An inactive application is reported as failure. error_aux is always
                            // null here, because reaching this branch means the 2xx branch
                            // produced the application.
                            if(app.isNotActive()){
                                completionHandler.call(false, error_aux);
                                return;
                            }
                            app_data.setJurisdiction_id(app.getDefault_jurisdiction_id());
                            app_data.setLogo(app.getLogo());
                            app_data.setName(app.getName());
                            app_data.setActive(true);
                        }catch (NullPointerException ex){
                            completionHandler.call(false, error_aux);
                            return;
                        }
                        ApplicationController.setDefaultData(app_data);
                        completionHandler.call(true, null);
                    }else{
                        completionHandler.call(false, error_aux);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    completionHandler.call(false, null);
                }

            }
        });
    }

    /**
     * Fetches the jurisdiction list with GET. Only an exact 200 with a non-empty body is parsed,
     * and the list is handed to Jurisdiction.loadBulkData before the handler runs. Statuses from
     * 501 up yield a parsed error. Every other status gives (false, null).
     */
    static public void loadJurisdictions(final ServiceUtils.CompletionHandlerWithError completionHandler) {
        String url = Open010Service.getJurisdictionURL();
        ServiceUtils.performConnection(url, null, false, "GET", new ServiceUtils.ConnectionCompletionHandler() {
            @Override
            public void call(Object data, HttpURLConnection response, Exception error) {
                try{
                    final String result = (String)data;
                    ArrayList<GsonJurisdiction> jurisdictions = null;
                    GsonOpen010Error error_aux = null;
                    final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();

                    if(response.getResponseCode() == HttpURLConnection.HTTP_OK && !result.isEmpty()) {
                        Type listType = new TypeToken<ArrayList<GsonJurisdiction>>(){}.getType();
                        jurisdictions = gson.fromJson(result, listType);
                        // If loadBulkData throws, the catch reports (false, null) even though the
                        // list parsed.
                        Jurisdiction.loadBulkData(jurisdictions);
                    }else if (response.getResponseCode() >= 501) {
                        Type type = new TypeToken<GsonOpen010Error>(){}.getType();
                        error_aux = gson.fromJson(result,type);
                        error_aux.code = Integer.parseInt(error_aux.error);
                    }

                    // Success depends only on the list being non-null. A 200 body of [] still
                    // counts as success, while a body of null parses to null and reports false.
                    completionHandler.call(jurisdictions != null, error_aux);
                }catch(Exception e){
                    e.printStackTrace();
                    completionHandler.call(false, null);
                }

            }
        });
    }

    /**
     * An already stored registration id is copied straight into the application's
     * reg_notification. Otherwise registration runs on a background thread, the new id is stored,
     * and on the main thread the code either shows a toast or sets reg_notification.
     */
    public static void registerForGCM(final Context ctx){
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);
        final String regid = StorageGCM.getRegistrationId(ctx);
        if (regid == null || regid.length() == 0) {
            // register blocks on the network, so it runs in doInBackground. onPostExecute runs on
            // the main thread, which Toast requires.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String msg;
                    try {
                        msg = gcm.register("YOUR_GCM_SENDER_ID");
                        // Storing the id here means later calls find it through getRegistrationId,
                        // so they skip registration and include it in login requests.
                        StorageGCM.storeRegistrationId(ctx, msg);
                    } catch (IOException ex) {
                        //google service not available
                        msg = null;
                    }
                    return msg;
                }

                @Override
                protected void onPostExecute(String msg) {
                    // A null message means register threw IOException. Other exceptions are not
                    // caught in doInBackground.
                    if(msg == null){
                        Toast.makeText(ctx, ctx.getString(R.string.error_notification_service_not_available), Toast.LENGTH_SHORT).show();
                    }else {
                        ApplicationController.getApplication().reg_notification = msg;
                    }
                }
            }.execute(null, null, null);

        }else{
            ApplicationController.getApplication().reg_notification = regid;
        }
    }

    
    /**
     * Posts credentials to the login URL, with the username lowercased. create_account adds
     * register=true so the same request creates the account. The callback receives a
     * GsonAuthenticationObject on 2xx, the first GsonOpen010Error on 4xx, and a new empty
     * GsonOpen010Error for other statuses or any exception. This method does not call
     * ApplicationUser.updateLoginData itself.
     */
    static public void loginUser(String username, String password, boolean create_account,final ServiceUtils.ConnectionCompletionHandler completionHandler) {
        String url = Open010Service.getLoginURL();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("username", username.toLowerCase());
        params.put("password", password);
        params.put("app_key", ApplicationController.getDefaultData().getApi_key());

        if (create_account) {
            params.put("register", "true");
        }

        // The notification code and device type are sent only when a registration id is already
        // stored. An empty string passes this null check and is sent.
        String notification_code = StorageGCM.getRegistrationId(ApplicationController.getApplication().getBaseContext());

        if(notification_code != null) {
            params.put("notification_account_code",notification_code);
            params.put("device_type", Open010Service.DEVICE_TYPE);
        }

        params.put("client_id", Open010Service.CLIENT_ID);
        ServiceUtils.performConnection(url, params,"POST", new ServiceUtils.ConnectionCompletionHandler() {
            @Override
            public void call(Object data, HttpURLConnection response, Exception error) {
                try{
                    final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
                    // Any 2xx body is parsed. An empty body makes Gson return null, so the
                    // callback then receives null.
                    if (response.getResponseCode() >= 200 && response.getResponseCode() < 300) {
                        String result = (String) data;
                        Type type = new TypeToken<GsonAuthenticationObject>() {
                        }.getType();
                        GsonAuthenticationObject authenticate = gson.fromJson(result, type);
                        completionHandler.call(authenticate, response, null);
                    } else if (response.getResponseCode() >= 400 && response.getResponseCode() < 500) {
                        String result = (String) data;
                        Object errores = null;
                        // A 4xx body may be an error array or a single error object. If parsing it
                        // as an array throws, it is parsed again as one object. An empty array
                        // leaves errores null.
                        try{
                            Type type = new TypeToken<ArrayList<GsonOpen010Error>>(){}.getType();
                            ArrayList<GsonOpen010Error> json_errores = gson.fromJson(result, type);
                            if (json_errores.size() > 0)
                                errores = json_errores.get(0);
                        }catch(Exception e){
                            errores = gson.fromJson(result,GsonOpen010Error.class);
                        }
                        completionHandler.call(errores, response, null);
                    }else{
                        // Statuses outside 2xx and 4xx yield an empty error object rather than
                        // null, so callers can tell them apart from a parsed authentication.
                        completionHandler.call(new GsonOpen010Error(), response, null);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    completionHandler.call(new GsonOpen010Error(), response, null);
                }

            }
        });//fin llamada
    }

    /**
     * Logs in with a Google token, sending the lowercased email as username. first_name, last_name
     * and avatar are sent only when non-null. On a 2xx with a non-empty body, the tokens are
     * stored with updateLoginData before the callback runs. A 4xx passes the first server error.
     * Other statuses pass null, and an exception is passed as the third argument.
     */
    static public void loginGoogleUser(Activity activity, String first_name, String last_name, String email, String user_id, String google_token, String photoURL, final ServiceUtils.ConnectionCompletionHandler completionHandler) {
        String url = Open010Service.getLoginGoogleURL();

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("google_token", google_token);
        params.put("user_id", user_id);
        params.put("username", email.toLowerCase());
        params.put("app_key", ApplicationController.getDefaultData().getApi_key());

        if (first_name != null) {
            params.put("first_name", first_name);
        }

        if (last_name != null) {
            params.put("last_name", last_name);
        }

        if (photoURL != null) {
            params.put("avatar", photoURL);
        }

        String reg_id = StorageGCM.getRegistrationId(ApplicationController.getApplication().getBaseContext());
        // Only a registration id that is non-empty after trimming is sent, unlike loginUser.
        if (reg_id != null && reg_id.trim() != null && !reg_id.trim().isEmpty()) {
            params.put("notification_account_code", reg_id);
            params.put("device_type", Open010Service.DEVICE_TYPE);
        }


        params.put("client_id", Open010Service.CLIENT_ID);
        ServiceUtils.performConnection(url, params,false, "POST", new ServiceUtils.ConnectionCompletionHandler() {
            @Override
            public void call(Object data, HttpURLConnection response, Exception error) {
                try {
                    final String result = (String) data;
                    Object parsed = null;
                    final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();

                    if (response.getResponseCode() >= 200 && response.getResponseCode() < 300 && !result.isEmpty()) {
                        Type type = new TypeToken<GsonAuthenticationObject>() {
                        }.getType();
                        parsed = gson.fromJson(result, type);
                        // Storing the tokens before the callback means they are available when it
                        // fires. If updateLoginData throws, the catch passes (null, response, e).
                        ApplicationUser.updateLoginData((GsonAuthenticationObject)parsed);

                    } else if (response.getResponseCode() >= 400 && response.getResponseCode() < 500) {
                        Type listType = new TypeToken<ArrayList<GsonOpen010Error>>() {
                        }.getType();
                        List<GsonOpen010Error> lst_errores = gson.fromJson(result, listType);
                        if (lst_errores.size() > 0)
                            parsed = lst_errores.get(0);
                    }
                    completionHandler.call(parsed, response, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    completionHandler.call(null, response, e);
                }
            }
        });//fin llamada
    }

    /**
     * Local user data is deleted before the request is sent, so the user is logged out on the
     * device whatever the server answers. The server's result is only logged.
     */
    public static void logoutUser() {
        ApplicationUser.deleteData();
        String url = Open010Service.getLogoutURl();
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("client_id", Open010Service.CLIENT_ID);
        params.put("app_key", ApplicationController.getDefaultData().getApi_key());
        params.put("device_type", Open010Service.DEVICE_TYPE);

        ServiceUtils.performConnection(url, params, true,"POST", new ServiceUtils.ConnectionCompletionHandler() {
            @Override
            public void call(Object data, HttpURLConnection response, Exception error) {
                try {
                    if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        Log.w(ApplicationController.TAG, "User will not receive notifications, logout service done");
                    }else
                        Log.w(ApplicationController.TAG, "error in requesting the logout service");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });//fin llamada
    }

    /**
     * Exchanges the stored refresh token for new tokens using the OAuth refresh_token grant. The
     * handler gets true only when the status is exactly 200 and the parsed response has an access
     * token, after updateLoginData has stored it. Every other case gets false.
     */
    static public void revalidateUser( final ServiceUtils.CompletionHandler completionHandler){
        String url = Open010Service.revalidateTokenURL();

        HashMap<String, String> params = new HashMap<String,String>();
        params.put("refresh_token",ApplicationUser.getRefreshToken());
        params.put("client_id",Open010Service.CLIENT_ID);
        params.put("grant_type","refresh_token");

        ServiceUtils.performConnection(url, params,"POST", new ServiceUtils.ConnectionCompletionHandler() {
            @Override
            public void call(Object data, HttpURLConnection response, Exception error) {
                try{
                    if(response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        Gson gson = new Gson();
                        GsonAuthenticationObject authentication = gson.fromJson((String)data,GsonAuthenticationObject.class);
                        if(authentication.getAccess_token() != null){
                            ApplicationUser.updateLoginData(authentication);
                            completionHandler.call(true);
                            return;
                        }
                    }
                    // Reached for any status other than 200, or for a 200 whose body has no access
                    // token.
                    completionHandler.call(false);
                }catch(Exception e){
                    e.printStackTrace();
                    completionHandler.call(false);
                }
            }
        });
    }

    /**
     * A 200 with a non-empty body updates getApplicationUser and reports true. Other 2xx and 4xx
     * through 500 report false with a null error. From 501 up, a parsed error is returned.
     */
    static public void loadUserData(final ServiceUtils.CompletionHandlerWithError completionHandler){
        String url = Open010Service.getUserURL();
        ServiceUtils.performConnection(url, null, true, "GET", new ServiceUtils.ConnectionCompletionHandler() {
            @Override
            public void call(Object data, HttpURLConnection response, Exception error) {
                try {
                    Gson gson = new Gson();
                    String result = (String) data;
                    GsonUser user_aux = null;
                    GsonOpen010Error error_aux = null;

                    if (response.getResponseCode() == HttpURLConnection.HTTP_OK && !result.isEmpty()) {
                        user_aux = gson.fromJson(result, GsonUser.class);
                        // The stored user is updated before true is reported. If updateUserData
                        // throws, the catch reports false instead.
                        ApplicationController.getApplicationUser().updateUserData(user_aux);

                        completionHandler.call(true, null);
                    }else if (response.getResponseCode() >= 501) {
                        Type type = new TypeToken<GsonOpen010Error>(){}.getType();
                        error_aux = gson.fromJson(result,type);
                        error_aux.code = Integer.parseInt(error_aux.error);
                        completionHandler.call(false, error_aux);
                    }else{
                        completionHandler.call(false, null);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    completionHandler.call(false, null);
                }
            }
        });
    }


    /**
     * Sends the profile names, an optional password change and the email and app notification
     * settings with PUT. On 2xx the callback receives the updated GsonUser and on 4xx the first
     * server error. Other statuses pass null. This method does not update the local user itself.
     */
    static public void updateUserData(ApplicationUser user, String old_password, String new_password, final ServiceUtils.ConnectionCompletionHandler completionHandler) {
        final String url = Open010Service.getUserURL();

        // The Gson is built here and captured by the callback because it is final.
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("first_name", user.getFirst_name());
        params.put("last_name", user.getLast_name());
        params.put("nickname", user.getNickname());

        // Both passwords must be non-null and non-empty, or neither field is sent.
        if (old_password != null && new_password != null && !old_password.isEmpty() && !new_password.isEmpty()) {
            params.put("old_password", old_password);
            params.put("new_password", new_password);
        }

        NotificationConfiguration emailNotificationOptions = user.getEmail_notifications();
        // Settings go out as bracketed form keys, such as
        // configuration[email_notification][comments]. A null settings object throws in the caller
        // before any request starts.
        params.put("configuration[email_notification][comments]", String.valueOf(emailNotificationOptions.getComments()));
        params.put("configuration[email_notification][alerts]", String.valueOf(emailNotificationOptions.getAlerts()));
        params.put("configuration[email_notification][follows]", String.valueOf(emailNotificationOptions.getFollows()));
        params.put("configuration[email_notification][requests]", String.valueOf(emailNotificationOptions.getRequests()));

        NotificationConfiguration appNotificationOptions = user.getApp_notifications();
        params.put("configuration[app_notification][comments]", String.valueOf(appNotificationOptions.getComments()));
        params.put("configuration[app_notification][alerts]", String.valueOf(appNotificationOptions.getAlerts()));
        params.put("configuration[app_notification][follows]", String.valueOf(appNotificationOptions.getFollows()));
        params.put("configuration[app_notification][requests]", String.valueOf(appNotificationOptions.getRequests()));

        ServiceUtils.performConnection(url, params,true, "PUT", new ServiceUtils.ConnectionCompletionHandler() {
            @Override
            public void call(Object data, HttpURLConnection response, Exception error) {
               try{
                   final String result = (String) data;

                   Object parsed = null;

                   if(response.getResponseCode() >= 200 && response.getResponseCode() < 300){
                       Type type = new TypeToken<GsonUser>(){}.getType();
                       parsed = gson.fromJson(result, type);

                   }else if(response.getResponseCode() >= 400 && response.getResponseCode() < 500){
                       Type listType = new TypeToken<ArrayList<GsonOpen010Error>>(){}.getType();
                       List<GsonOpen010Error> lst_errores = gson.fromJson(result, listType);
                       if(lst_errores.size() > 0)
                           parsed = lst_errores.get(0);
                   }
                   completionHandler.call(parsed, response, null);
               }catch(Exception e){
                   e.printStackTrace();
                   completionHandler.call(null, response, e);
               }
            }
        });//fin llamada
    }//fin UpdateUser

    /**
     * Requests a password reset for the lowercased username in the current jurisdiction, whose id
     * is used both in the URL and as a parameter. A null current jurisdiction throws in the caller
     * before any request.
     */
    static public void resetPassword(final String username,final ServiceUtils.CompletionHandlerWithError completionHandler){
        Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        String url = Open010Service.getResetPasswordURL(jurisdiction.getJurisdiction_id());
        HashMap<String, String> params = new HashMap<>();
        params.put("username", username.toLowerCase());
        params.put("app_key", ApplicationController.getDefaultData().getApi_key());
        params.put("jurisdiction_id", jurisdiction.getJurisdiction_id());

        ServiceUtils.performConnection(url, params, true,"POST", new ServiceUtils.ConnectionCompletionHandler() {
            @Override
            public void call(Object data, HttpURLConnection response, Exception error) {
                try {
                    boolean result = false;
                    Gson gson = new Gson();
                    GsonOpen010Error error_aux = null;
                    final String resultString = (String)data;

                    // On 200, success also requires the body's code field to equal the text "200".
                    // A null code throws, and the catch reports (false, null).
                    if (response.getResponseCode() == HttpURLConnection.HTTP_OK && response.getResponseCode() < 300) {
                        GsonAuthenticationObject resetAnswer = gson.fromJson(resultString,GsonAuthenticationObject.class);
                        if (resetAnswer.code.equals("200"))
                            result = true;
                    }else if (response.getResponseCode() >= 501)  {
                        Type type = new TypeToken<GsonOpen010Error>(){}.getType();
                        error_aux = gson.fromJson(resultString,type);
                        error_aux.code = Integer.parseInt(error_aux.error);
                        completionHandler.call(false, error_aux);
                        return;
                    }
                    completionHandler.call(result, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    completionHandler.call(false, null);
                }
            }
        });
    }

    //////////////////HELPERS

    private static String file_get_contents(Context c, int resource){
        // Reads the raw resource line by line with the reader's default charset and concatenates
        // the lines without separators. An IOException is printed, and whatever was read so far is
        // returned.
        InputStream in = c.getResources().openRawResource(resource);
        BufferedReader r = new BufferedReader(new InputStreamReader(in));
        StringBuilder s = new StringBuilder();
        String l;
        try {
            while((l = r.readLine()) != null ) {
                s.append(l);
            }
            in.close();
        }catch(IOException e){e.printStackTrace();}
        return s.toString();
    }

}
